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
 * This is the {@code Activity} for editing a microphone state setting plug-in.
 */
public final class PluginEditSettingActivity extends PluginAbstractActivity {


	/**
	 * Single-choice list whose checked position is the state this setting will apply.
	 */
	private ListView mList=null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		BundleScrubber.scrub(getIntent(), true);
		final Intent i = getIntent();
		// The Locale plug-in bundle extra. When it is missing or invalid, no item starts checked
		// and the user must pick one.
		final Bundle pluginBundle = i.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(pluginBundle);
		
		
		this.setContentView(R.layout.plugin_locale);
		
        mList=findViewById(android.R.id.list);
		
        final ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, this.getResources().getStringArray(R.array.mic_states_fire));
        mList.setAdapter(adapter);
        
        // Skipped on recreation, so the user's current pick survives rotation instead of being
        // reset to the saved one.
        if (null == savedInstanceState) {
        	
			if (PluginBundleManager.isBundleValid(pluginBundle)) {
				final int state = pluginBundle.getInt(PluginBundleManager.BUNDLE_EXTRA_STATE);
	            // The saved state doubles as a list position, so entries in mic_states_fire must
	            // stay in state order.
	            mList.setItemChecked(state, true);
			}
		}
        
	}
	
	
	/*
	 * If no item is checked, no result is set and the default result is returned.
	 */
	@Override
	public void finish() {
		
		// No result is set when canceled or when nothing is checked (-1), so the host receives the
		// default result.
		if(!isCanceled()) {
		    if( -1!=mList.getCheckedItemPosition()) {

		    	final int state = mList.getCheckedItemPosition();
	
		    	final Intent resultIntent = new Intent();
	
		    	//This extra is the data to ourselves: either for forwarding or to re-use as is.
		    	final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), state);
		    	resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
	
		    	//This is the blurb concisely describing what your plug-in is doing.
		    	final String blurb = generateBlurb(getApplicationContext(), mList.getCheckedItemPosition());
		    	// The blurb shown by the host is the list text for the chosen state, taken from
		    	// the same array as the list.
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
	static String generateBlurb(final Context context, final int state) {

		return PluginEditSettingActivity.getResourceStringForPositionInArray(context, R.array.mic_states_fire, state);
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

		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		TypedArray array = null;
		try {

			array = context.getResources().obtainTypedArray(arrayResId);
			// 0 is the default for a missing or non-reference entry; it is turned into
			// IndexOutOfBoundsException, e.g. index 4 of a 2-entry array.
			final int val = array.getResourceId(index, 0);

			if (0 == val) {
				throw new IndexOutOfBoundsException();
			}

			return val;
		} finally {
			if (null != array) {
				// Released in finally on both the return and the throw paths.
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
			// Returns the first index holding the id; ids that are not in the array end in
			// NoSuchElementException.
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
	 * Reads the string at the given position. The value is taken before the finally recycles the
	 * array.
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
