/*
 * Lets the user pick a microphone image from a grid, either as the app's skin or, when started for
 * widget configuration, as the skin of one home-screen widget. onCreate chooses between the two
 * click listeners from the intent action, and SkinAdapter supplies one image per entry of the
 * skin_mics array. MySkins stores and commits the grid position picked. In widget mode the widgets
 * are then redrawn and the widget id is returned with RESULT_OK.
 */
package com.talvovo.microphone.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySkins;
import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.BundleScrubber;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.widgets.MicrophoneWidgetProvider;

public class SkinActivity extends Activity
{
	
	/**
	 * Holds the widget being configured, read from the configure intent's extras; in app-skin mode
	 * it stays 0 and the app listener does not read it.
	 */
	public int mAppWidgetId=0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_skin);

		AdapterView.OnItemClickListener listener;
		
		final Intent intent = getIntent();
		
		if (!BundleScrubber.scrub(intent, false))
		{
			finish();
		}
		
		final String action=intent.getAction();
		if ( (action != null) && (action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) )
		{
			// Setting RESULT_CANCELED first means that leaving without a pick tells the widget
			// host the configuration did not complete, so the host drops the new widget.
			setResult(RESULT_CANCELED);

			final Bundle extras=intent.getExtras();
			
			if (!BundleScrubber.scrub(extras))
			{
				finish();
				return;
			}
			
			mAppWidgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				finish();
			}

			listener=widgetSkin_onItemClickListener;
		}
		else
		{
			// Any other action, including the plain intent built by show(), selects the app-wide
			// skin.
			listener=appSkin_onItemClickListener;
		}

		mSkinAdapter=new SkinAdapter(this);

		final GridView gridView=findViewById(android.R.id.list);
		gridView.setOnItemClickListener(listener);
		gridView.setAdapter(mSkinAdapter);

	}

	AdapterView.OnItemClickListener widgetSkin_onItemClickListener = (parent, v, position, id) -> {
        final MySkins mySkins = new MySkins(SkinActivity.this);
        // The skin is stored under this widget's id, and the saved value is the position in the
        // grid, not the drawable id.
        mySkins.setSkinId(mAppWidgetId, position);
        mySkins.commit();
        MicrophoneWidgetProvider.updateWidgets(this, MicrophoneService.onAir());
        final Intent resultValue = new Intent();
        // The host expects the widget id back in the OK result before it places the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    };

	AdapterView.OnItemClickListener appSkin_onItemClickListener = (parent, v, position, id) -> {
        final MySkins mySkins = new MySkins(SkinActivity.this);
        mySkins.setSkinId(position);
        mySkins.commit();
		finish();

    };

	SkinAdapter mSkinAdapter;


	private static class SkinAdapter extends BaseAdapter
	{
		final Context mContext;
		final int[] mSkinArray;

		SkinAdapter(final Context context)
		{
			mContext = context;

			// Drawable ids are copied into an int array so the TypedArray can be recycled right
			// away; an entry that is not a resource becomes 0.
			final TypedArray skinMics = mContext.getResources().obtainTypedArray(R.array.skin_mics);
				final int length = skinMics.length();
				mSkinArray = new int[length];
				for (int i=0; i<length; i++)
				{
					mSkinArray[i] = skinMics.getResourceId(i, 0);
				}
				skinMics.recycle();
		}

		@Override
		public int getCount()
		{
			return mSkinArray.length;
		}

		@Override
		public Object getItem(int position)
		{
			return mSkinArray[position];
		}

		@Override
		public long getItemId(int position)
		{
			return mSkinArray[position];
		}

		public int getResourceId(int position)
		{
			return mSkinArray[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
			// Views are plain ImageViews, so a recycled one is cast back and only its image
			// changes per position.
			if (convertView == null)
			{
				imageView = new ImageView(mContext);
			}
			else
			{
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(getResourceId(position));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			return imageView;
		}
	}


	public static void show(final Context context)
	{
		final Intent intent = new Intent(context, SkinActivity.class);
		context.startActivity(intent);
	}

}
