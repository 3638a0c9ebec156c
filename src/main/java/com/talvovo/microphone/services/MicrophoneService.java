/*
 * Runs the live microphone as a foreground Android service: a MicrophoneEncoder captures audio and
 * either plays it straight through or, in recorder mode, writes it to an AAC file through a muxer.
 * Control arrives through start intents handled in processIntent and through an AIDL binder whose
 * methods forward to the public start, stop and setter methods. Every start and stop passes
 * through startMicrophone and stopMicrophone, which keep the static on-air flag, notification,
 * foreground state, status broadcasts and home-screen widgets in step. Headset changes, phone
 * calls and audio focus loss stop a running microphone, and mWasOnAir records when a later call
 * end or focus gain should restart it. Equalizer bands are held in mEqBands while no audio session
 * exists and are pushed into a live equalizer when the encoder reports a new session.
 */
package com.talvovo.microphone.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.R;
import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.activities.PluginEditConditionActivity;
import com.talvovo.microphone.bundle.EqualizerBands;
import com.talvovo.microphone.encoders.AndroidMuxer;
import com.talvovo.microphone.encoders.MicrophoneEncoder;
import com.talvovo.microphone.encoders.Muxer;
import com.talvovo.microphone.helpers.AudioFocusHelper;
import com.talvovo.microphone.helpers.EqualizerHelper;
import com.talvovo.microphone.helpers.MusicFocusable;
import com.talvovo.microphone.helpers.UIHandler;
import com.talvovo.microphone.listners.CallStateListener;
import com.talvovo.microphone.receivers.HeadsetStateReceiver;
import com.talvovo.microphone.widgets.MicrophoneWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Passed as the MusicFocusable to AudioFocusHelper in onCreate; the focus callbacks it implements
 * update mAudioFocus and stop or resume the microphone.
 */
public class MicrophoneService extends Service implements MusicFocusable {

    /**
     * Reuses the app-name string resource id as the notification id, so notify, cancel and
     * startForeground all address the same single notification.
     */
    public static int NOTIFICATION_ID = R.string.app_name;
    /**
     * Static, so onAir() can report the state to callers that hold no instance; it is set true
     * only after the encoder starts without an IOException and set false on every stop.
     */
    private static volatile boolean mOnAir = false;

    // Intents
    protected static final Intent INTENT_REQUEST_REQUERY = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                                                            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", PluginEditConditionActivity.class.getName());
    /**
     * One shared Intent: before each send its PARAM_UPDATE_STATUS extra is overwritten, with true
     * after a successful start and false after a stop or a failed start.
     */
    protected static final Intent INTENT_MICROPHONE_UPDATE = new Intent(My.KEYS.ACTION_MICROPHONE_UPDATE);

    /**
     * Set when a call or an audio-focus loss stops a running microphone, so the matching call-end
     * or focus-gain callback restarts it; while it is true, removeFocusSettings also keeps the
     * call listener registered.
     */
    private boolean mWasOnAir = false;

    // mode: 0 - microphone, 1 - recorder
    private int mRecorderMode = 0;

    /**
     * Focused after a granted request or a gain callback; NoFocusCanDuck or NoFocusNoDuck after a
     * loss, depending on whether ducking was allowed, and NoFocusNoDuck after focus is given up.
     */
    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused,
    }

    /**
     * Handles unhandled exception by speak2mic threads
     */
    Thread.UncaughtExceptionHandler onUncaughtException = (thread, ex) -> {
        // Handed to the encoder at construction; an uncaught exception on its threads shuts the
        // microphone down without the stopped toast.
        stopMicrophone(false);
    };

    /**
     * Holds a live equalizer only while an audio session exists; between sessions it is released,
     * and the band setters fall back to storing into mEqBands.
     */
    EqualizerHelper mEqualizerHelper = null;
    /**
     * Pending band levels, pushed into the equalizer by onSessionChange once a new session's
     * equalizer initializes.
     */
    EqualizerBands mEqBands = null;

    AudioFocusHelper mAudioFocusHelper = null;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    private AudioManager mAudioManager;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private CallStateListener mCallStateListener;
    private HeadsetStateReceiver mHeadsetStateReceiver;
    private UIHandler mToastHandler;

    // microphone encoder
    private MicrophoneEncoder microphoneEncoder;

    // audio focus options
    boolean mFocusAudioMediaEnabled= false;
    /**
     * These defaults are overwritten from MySettings in initVariables during onCreate; the call
     * flag also gates every register and unregister of the call-state listener.
     */
    boolean mFocusAudioCallEnabled= true;
    boolean mFocusAudioHeadsetEnabled= true;
    boolean mFocusAudioSpeakerphoneEnabled= false;

    /**
     * Cached from the headset receiver's last report; hasHeadset() accepts a true value without
     * querying devices, and the microphone flag feeds the speakerphone decision.
     */
    boolean mHasHeadset = false;
    boolean mHasMicrophone = false;

    // Call state listener
    CallStateListener.OnCallStateChangeListener callStateListener_onCallStateChange = new CallStateListener.OnCallStateChangeListener() {
        @Override
        public void stopRecording() {
            // Only a running microphone is remembered for restart, so a call that arrives while it
            // is off does not switch it on afterwards.
            if(mOnAir){
                mWasOnAir = true;
                stopMicrophone(true);
            }
        }

        @Override
        public void startRecording() {
            // Cleared before starting, so each interruption leads to at most one restart.
            if(mWasOnAir) {
                mWasOnAir = false;
                startMicrophone();
            }
        }
    };

    // HeadsetStateReceiver listener
    HeadsetStateReceiver.OnHeadsetStateChangeListener headsetStateReceiver_onHeadsetStateChangeListener  = (isHeadset, isMicrophone) -> {
        mHasHeadset = isHeadset;
        mHasMicrophone = isMicrophone;
        // A plug change while live forces a stop; the microphone restarts after a one-second pause
        // only if a headset is still reported, so unplugging leaves it off.
        if(mOnAir) {
            stopMicrophone(true);
            if (isHeadset)  delayedStartMicrophone();
        }
    };

    /**
     * Handles status changes reported by the microphone encoder
     */
    MicrophoneEncoder.MicrophoneEncoderListener microphoneEncoder_status = new MicrophoneEncoder.MicrophoneEncoderListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSessionChange(int audioSessionId) {
            // From here on, isInitialized() decides whether the band setters write to this live
            // equalizer or only into mEqBands.
            Timber.v("onSessionChange(%d)", audioSessionId);
            // initialize equalizer with the given AudioSessionId
            mEqualizerHelper.init(audioSessionId);
            // check if we initialized or not
            if( mEqualizerHelper.isInitialized() ) {
                // apply selected preset when we created an equalizer
                mEqualizerHelper.setEqualizerBands(mEqBands);
            }
        }

        @Override
        public void onComplete() {
            Timber.v("onComplete()");
            // Releasing first sends the band setters back to their stored-bands path; this normal
            // completion stops with the stopped toast, unlike the error paths.
            mEqualizerHelper.release();
            stopMicrophone(true);
        }

        @Override
        public void onError(int result, String error_msg) {
            Timber.e("onError(): %s", error_msg);
            showToast(error_msg, Toast.LENGTH_LONG);
            mEqualizerHelper.release();
            // false suppresses the generic stopped toast, since the error toast already explains
            // why streaming ended.
            stopMicrophone(false);
        }

        @Override
        public void onError(int result, int error_msg_res) {
            // Same shutdown path as the text variant, but the message is a string resource id sent
            // through the resource toast.
            Timber.e("onError(): error_msg_res_already_in_use");
            showToast(error_msg_res, Toast.LENGTH_LONG);
            mEqualizerHelper.release();
            stopMicrophone(false);
        }
    };

    /**
     * AIDL interface service for process speak2mic threads
     */
    private final IBinder iBinder = new IMicrophoneService.Stub() {
        @Override
        public void setRecorderMode(int mode) throws RemoteException {
            // Read by startMicrophoneNew at the next start, so a change while live does not alter
            // the current session; only the value 1 selects file recording.
            mRecorderMode = mode;
        }

        @Override
        public boolean onAir() throws RemoteException {
            return MicrophoneService.onAir();
        }

        @Override
        public void startPTT() throws RemoteException {
            MicrophoneService.this.startPTT();
        }

        @Override
        public void pausePTT() throws RemoteException {
            MicrophoneService.this.pausePTT();
        }

        @Override
        public void stopPTT() throws RemoteException {
            MicrophoneService.this.stopPTT();
        }

        @Override
        public void startMicrophone() throws RemoteException {
            MicrophoneService.this.startMicrophone();
        }

        @Override
        public void stopMicrophone() throws RemoteException {
            MicrophoneService.this.stopMicrophone(true);
        }

        @Override
        public void setAudioFormat(int audioFormat) throws RemoteException {
            // Audio format, input channel and channel configuration are refused with a toast when
            // the record-audio permission is missing; the other setters forward without that
            // check.
            if (ActivityCompat.checkSelfPermission(MicrophoneService.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
                return;
            }
            MicrophoneService.this.setAudioFormat(audioFormat);
        }

        @Override
        public void setSampleRate(int sampleRate) throws RemoteException {
            MicrophoneService.this.setSampleRate(sampleRate);
        }

        @Override
        public void setChannelIn(int channelIn) throws RemoteException {
            if (ActivityCompat.checkSelfPermission(MicrophoneService.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
                return;
            }
            MicrophoneService.this.setChannelIn(channelIn);
        }

        @Override
        public void setChannelOut(int channelOut) throws RemoteException {
            MicrophoneService.this.setChannelOut(channelOut);
        }

        @Override
        public void setChannelConfig(int channelConfig) throws RemoteException {
            if (ActivityCompat.checkSelfPermission(MicrophoneService.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
                return;
            }
            MicrophoneService.this.setChannelConfig(channelConfig);
        }

        @Override
        public void setStereoVolume(float leftVolume, float rightVolume, boolean swapped) throws RemoteException {
            MicrophoneService.this.setStereoVolume(leftVolume, rightVolume, swapped);
        }

        @Override
        public void setStreamVolume(int volume) throws RemoteException {
            MicrophoneService.this.setStreamVolume(volume);
        }

        @Override
        public void setGain(int gain) throws RemoteException {
            MicrophoneService.this.setGain(gain);
        }

        @Override
        public void setFragAuto(boolean fragAuto) throws RemoteException {
            MicrophoneService.this.setFragAuto(fragAuto);
        }

        @Override
        public void setFragmentSize(int fragSize) throws RemoteException {
            MicrophoneService.this.setFragSize(fragSize);
        }

        @Override
        public int getFragmentInitialSize() throws RemoteException {
            return MicrophoneService.this.getFragmentInitialSize();
        }

        @Override
        public void setFocusAudioCall(boolean focusAudioCall) throws RemoteException {
            MicrophoneService.this.setFocusAudioCall(focusAudioCall);
        }

        @Override
        public void setFocusAudioMedia(boolean focusAudioMedia) throws RemoteException {
            MicrophoneService.this.setFocusAudioMedia(focusAudioMedia);
        }

        @Override
        public void setFocusAudioHeadset(boolean focusAudioHeadset) throws RemoteException {
            MicrophoneService.this.setFocusAudioHeadset(focusAudioHeadset);
        }

        @Override
        public void setFocusAudioSpeakerphone(boolean focusAudioSpeakerphone) throws RemoteException {
            MicrophoneService.this.setFocusAudioSpeakerphone(focusAudioSpeakerphone);
        }

        @Override
        public EqualizerBands setEqualizerPreset(int preset) throws RemoteException {
            // The AIDL ints are narrowed to short, so values outside the short range wrap, e.g.
            // 65537 becomes 1; setEqualizerBand narrows both of its arguments the same way.
            return MicrophoneService.this.setEqualizerPreset((short) preset);
        }

        @Override
        public void setEqualizerBand(int band, int level) throws RemoteException {
            MicrophoneService.this.setEqualizerBand((short) band, (short) level);
        }

        @Override
        public void setEqualizerBands(EqualizerBands bands) throws RemoteException {
            MicrophoneService.this.setEqualizerBands(bands);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // initializes audio manager with context
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // settings
        MySettings settings = new MySettings(this);

        // create encoder
        microphoneEncoder = new MicrophoneEncoder(settings, onUncaughtException);
        // set encoder status listener
        microphoneEncoder.setStatusListener(microphoneEncoder_status);

        // initEqualizers must run before initVariables, because it builds the default mEqBands
        // that initVariables hands to settings.getEqualizerLevels.
        initEqualizers(settings);
        initVariables(settings);

        // show toast handler
        mToastHandler = new UIHandler(this, Looper.myLooper());
        // initialize notification service
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must exist before startForeground, and so must the toast handler
        // created above, since startForeground's failure paths call showToast.
        setupNotification( R.string.app_description );
        startForeground(mNotification);

        registerReceivers();

        // Both are created here but are only wired up by setupFocusSettings when the microphone
        // starts.
        mCallStateListener = new CallStateListener();
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle only intents that are not redelivered
        if ((flags & START_FLAG_REDELIVERY) == 0 && intent != null) {
            // A sticky restart by the system passes a null intent, which the null check skips, so
            // a restart alone never starts the microphone.
            processIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // microphoneEncoder - service is used
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // microphoneEncoder - service is not used
        if (!microphoneEncoder.isRunning()) {
            // Leaves the foreground only when nothing is streaming; returning true asks the system
            // to call onRebind, not onBind, when a client binds again.
            stopForeground(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering the headset receiver first means no headset callback can arrive during or
        // after the final silent stop.
        unRegisterReceivers();
        stopMicrophone(false);
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        // stop microphone and remember to restart it when focus comes back
        if (mOnAir) {
            // Same remember-and-stop pattern as the call listener, so that onGainedAudioFocus can
            // restart the microphone.
            mWasOnAir = true;
            stopMicrophone(true);
        }
    }

    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        // restart microphone if it has playing before AudioFocus loss
        if(mWasOnAir) {
            // mWasOnAir is cleared only after startMicrophone, so the silent stop inside that
            // start still sees true and removeFocusSettings leaves the call listener registered.
            startMicrophone();
            mWasOnAir = false;
        }
    }

    // audio focus change helpers
    void giveUpAudioFocus() {
        // Abandons focus only when the media-focus option is on, focus is currently held and the
        // helper reports success; in every other case mAudioFocus stays as it was.
        if ( mFocusAudioMediaEnabled && mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    void tryToGetAudioFocus() {
        // Mirror of giveUpAudioFocus: a request is made only with the media option on and focus
        // not already held, and the state changes only when the helper grants it.
        if ( mFocusAudioMediaEnabled && mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus() )
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Runs on each start and whenever a focus option changes while live. Media focus and call
     * listening are alternatives: with media focus on, the call listener is removed and focus is
     * requested; otherwise, with the call option on, focus is released and the call listener is
     * registered.
     */
    void setupFocusSettings(boolean hasHeadSet, boolean hasMicrophone) {

        if( mFocusAudioMediaEnabled ) {
            // remove call listener and try to start recording with focus change
            unRegisterCallStateListener();
            tryToGetAudioFocus();
        } else {
            // add call listener while play with focus change
            if( mFocusAudioCallEnabled ) {
                giveUpAudioFocus();
                registerCallStateListener();
            }
        }
        Timber.v("hasHeadSet(%b), hasMic(%b), focusAudioSpeakerphone(%b)", hasHeadSet, hasMicrophone, mFocusAudioSpeakerphoneEnabled);
        // Speaker routing needs all three conditions; e.g. a headset without a microphone falls
        // into the else branch, which resets to MODE_NORMAL with the speaker off.
        if( hasHeadSet && hasMicrophone && mFocusAudioSpeakerphoneEnabled) {
            // turn on SpeakerPhone
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mAudioManager.setSpeakerphoneOn(true);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }

    void removeFocusSettings() {
        giveUpAudioFocus();
        // While a restart is pending after a call, the call listener stays registered so its
        // call-end callback can still arrive.
        if (!mWasOnAir) unRegisterCallStateListener();
        // turn off speaker phone
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Show a status as UI message
     * @param aMessageFormat  format message string
     * @param duration toast shows status as: @see android.widget.Toast#LENGTH_SHORT &  android.widget.Toast#LENGTH_LONG
     */
    public final void showToast(String aMessageFormat, int duration) {
        // message 0: text toast
        final Message msg = mToastHandler.obtainMessage(0);
        // The handler was created on onCreate's looper, so the toast is shown on that thread
        // whichever thread calls here; message what 0 carries the text in obj and the duration in
        // arg2.
        msg.obj = aMessageFormat;
        msg.arg2 = duration;
        mToastHandler.sendMessage(msg);
    }

    /**
     * Show a status as UI message
     * @param aMessageId  format message string
     * @param duration toast shows status as: @see android.widget.Toast#LENGTH_SHORT &  android.widget.Toast#LENGTH_LONG
     */
    public final void showToast(int aMessageId, int duration) {
        // message 1: string resource toast
        final Message msg = mToastHandler.obtainMessage(1);
        // Message what 1 carries a string resource id in arg1 instead of text; arg2 again holds
        // the duration.
        msg.arg1 = aMessageId;
        msg.arg2 = duration;
        mToastHandler.sendMessage(msg);
    }

    private void initVariables(MySettings settings) {

        // get focus option
        mFocusAudioCallEnabled = settings.getFocusAudioCall();
        mFocusAudioMediaEnabled = settings.getFocusAudioMedia();
        mFocusAudioHeadsetEnabled = settings.getFocusAudioHeadset();
        mFocusAudioSpeakerphoneEnabled = settings.getFocusAudioSpeaker();

        // Passes in the bands built by initEqualizers, and the returned object replaces mEqBands.
        mEqBands = settings.getEqualizerLevels(this, mEqBands);
    }

    private void initEqualizers(MySettings settings) {
        // init and get equalizer bands
        mEqualizerHelper = new EqualizerHelper();
        // A default equalizer is opened only to read its band layout, then released, because no
        // audio session exists yet during creation.
        mEqualizerHelper.initDefault();

        String equalizerUnit = settings.getEqualizerUnit();
        String equalizerTitle = settings.getEqualizerTitle(this);
        mEqBands = mEqualizerHelper.getEqualizerBands(equalizerTitle, equalizerUnit);

        mEqualizerHelper.release();
    }

    private void registerReceivers() {
        // headset state receiver
        mHeadsetStateReceiver = new HeadsetStateReceiver();
        mHeadsetStateReceiver.setOnHeadsetStateChange(headsetStateReceiver_onHeadsetStateChangeListener);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered exported for the system ACTION_HEADSET_PLUG broadcast, and it stays
        // registered until onDestroy removes it.
        ContextCompat.registerReceiver(this, mHeadsetStateReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unRegisterReceivers() {
        // unregister headset state receiver
        super.unregisterReceiver(mHeadsetStateReceiver);
    }

    private void registerCallStateListener() {
        // Get the telephony manager
        if( mFocusAudioCallEnabled ) {
            // Both register and unregister do nothing while the call option is off, which is why
            // setFocusAudioCall clears that flag only after calling removeFocusSettings.
            final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

            if (null != telephonyManager) {
                // The callback is attached before listening starts, so the first call-state report
                // already reaches it.
                mCallStateListener.setOnCallStateChange(callStateListener_onCallStateChange);
                telephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void unRegisterCallStateListener() {
        if( mFocusAudioCallEnabled ) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                // Detaches the callback as well as switching the subscription to LISTEN_NONE.
                mCallStateListener.setOnCallStateChange(null);
                telephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    private void processIntent(Intent intent) {
        // Intents whose source extra is 0 or absent are ignored; start(Context, int) always sets
        // source 2, while start(Context) sets none, so that variant only brings the service up.
        int source = intent.getIntExtra(My.KEYS.ACTION_SOURCE, 0);
        if(source != 0) {
            // Action 1 starts and 2 toggles, while any other value, including a missing extra read
            // as 0, stops the microphone and ends the service; e.g. a toggle while on air stops it
            // and calls stopSelf.
            int action = intent.getIntExtra(My.KEYS.MICROPHONE_ACTION, 0);
            switch (action) {
                case 1:
                    startMicrophone();
                    break;
                case 2:// toggle
                    if (mOnAir)     { stopMicrophone(true); stopSelf(); }
                    else            { startMicrophone();                }
                    break;
                default:
                    stopMicrophone(true);
                    stopSelf();
            }
        }
    }

    /**
     * Static, so it can answer without a service instance; the binder's onAir forwards here.
     */
    public static synchronized boolean onAir() {
        return mOnAir;
    }

    /**
     * Blocks the calling thread for one second before starting; an interrupt is logged and the
     * start is skipped.
     */
    public void delayedStartMicrophone() {
        // sleep before start recording
        try {
            Thread.sleep(1000);
            startMicrophone();
        } catch( InterruptedException e ) {
            Timber.e(e);
        }
    }

    public boolean hasHeadset() {
        // if we got a headset then just return true
        if( mHasHeadset ) return true;
        // otherwise check the connected output devices
        return isHeadsetOn(this);
    }

    private boolean isHeadsetOn(Context context)
    {
        // Counts wired headsets, wired headphones and Bluetooth A2DP or SCO outputs as a headset;
        // a missing AudioManager or no such output device gives false.
        final AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        if (null == am) return false;
        for(AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)){
            if( device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                return true;
        }
        return false;
    }

    public void startPTT() {
        // When the encoder is not running the microphone is started first and push-to-talk is then
        // switched on; when it is already running only the mode changes.
        if (!microphoneEncoder.isRunning()) {
            // start microphone device if not initialized and switch to PPT mode
            startMicrophone();
        }
        microphoneEncoder.setPushToTalkOn();
    }

    public void pausePTT() {
        if (microphoneEncoder == null) return;
        microphoneEncoder.setPushToTalkPause();
    }

    public void stopPTT() {
        if (microphoneEncoder == null) return;
        // Push-to-talk is switched off before the stop, and the stop then ends the whole streaming
        // session.
        microphoneEncoder.setPushToTalkOff();
        stopMicrophone(true);
    }

    private void startMicrophoneNew() {
        // make sure the microphone is stopped before go any further
        stopMicrophone(false);
        // The silent stop just above also cancels the notification, clears mOnAir, undoes focus
        // settings and leaves the foreground, so each start begins from the stopped state.
        System.gc();
        // check if we got a headset plugged in before start recording.
        boolean hasHeadSet = hasHeadset();
        // With the headset option on and no headset found, nothing starts; a false status is
        // broadcast so that listeners show the microphone as off.
        if( !hasHeadSet && mFocusAudioHeadsetEnabled ){
            showToast(R.string.msg_no_headset, Toast.LENGTH_SHORT);
            INTENT_MICROPHONE_UPDATE.putExtra(My.KEYS.PARAM_UPDATE_STATUS, false);
            sendBroadcast(INTENT_MICROPHONE_UPDATE);
        } else {
            // apply focus and speakerphone settings
            setupFocusSettings(hasHeadSet, mHasMicrophone);
            // apply configured output volume for microphone playback
            final int streamType = microphoneEncoder.config.channelOut;
            // config.channelOut serves as the stream type, and the configured volume is applied to
            // that stream before playback begins.
            final int vol = microphoneEncoder.config.volume;
            mAudioManager.setStreamVolume(streamType, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            try {
                // record a file
                if( mRecorderMode == 1 ) {

                    // Files are named by the current millisecond time, e.g. a time of 12345 gives
                    // 12345.aac, inside the app-specific external files directory.
                    String fileName = String.format(Locale.ENGLISH, "%d.aac", System.currentTimeMillis());
                    File recorderPath = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
                    recorderPath.mkdirs();

                    // reset receives the muxer in recorder mode and null otherwise; here that
                    // argument is the only difference between recording and live pass-through.
                    AndroidMuxer muxer = AndroidMuxer.create( new File(recorderPath, fileName).getAbsolutePath(), Muxer.FORMAT.MPEG4);
                    microphoneEncoder.reset(muxer);
                } else {
                    // start through microphone
                    microphoneEncoder.reset(null);
                }
                // run microphone
                microphoneEncoder.start();

                // mOnAir is set only after start() returns without an IOException, so a failed
                // start leaves it false.
                mOnAir = true;
                showToast(R.string.microphone_started, Toast.LENGTH_SHORT);
                // startNotification rebuilds mNotification with the on-air text, and the
                // startForeground call below reuses that same object.
                startNotification();

                INTENT_MICROPHONE_UPDATE.putExtra(My.KEYS.PARAM_UPDATE_STATUS, true);
                sendBroadcast(INTENT_MICROPHONE_UPDATE);

                sendBroadcast(INTENT_REQUEST_REQUERY);

                startForeground(mNotification);
            } catch (IOException e) {
                Timber.e(e);
                // As a loop error: the message shows and the focus settings are undone.
                microphoneEncoder_status.onError(0, e.getMessage());
                // Sent after onError's stop, which broadcasts only when the encoder was running,
                // so listeners receive the false status either way.
                INTENT_MICROPHONE_UPDATE.putExtra(My.KEYS.PARAM_UPDATE_STATUS, false);
                sendBroadcast(INTENT_MICROPHONE_UPDATE);
            }
        }
    }

    /**
     * Start microphone device
     */
    public void startMicrophone() {
        // Widgets are refreshed after every attempt and show mOnAir, whether the start succeeded
        // or not.
        startMicrophoneNew();
        updateWidgets();
    }

    private void stopMicrophoneNew(boolean showToast) {
        // Works even when nothing is live: the status and requery broadcasts go out only if the
        // encoder was running, while the flag reset, focus cleanup and foreground exit always run.
        stopNotification();
        if (microphoneEncoder.isRunning()) {
            microphoneEncoder.stop();

            INTENT_MICROPHONE_UPDATE.putExtra(My.KEYS.PARAM_UPDATE_STATUS, false);
            sendBroadcast(INTENT_MICROPHONE_UPDATE);

            sendBroadcast(INTENT_REQUEST_REQUERY);
        }
        mOnAir = false;
        removeFocusSettings();

        if (showToast) showToast(R.string.microphone_stopped, Toast.LENGTH_SHORT);

        // true also removes the notification along with the foreground state.
        stopForeground(true);
    }

    public void stopMicrophone(boolean showToast) {
        stopMicrophoneNew(showToast);
        updateWidgets();
    }

    public void setAudioFormat(int audioFormat) {
        // Each setter only forwards to the encoder; none of them restarts a running session here.
        microphoneEncoder.setAudioFormat(audioFormat);
    }

    public void setSampleRate(int sampleRateInHz) {
        microphoneEncoder.setSampleRate(sampleRateInHz);
    }

    public void setChannelConfig(int channelConfig) {
        microphoneEncoder.setChannelConfig(channelConfig);
    }

    public void setChannelIn(int channelIn) {
        microphoneEncoder.setChannelIn(channelIn);
    }

    public void setChannelOut(int channelOut) {
        microphoneEncoder.setChannelOut(channelOut);
    }

    public void setStereoVolume(float left, float right, boolean swapped) {
        microphoneEncoder.setStereoVolume(left, right, swapped);
    }

    public void setStreamVolume(int volume) {
        microphoneEncoder.setVolume(volume);
    }

    public void setGain(int gain) {
        microphoneEncoder.setGain(gain);
    }

    public void setFragAuto(boolean autoSize) {
        microphoneEncoder.setFragAuto(autoSize);
    }

    public void setFragSize(int fragSize) {
        microphoneEncoder.setFragSize(fragSize);
    }

    public int getFragmentInitialSize() {
        return microphoneEncoder.getFragmentInitialSize();
    }

    public void setFocusAudioCall(boolean enable) {
        // A change made while streaming is applied at once, and otherwise only the flag changes,
        // taking effect at the next start. Enabling sets the flag before setupFocusSettings so the
        // call listener registers; disabling calls removeFocusSettings first, because the
        // unregister does nothing once the flag is false.
        if ( enable != mFocusAudioCallEnabled && microphoneEncoder.isRunning() ) {
            if( enable ) {
                mFocusAudioCallEnabled = true;
                setupFocusSettings(hasHeadset(), mHasMicrophone);
            }
            else {
                removeFocusSettings();
                mFocusAudioCallEnabled = false;
            }
        }
        else {
            mFocusAudioCallEnabled = enable;
        }
    }

    public void setFocusAudioMedia(boolean enable) {
        // Disabling gives up focus while the flag is still true, since giveUpAudioFocus requires
        // it, then setupFocusSettings switches to call listening if the call option is on.
        if ( enable != mFocusAudioMediaEnabled && microphoneEncoder.isRunning() ) {
            if( enable ) {
                mFocusAudioMediaEnabled = true;
                setupFocusSettings(hasHeadset(), mHasMicrophone);
            }
            else {
                giveUpAudioFocus();
                mFocusAudioMediaEnabled = false;
                setupFocusSettings(hasHeadset(), mHasMicrophone);
            }
        } else {
            mFocusAudioMediaEnabled = enable;
        }
    }

    public void setFocusAudioHeadset(boolean enable) {
        // Checked only in startMicrophoneNew, so the change affects the next start.
        mFocusAudioHeadsetEnabled = enable;
    }

    public void setFocusAudioSpeakerphone(boolean enable) {
        // Read by setupFocusSettings, so it takes effect at the next start or at the next
        // focus-option change made while live.
        mFocusAudioSpeakerphoneEnabled = enable;
    }

    public EqualizerBands setEqualizerPreset(short preset) {

        if ( mEqBands == null )
            return null;

        // With a live equalizer the preset is applied to it directly; otherwise a default
        // equalizer is opened just to compute the preset's bands and is then released. Either way
        // the current bands' unit is kept, and the result replaces mEqBands.
        if (mEqualizerHelper.isInitialized())
            mEqBands = mEqualizerHelper.setEqualizerPreset(mEqBands.unit, preset);
        else {
            mEqualizerHelper.initDefault();
            mEqBands = mEqualizerHelper.setEqualizerPreset(mEqBands.unit, preset);
            mEqualizerHelper.release();
        }
        return mEqBands;
    }

    public void setEqualizerBand(short band, short level) {
        Timber.v("setEqualizerBand(band(%d), level(%d))", band, level);
        // A live equalizer takes the level directly; otherwise the level is stored into mEqBands
        // by band index and is applied when the next session starts, and an index outside the list
        // makes get throw.
        if( mEqualizerHelper.isInitialized() ) {
            Timber.v("Calling setEqualizerBand..");
            mEqualizerHelper.setEqualizerBandLevel(band, level);
        } else if( mEqBands != null ){
            Timber.v("Saving mEqBands.bands..");
            mEqBands.bands.get(band).level = level;
        }
    }

    public void setEqualizerBands(EqualizerBands eqBands) {
        Timber.v("setEqualizerBands()");
        if( mEqualizerHelper.isInitialized() ) {
            Timber.v("Calling setEqualizerBand..");
            mEqualizerHelper.setEqualizerBands(eqBands);
        } else if( mEqBands != null ){
            Timber.v("Saving mEqBands.bands..");
            mEqBands = eqBands;
        }
    }

    // ==================================================================

    /**
     * Create a notification to be shown while the service runs
     */
    public void setupNotification(int resId) {
        // Cancels any shown notification, then builds one only when none is cached, so a second
        // call with another resId keeps the old text unless mNotification was cleared first.
        stopNotification();

        if (mNotification == null) {
            // prepare notification resources
            final Resources res  = getResources();
            final String title   = res.getString(R.string.app_name);
            final String message = res.getString(resId);

            // prepare an Intent for later use
            final Intent intent = new Intent(this, MicActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Tapping the notification opens MicActivity in a new task; one of FLAG_MUTABLE or
            // FLAG_IMMUTABLE is required on Android S and later.
            final PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // Ongoing and silent, posted on the notify_running channel.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_running")
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentIntent(pintent)
                    .setSound(null)
                    .setOngoing(true);

            // build a Notification - Support all versions
            mNotification = builder.build();
        }
    }

    public void startNotification() {
        // Dropped first, so that it is built again with the on-air text.
        mNotification = null;
        setupNotification(R.string.msg_microphone_on_air);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void stopNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private void updateWidgets() {
        // Passes the current flag, so callers must update mOnAir before this runs.
        MicrophoneWidgetProvider.updateWidgets(this, mOnAir);
    }

    // Checks a permission; if denied, tells the user and stops the service.
    private boolean hasPermission(String permission) {
        // A denial shows a toast and stops the whole service, not only the foreground request.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED ) {
            showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
            stopSelf();
            return false;
        }
        return true;
    }

    private void startForeground(Notification notification) {
        // Before Q the two-argument form is used, and any exception is reported by toast. From Q
        // on, FOREGROUND_SERVICE must be granted; from Upside Down Cake on, the media-playback and
        // microphone permissions must be granted too, checked in that order, so a media-playback
        // denial stops the service before the microphone check runs.
        boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!isQOrLater) {
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception err) {
                showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
                Timber.e(err);
            }
        }
        else {
            if (hasPermission(Manifest.permission.FOREGROUND_SERVICE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || hasPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK) && hasPermission(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)) {
                    try {
                        // The microphone type is added only from R on; on Q the service enters the
                        // foreground as media playback alone.
                        startForeground(NOTIFICATION_ID, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } catch (Exception err) {
                        showToast(R.string.msg_need_permissions, Toast.LENGTH_SHORT);
                        Timber.e(err);
                    }
                }
            }
        }
    }


    public static void start(Context context, int action) {
        final Intent intent = new Intent(context, MicrophoneService.class);
        // Source 2 marks the intent as a command for processIntent, and the action uses its 1, 2
        // and other codes.
        intent.putExtra(My.KEYS.ACTION_SOURCE, 2);
        intent.putExtra(My.KEYS.MICROPHONE_ACTION, action);
        ContextCompat.startForegroundService(context, intent);
    }

    public static Intent start(Context context) {
        // Carries no extras, so processIntent ignores it and the service only starts up, entering
        // the foreground in onCreate; the intent is returned to the caller.
        final Intent intent = new Intent(context, MicrophoneService.class);
        ContextCompat.startForegroundService(context, intent);
        return intent;
    }
}
