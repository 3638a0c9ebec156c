/*
 * Lists credits as two-line rows of title and description, and opens the web address attached to a
 * row when it is tapped. The starting intent's id extra, defaulting to ACTIVITY_CREDITS, is passed
 * to the adapter, which fills three parallel string arrays from resources. getView stores each
 * row's URL as the view's tag, and onListItemClick reads that tag back to launch it through
 * IntentHelper. show() builds the intent carrying the id extra and starts the activity.
 */
package com.talvovo.microphone.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovo.microphone.My;
import com.talvovo.microphone.R;
import com.talvovo.microphone.helpers.IntentHelper;

/**
 * 
 * <p> Dynamic list activity. </p>
 * 
 */
public class DynamicListActivity extends ListActivity
{
	public static final int ACTIVITY_CREDITS = 0;
	
	public static final String ACTIVITY_ID = My.PACKAGE.NAME + ".activity.ID";
	
	/**
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		
		final Intent i = getIntent();
		final int activityId = i.getIntExtra(ACTIVITY_ID, ACTIVITY_CREDITS);
		
		setListAdapter(new DynamicListAdapter(this, activityId));
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume()
	{
		super.onResume();
		// Fades in when the activity resumes, and onPause uses the reverse pair when it pauses.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause()
	{
		super.onPause();
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
	}
	
	/**
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position,  id);

		//open URI
		final String uri = (String) v.getTag();
		
		// A null, empty or whitespace-only URL, such as a blank entry in credit_urls, makes the
		// tap do nothing.
		if( uri != null && uri.trim().length() > 0 )
		{
			IntentHelper.launchWeb(this, Uri.parse(uri));
		}
	}
	
	public static void show(final Context context, int activityId)
	{
		final Intent intent = new Intent(context, DynamicListActivity.class);
		intent.putExtra(DynamicListActivity.ACTIVITY_ID, activityId);
		context.startActivity(intent);
	}
	
	private static class DynamicListAdapter extends BaseAdapter
	{
		final LayoutInflater lInflater;
		/**
		 * The three arrays are indexed by the same row position. getCount uses titles.length, so
		 * descriptions and urls need at least as many entries or getView throws
		 * ArrayIndexOutOfBoundsException.
		 */
		final String[] titles;
		final String[] descriptions;
		final String[] urls;
		
		DynamicListAdapter(final Context context, int activityId)
		{
			lInflater = LayoutInflater.from(context);
			titles = context.getResources().getStringArray(R.array.credit_titles);
			descriptions = context.getResources().getStringArray(R.array.credit_description);
			urls = context.getResources().getStringArray(R.array.credit_urls);
		}
		
		/**
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount()
		{	
			return titles.length;
		}
		
		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position)
		{
			return null;
		}
		
		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if( convertView == null )
			{
				// A recycled row is reused as it is; every field, including the tag, is
				// overwritten below, so no value from its previous position survives.
				convertView = lInflater.inflate(android.R.layout.simple_list_item_2, null);
			}
			
			final TextView text1 = convertView.findViewById(android.R.id.text1);
			final TextView text2 = convertView.findViewById(android.R.id.text2);

			text1.setText(titles[position]);
			text2.setText(descriptions[position]);
			convertView.setTag(urls[position]);
			
			return convertView;
		}
	}
}
