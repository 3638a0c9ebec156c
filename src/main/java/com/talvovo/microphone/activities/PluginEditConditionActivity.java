package com.talvovo.microphone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.BundleScrubber;
import com.talvovo.microphone.bundle.PluginBundleManager;

import java.util.NoSuchElementException;

/**
 * This is the {@code Activity} for editing a microphone state condition plug-in.
 */

public final class PluginEditConditionActivity extends PluginAbstractActivity 
{

	/**
	 * Single-choice list; the checked position is the state saved in the plug-in bundle.
	 */
	private ListView mList=null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		BundleScrubber.scrub(getIntent(), true);
		final Intent i = getIntent();
		// The Locale plug-in bundle extra. It is absent on first edit and then fails
		// isBundleValid, so nothing is pre-checked.
		final Bundle pluginBundle = i.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(pluginBundle);

		this.setContentView(R.layout.plugin_locale);

		mList=findViewById(android.R.id.list);

		final ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, this.getResources().getStringArray(R.array.mic_states_query));
		mList.setAdapter(adapter);

		// Only on first creation; after recreation the ListView restores its own checked item.
		if (null == savedInstanceState) {

			if (PluginBundleManager.isBundleValid(pluginBundle))
			{
				final int state = pluginBundle.getInt(PluginBundleManager.BUNDLE_EXTRA_STATE);
				// The stored state is used directly as a list position, so the order of
				// mic_states_query must match the state values.
				mList.setItemChecked(state, true);
			}
		}
		
	}

	/*
	 * If no item is checked, no result is set and the default result is returned.
	 */
	@Override
	public void finish()
	{

		// A canceled edit sets no result. So does an edit with nothing checked (-1), which returns
		// the default result.
		if (!isCanceled()) {
			if( -1!=mList.getCheckedItemPosition()) {

				final int state = mList.getCheckedItemPosition();

				final Intent resultIntent = new Intent();

				//This extra is the data to ourselves: either for forwarding or to re-use as is.
				final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), state);
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

				//This is the blurb concisely describing what your plug-in is doing.
				final String blurb = generateBlurb(getApplicationContext(), mList.getCheckedItemPosition());
				// The blurb is the array text at the checked position, so it always names the
				// state just saved.
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

				setResult(RESULT_OK, resultIntent);
			}

		}
		super.finish();
	}

	/**
	 * @param context Application context.
	 * @param state Position of the state in the array.
	 * @return Blurb for the state.
	 */
	static String generateBlurb(final Context context, final int state)
	{
		return PluginEditConditionActivity.getResourceStringForPositionInArray(context, R.array.mic_states_query, state);
	}

	/**
	 * Retrieves the resource ID at a position of a localized {@link android.content.res.TypedArray}.
	 * 
	 * @param context Application context.
	 * @param arrayResId Non-zero ID of an array.
	 * @param index Index within the arrayResId.
	 * @return Non-zero resource ID; throws {@link IndexOutOfBoundsException} if none is found.
	 */
	static int getResourceIdForPositionInArray(final Context context, final int arrayResId, final int index) {

		// A 0 from getResourceId means the entry is missing or not a reference. It is reported as
		// out of bounds, e.g. index 5 in a 3-entry array.
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		TypedArray array = null;
		try {

			array = context.getResources().obtainTypedArray(arrayResId);
			final int val = array.getResourceId(index, 0);

			if (0 == val) {
				throw new IndexOutOfBoundsException();
			}

			return val;
		} finally {
			if (null != array) {
				// Recycled in finally so the TypedArray is released on every path, including the
				// throws.
				array.recycle();
			}
		}
	}

	/**
	 * Finds the position of a resource ID in a localized {@link android.content.res.TypedArray}.
	 * 
	 * @param context Application context.
	 * @param arrayResId Non-zero ID of an array.
	 * @param id Resource ID to look for.
	 * @return Position of the first match; throws {@link NoSuchElementException} if there is none.
	 */
	static int getPositionForIdInArray(final Context context, final int arrayResId, final int id) {

		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		TypedArray array = null;
		try {

			array = context.getResources().obtainTypedArray(arrayResId);
			// Linear scan; with duplicate ids, the first position wins.
			for (int i=0; i<array.length(); i++) {
				if (id == array.getResourceId(i, 0)) {
					return i;
				}
			}
			throw new NoSuchElementException();
		} finally {
			if (null != array) {
				array.recycle();
			}
		}
	}

	
	/**
	 * Returns the text at a position of an array resource. The string is read before the finally
	 * recycles the array.
	 */
	static String getResourceStringForPositionInArray(final Context context, final int arrayResId, final int position) {

		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		TypedArray array = null;
		try {

			array = context.getResources().obtainTypedArray(arrayResId);
			return array.getString(position);
		} finally {
			if (null != array) {
				array.recycle();
			}
		}
	}
}
