/*
 * Draws home-screen widgets showing a microphone button whose image reflects whether the
 * microphone is on air, and wires each button to the microphone service. A custom update broadcast
 * carrying the new status is handled in onReceive and triggers a redraw. Standard widget
 * broadcasts go to the base class, which calls onUpdate. Both paths end in updateWidgets, which
 * rebuilds every widget instance of this provider with a click intent and the on or off image.
 */
package com.talvovo.microphone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySkins;
import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.BundleScrubber;
import com.talvovo.microphone.services.MicrophoneService;

import timber.log.Timber;

public class MicrophoneWidgetProvider extends AppWidgetProvider
{
    // Fields
    private boolean mOnAir = false;


    // ---------------------------------------------------------------------------------------------
    // Public Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onReceive( Context context, Intent inIntent )
    {
        Timber.v("Receiving...");

        // Receive information from the main application
        Timber.v("Intent...");
        // Only intents that BundleScrubber.scrub accepts are checked for the update action; any
        // other intent goes straight to the base class.
        if( BundleScrubber.scrub( inIntent, true ) )
        {
            Timber.v("Intent...ok");
            final String action = inIntent.getAction();
            if( action == null )
                return;

            Timber.v("Action...");
            if(action.equals( My.KEYS.ACTION_MICROPHONE_UPDATE ))
            {
                // Update Widget Button Info
                Timber.v("Action...ok");
                // When the extra is missing, the current mOnAir value is kept.
                mOnAir = inIntent.getBooleanExtra(My.KEYS.PARAM_UPDATE_STATUS, mOnAir );
                Timber.v("On-Air: %b", mOnAir );

                final AppWidgetManager gm = AppWidgetManager.getInstance( context );
                final ComponentName cn = new ComponentName( context, MicrophoneWidgetProvider.class );
                int[] ids = gm.getAppWidgetIds( cn );

                Timber.v("Update...");
                // The ids are passed along, but onUpdate does not use them; updateWidgets looks
                // the list up again.
                onUpdate( context, gm, ids );
                // Returning here keeps the custom action away from the base class.
                return;
            }
        }

        super.onReceive( context, inIntent );
    }

    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
    {
        Timber.v("Updating...");

        // Only a false status is checked again through MicrophoneService.onAir(). Once mOnAir is
        // true, this method never sets it back to false.
        if(!mOnAir)
            mOnAir = MicrophoneService.onAir();

        updateWidgets( context, mOnAir );
    }

    // widget_layout
    private static void updateViewsUI(Context context, int appWidgetId, RemoteViews views, boolean onAir)
    {
        final Resources res = context.getResources();
        Bitmap bmp;

        // Set Button Image
        if( onAir )
        {
            // decodeResource returns null when the skin resource cannot be decoded, and then the
            // default on image is used. The off image has no per-widget skin.
            bmp = BitmapFactory.decodeResource( res, new MySkins(context).getMicIconForWidget( appWidgetId ) );
            if( bmp == null )
            {
                Timber.v( "On Image... DEFAULT" );
                bmp = BitmapFactory.decodeResource(res, R.drawable.mic_on);
            }
            else
                Timber.v("On Image... OK");
        }
        else
        {
            Timber.v("Off Image... OK");
            bmp = BitmapFactory.decodeResource( res, R.drawable.mic_off );
        }
        views.setImageViewBitmap( R.id.img_speak, bmp );
    }


    // ---------------------------------------------------------------------------------------------
    // Widget Helpers
    // ---------------------------------------------------------------------------------------------
    public static void updateWidgets( Context context, boolean onAir )
    {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
        ComponentName thisWidget = new ComponentName( context, MicrophoneWidgetProvider.class );
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds( thisWidget );

        Timber.v("Ids... %d", appWidgetIds.length);
        for( int appWidgetId: appWidgetIds )
        {
            // PendingIntent sent to the microphone service on click
            final Intent serviceIntent = new Intent( context, MicrophoneService.class );
            serviceIntent.putExtra(My.KEYS.ACTION_SOURCE, 1 );
            serviceIntent.putExtra(My.KEYS.MICROPHONE_ACTION, 2 );

            // The millisecond clock truncated to int gives a request code that changes between
            // calls, so PendingIntents built at different times stay distinct. Ids handled within
            // the same millisecond share one code, which FLAG_UPDATE_CURRENT refreshes with
            // identical extras.
            final int requestCode = (int) System.currentTimeMillis();
            // On click, getForegroundService starts the service as a foreground service.
            // FLAG_IMMUTABLE stops the extras from being changed by whoever sends the
            // PendingIntent.
            final PendingIntent pendingIntent = PendingIntent.getForegroundService( context, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );

            // Load layout
            final RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget_layout );

            // Attach an on-click listener to the widget layout
            views.setOnClickPendingIntent( R.id.layout_widget, pendingIntent );

            // Update UI
            updateViewsUI( context, appWidgetId, views, onAir );

            // This replaces the whole widget view, so both the click handler and the image must be
            // set on every rebuild.
            appWidgetManager.updateAppWidget( appWidgetId, views );
        }
    }

}
