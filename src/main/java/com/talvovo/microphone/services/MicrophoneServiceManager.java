/*
 * Holds a binder connection to the microphone service and forwards control calls to it through the
 * IMicrophoneService interface. bind() asks the application context to bind, using the intent
 * prepared in the constructor. When the system delivers onServiceConnected, the proxy is stored,
 * bound turns true and the optional onServiceBound callback runs. Every forwarding method takes
 * the shared mutex and does nothing unless bound is true. It also logs and swallows any
 * RemoteException, so callers get a default value (false, 0 or null) instead of an error. unBind()
 * releases the binding and clears the proxy, while killMicrophone() stops the service and leaves
 * the binding state as it is.
 */
package com.talvovo.microphone.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.talvovo.microphone.bundle.EqualizerBands;

import timber.log.Timber;

/**
 * The mutex guards iMicrophoneService, bound and binding together. Whenever bound is true the
 * proxy is non-null, because the proxy is stored before bound turns true and is cleared only in
 * unBind(), where bound is reset as well.
 */
public class MicrophoneServiceManager
{
    // Fields
    /**
     * Intent used to start the service
     */
    private final Intent intent;

    /**
     * Runnable to use when service is bound
     */
    private final Runnable onServiceBound;

    /**
     * Mutex used to manage the connection
     */
    private final Object mutex = new Object();

    /**
     * The service to use
     */
    private IMicrophoneService iMicrophoneService;

    /**
     * Bound status
     */
    private boolean bound = false;

    /**
     * Binding status: from bind() until unBind(), whether or not the connection has arrived
     */
    private boolean binding = false;

    /**
     * Service connection (do stuff after binding or unbinding)
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The onServiceBound callback below runs while the mutex is held. It can call this
            // manager's methods on the same thread because Java monitors are reentrant, but calls
            // from other threads wait until it returns.
            synchronized( mutex )
            {
                // asInterface returns a local object when the service is in the same process and a
                // proxy otherwise; both are used through the same interface.
                iMicrophoneService = IMicrophoneService.Stub.asInterface( binder );
                bound = true;
                // With no callback, a connection only updates the proxy and the flag.
                if( onServiceBound != null )
                    onServiceBound.run();
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            synchronized( mutex )
            {
                // Only bound is cleared here. The proxy and binding are kept, so forwarding calls
                // become silent no-ops until the system reconnects.
                bound = false;
            }
        }
    };

    // Constructor
    /**
     * Prepares the intent of the microphone service
     */
    public MicrophoneServiceManager( Context context, Runnable onServiceBound )
    {
        // The returned intent is reused by bind() and killMicrophone(), so binding and stopping
        // target the same component.
        this.intent = MicrophoneService.start( context );
        this.onServiceBound = onServiceBound;
    }

    // General methods
    public boolean isBound()
    {
        // Reading under the mutex keeps the answer consistent with the connection callbacks, which
        // update the flag from another thread.
        synchronized( mutex )
        {
            return this.bound;
        }
    }

    /**
     * Scans the running-service list for an entry whose class name equals MicrophoneService's;
     * Integer.MAX_VALUE asks for the whole list. Returns false when the activity manager is
     * unavailable or no entry matches.
     */
    public static boolean isRunning( Context ctx )
    {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE );
        if( manager != null )
            for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE))
                if( MicrophoneService.class.getName().equals( service.service.getClassName() ) )
                    return true;
        return false;
    }

    /**
     * Returns true only when a connection already exists. Otherwise it requests one and returns
     * false, and the service becomes usable later, when onServiceConnected fires. Only bound is
     * checked, so a second call made before the connection arrives sends another bindService
     * request.
     */
    public boolean bind( Context context )
    {
        synchronized( mutex )
        {
            if( !this.bound )
            {
                // The application context is used so that the binding is not tied to the lifetime
                // of the caller's context.
                context.getApplicationContext().bindService( this.intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                this.binding = true;
                return false;
            }
            else
            {
                Timber.w("Service already bound!");
                return true;
            }
        }
    }

    public void unBind( Context context )
    {
        synchronized( mutex )
        {
            // binding, not bound, so that an unBind right after bind(), or after the service
            // disconnected, still releases the binding.
            if( this.binding )
            {
                try
                {
                    // The application context must match the one used in bind(), because
                    // unbindService only releases connections registered on that same context.
                    context.getApplicationContext().unbindService( this.serviceConnection );
                    // The flags are cleared only after unbindService returns. If it throws,
                    // binding stays true and a later unBind() tries again.
                    this.iMicrophoneService = null;
                    this.bound = false;
                    this.binding = false;
                }
                catch( Exception e )
                {
                    Timber.w("Un-Bind failed!");
                }
            }
            else
            {
                Timber.w("Service not bound!");
            }
        }
    }

    // Kill
    public void killMicrophone( Context context )
    {
        // This method is not synchronized and does not touch bound or binding. While a
        // BIND_AUTO_CREATE binding is held, the system keeps the service running, so the stop
        // takes effect once the binding is released.
        context.stopService( this.intent );
    }

    // Basic functions
    public void setRecorderMode( int recorderMode )
    {
        // Every forwarding method below follows this pattern: while not bound, the call is dropped
        // without notice, and a RemoteException is logged and discarded.
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setRecorderMode( recorderMode );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public boolean onAir()
    {
        synchronized( mutex )
        {
            // The result defaults to false, so "not bound" and "remote call failed" both read as
            // off air.
            boolean onAir = false;
            if( this.bound )
            {
                try
                {
                    onAir = this.iMicrophoneService.onAir();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
            return onAir;
        }
    }

    public void startPTT()
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.startPTT();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void pausePTT()
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.pausePTT();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void stopPTT()
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.stopPTT();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void startMicrophone()
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.startMicrophone();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void stopMicrophone()
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.stopMicrophone();
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setGain( int gain )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setGain( gain );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    /**
     * The band index and value are passed on unchanged; no range check is done on this side.
     */
    public void setEqualizerBand( int band, int value )
    {
        synchronized( mutex )
        {

            if( this.bound )
                try
                {
                    this.iMicrophoneService.setEqualizerBand( band, value );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
        }
    }

    public void setEqualizerBands( EqualizerBands equalizerBands )
    {
        synchronized( mutex )
        {

            if( this.bound )
                try
                {
                    this.iMicrophoneService.setEqualizerBands( equalizerBands );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
        }
    }


    public EqualizerBands setEqualizerPreset( int preset )
    {
        // The result stays null when the manager is not bound or the remote call fails, so callers
        // must check it before using the bands.
        EqualizerBands result = null;

        synchronized( mutex )
        {
            if( this.bound )
                try
                {
                    result = this.iMicrophoneService.setEqualizerPreset( preset );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
        }
        return result;
    }

    /**
     * Set stereo Volume
     *
     * @param left left channel
     * @param right right channel
     * @param swapped whether the levels were swapped
     */
    public void setStereoVolume( float left, float right, boolean swapped )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    // All three values are passed on as given; nothing here adjusts the levels for
                    // the swapped flag.
                    this.iMicrophoneService.setStereoVolume( left, right, swapped );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setStreamVolume( int level )
    {
        synchronized( mutex )
        {
            if( this.bound )
                try
                {
                    this.iMicrophoneService.setStreamVolume( level );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
        }
    }




    // Audio Configurations
    public void setAudioFormat( int audioFormat )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setAudioFormat( audioFormat );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setSampleRate( int sampleRate )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setSampleRate( sampleRate );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setChannelConfig( int channelConfig )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setChannelConfig( channelConfig );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setChannelIn( int channelIn )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setChannelIn( channelIn );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setChannelOut( int channelOut )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setChannelOut( channelOut );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setFragAuto( boolean auto )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFragAuto( auto );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setFragmentSize( int fragmentSize )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFragmentSize( fragmentSize );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public int getFragmentInitialSize()
    {
        synchronized ( mutex )
        {
            if ( bound )
                try
                {
                    // Returning from inside the synchronized block releases the mutex. The
                    // fallback below is reached only when not bound or after a logged
                    // RemoteException.
                    return this.iMicrophoneService.getFragmentInitialSize();
                }
                catch ( RemoteException ex )
                {
                    Timber.e( ex );
                }
        }
        // Callers get 0 whenever no size could be fetched from the service.
        return 0;
    }


    // AutoFocus Volume management
    public void setFocusAudioCall( boolean focus )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFocusAudioCall( focus );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setFocusAudioMedia( boolean focus )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFocusAudioMedia( focus );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setFocusAudioHeadset( boolean focus )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFocusAudioHeadset( focus );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

    public void setFocusAudioSpeakerphone( boolean focus )
    {
        synchronized( mutex )
        {
            if( this.bound )
            {
                try
                {
                    this.iMicrophoneService.setFocusAudioSpeakerphone( focus );
                }
                catch( RemoteException ex )
                {
                    Timber.e( ex );
                }
            }
        }
    }

}
