/*
 * Drives the main screen of a live microphone: it loads saved audio choices, shows them on a
 * toolbar of buttons with popup editors, and forwards each change to a service manager that runs
 * the audio. Settings are read once in onCreate, pushed to the service as one batch by start, and
 * then changed one at a time by the popup listeners. Each listener updates its field, the service
 * and the stored settings, and then refreshes its button. onResume registers a broadcast receiver
 * and binds the service, while onPause saves settings, unregisters, ends press-to-talk and
 * unbinds. A one-second handler loop hides the volume bar after a few idle seconds.
 */
package com.talvovo.microphone.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.MySkins;
import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.BundleScrubber;
import com.talvovo.microphone.bundle.EqualizerBand;
import com.talvovo.microphone.bundle.EqualizerBands;
import com.talvovo.microphone.helpers.EqualizerHelper;
import com.talvovo.microphone.helpers.IntentHelper;
import com.talvovo.microphone.helpers.PermissionHelper;
import com.talvovo.microphone.services.MicrophoneServiceManager;
import com.talvovo.views.CheckableImageButton;
import com.talvovo.views.QuickAction;
import com.talvovo.views.ToolButton;
import com.talvovo.views.ToolCheckBox;
import com.talvovo.views.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.simonvt.widget.NumberPicker;

import timber.log.Timber;

public class MicActivity extends Activity {

    /**
     * Delay between ticks of the auto-hide loop, in milliseconds.
     */
    public static final int    ONE_SECOND = 1000;
    /**
     * Ticks the volume bar stays up after the last reset. With one-second ticks the loop counts 5
     * down to 0 and hides on the following tick, so the bar goes about six seconds after
     * showControls.
     */
    public static final int    CONTROLS_TIME_OUT = 5;
    /**
     * Two decimals for the gain label. The English locale is passed with it, so the separator is
     * always a dot whatever the device language.
     */
    public static final String    GAIN_FORMAT = "%.2f";
    /**
     * Equalizer title used once a band is moved by hand. initVariables replaces it with the
     * localized string, and because it is static every instance shares the last value set.
     */
    public static String    TITLE_CUSTOM = "Custom"; // i18n

    /**
     * Left and right playback levels as multipliers, with 1.0 as full level. The popup seek bars
     * work in tenths, so progress 7 maps to 0.7 and 0.7 maps back to 7.
     */
    static class Volume {
        public float    left;
        public float    right;

        /**
         * Converts to seek bar units by casting to int, which truncates, so any part below a tenth
         * is dropped.
         */
        public int getLeftInt() {
            return (int)(left * 10f);
        }
        public int getRightInt() {
            return (int)(right * 10f);
        }

        /**
         * Both sides start at full level, the same state that reset restores.
         */
        Volume() {
            left = 1f;
            right = 1f;
        }
        /**
         * Builds from seek bar units, so (10, 5) gives left 1.0 and right 0.5.
         */
        public Volume(int left_, int right_) {
            left = (left_ / 10f);
            right = (right_ / 10f);
        }

        void    setVolumeLeft(int level) {
            left = (level / 10f);
        }
        void    setVolumeRight(int level) {
            right = (level / 10f);
        }

        /**
         * Exchanges the two levels, so left 1.0 and right 0.4 become left 0.4 and right 1.0. The
         * swap flag itself is kept by the caller in mSwapped.
         */
        void    swap() {
            float    tmp = left;
            left = right;
            right = tmp;
        }

        void    reset() {
            left = 1f;
            right = 1f;
        }
    }

    /**
     * Checks and requests the audio permissions, and also receives the permission results
     * forwarded from onRequestPermissionsResult.
     */
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    private AudioManager        mAudioManager;
    /**
     * Created during field initialization on the main thread, so the auto-hide Runnable runs on
     * the UI thread and can touch views.
     */
    private final Handler       mHandler = new Handler();
    /**
     * A single Toast reused for every message, so a new text replaces the one on screen rather
     * than queuing behind it.
     */
    private Toast                mToast;

    /* Settings */

    private MySettings            mMySettings;
    private MySkins                mMySkins;
    /**
     * Bridge to the audio service. Every audio change made on this screen goes through it.
     */
    private MicrophoneServiceManager    mServiceManager;

    /**
     * Null until onCreateOptionsMenu runs, and updateMenus checks for that before touching any
     * item.
     */
    private Menu mMenu;

    /* Controls */
    private ToolButton            mBtnRate;
    private ToolButton            mBtnEqualizer;
    private ToolButton            mBtnGain;
    private ToolButton            mBtnMicModes;
    private ToolButton            mBtnMics;
    private ToolButton            mBtnSpeakers;

    private ToolCheckBox        mBtnTuner;
    private ToolCheckBox        mBtnPTTSwitch;
    private ToolCheckBox        mBtnAcoustics;
    private ToolCheckBox        mBtnMicRecorder;

    private CheckableImageButton    mChkSpeak;
    private VerticalSeekBar        mSeekVolume;

    /* QuickAction */
    private QuickAction         mQaMics;
    private QuickAction         mQaRates;
    private QuickAction         mQaFrag;
    private QuickAction         mQaMicModes;
    private QuickAction         mQaGain;
    private QuickAction         mQaAcoustics;
    private QuickAction         mQaSpeakers;
    /**
     * Stays null when the device gives no equalizer bands, because the button that would open it
     * is then never wired.
     */
    private QuickAction        mQaEqualizer = null;

    /**
     * Loaded from settings. When it is false, hideControls leaves the bar visible.
     */
    private boolean            mControlsAutoHide = true;
    /**
     * True while the volume bar is hidden and no countdown is running. showControls posts a new
     * countdown only when this is true, so at most one countdown chain runs at a time.
     */
    public boolean                mControlsHidden = true;
    /**
     * Ticks left before the volume bar hides. Key, touch and seek activity reset it to
     * CONTROLS_TIME_OUT.
     */
    public int            mControlsTime = 0;

    /**
     * Last skin applied. It is compared with the current skin id to decide whether the popups must
     * be rebuilt.
     */
    private int        mSkinId = R.drawable.mic_toggle; // default Skin

    /* Audio configuration */

    private boolean            mOnAir = false;
    // 1 = stereo, 0 = mono
    private int            mChannelConfig = 1;
    /**
     * Levels sent to the service for left and right. initVariables replaces the null with a copy
     * built from settings.
     */
    private Volume            mStereoVolume = null;
    private int            mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Whether left and right are swapped. It is passed next to the levels in every setStereoVolume
     * call.
     */
    boolean            mSwapped;
    /**
     * 1 turns the recorder mode on and 0 turns it off. The value reaches the service only in
     * start.
     */
    private int            mRecorderMode = 0;
    /**
     * 1 selects press-to-talk and any other value the plain microphone, which is exactly what
     * isPTTMode checks.
     */
    private int            mMicMode = 0;

    /**
     * Gain in percent on a popup scale of 0 to 200. The value 100 is shown as 1.00.
     */
    private int            mGain = 100;
    /**
     * Sample rate in Hz. The rate popup uses the rate itself as its action id.
     */
    private int            mSampleRate = 44100;

    private int            mChannelIn = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int            mChannelOut = AudioManager.STREAM_MUSIC;

    /**
     * Sample rates this device accepted for the current channel layout. Settings cache the list
     * per layout.
     */
    private List<Integer>    mSupportedList;

    // Tuner
    private boolean            mFragAuto = true;
    /**
     * Fragment size read from the service and cached by getFragmentInitialSize. Zero means it has
     * not been read yet.
     */
    private int            mFragInitialSize = 0;
    private int            mTunerValue = 0;

    // Equalizer
    private EqualizerBands        mEqBands = null;
    /**
     * Preset names read from the equalizer and shown in its popup. It is null when the equalizer
     * could not be opened.
     */
    private String[]            mEqPresets = null;

    // Focus
    private boolean            mFocusAudioMediaEnabled = false;
    /**
     * Local copies of the audio focus flags. updateFocusSetting compares settings with these and
     * forwards only the ones that differ.
     */
    private boolean            mFocusAudioCallEnabled = true;
    private boolean            mFocusAudioHeadsetEnabled = true;
    private boolean            mFocusAudioSpeakerphoneEnabled = false;

    /* Dialogs & handles */
    private static final int DIALOG_WARN_DEVICE_MIC_SPEAKER = 1;

    /**
     * Stays true until the rate item is first promoted after the credits item was hidden. It
     * blocks a second invalidateOptionsMenu, which would run updateMenus again through
     * onCreateOptionsMenu and loop.
     */
    private boolean    hackActionBarReset = true;

    /**
     * Keeps the speak button in step with the on-air state that the service sends by broadcast.
     */
    BroadcastReceiver microphoneService_onUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the intent when scrubbing reports it as unusable, before any extra is read
            // from it.
            if(!BundleScrubber.scrub(intent, true)) return;
            String action = intent.getAction();
            if(action != null && action.equals(My.KEYS.ACTION_MICROPHONE_UPDATE)) {
                if(mChkSpeak != null) {
                    // Falls back to the last known on-air state when the extra is missing.
                    boolean    status = intent.getBooleanExtra(My.KEYS.PARAM_UPDATE_STATUS, mOnAir);
                    // In press-to-talk mode the button shows checked only while it is held, so a
                    // broadcast never checks it in that mode.
                    mChkSpeak.setChecked(status && !isPTTMode());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_mic);

        // Created once with no text. showToast sets the text on each use.
        mToast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /* Service */
        mServiceManager = new MicrophoneServiceManager(this, onServiceBound);

        // Settings and skins are created before initVariables and initViews, which read both of
        // them.
        mMySettings = new MySettings(this);
        mMySkins = new MySkins(this);

        // Variables must load before the views. initViews uses mEqBands to decide whether the
        // equalizer button exists, and reads the mic mode, gain and rate for the labels.
        initVariables();
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Every popup is dismissed on a configuration change, so none stays anchored to a stale
        // layout.
        if(mQaMicModes != null) mQaMicModes.dismiss();
        if(mQaGain != null) mQaGain.dismiss();
        if(mQaAcoustics != null) mQaAcoustics.dismiss();
        if(mQaEqualizer != null) mQaEqualizer.dismiss();
        if(mQaRates != null) mQaRates.dismiss();
        if(mQaMics != null) mQaMics.dismiss();
        if(mQaSpeakers != null) mQaSpeakers.dismiss();
        if(mQaFrag != null) {
            mQaFrag.dismiss();
            // Only the tuner popup is flagged for rebuild here. The other popups keep their
            // content until a skin change flags them.
            mQaFrag.setNeedUpdate(true);
        }
    }

    /* Receiver intent filter broadcast */
    @Override
    protected void onResume() {
        super.onResume();

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter(My.KEYS.ACTION_MICROPHONE_UPDATE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Not exported, so only broadcasts from inside this app reach the receiver. onPause
        // unregisters it, which keeps each register paired with one unregister.
        ContextCompat.registerReceiver(this, microphoneService_onUpdate, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Bind to the service
        if(mServiceManager.bind(this)) {
            /* Bound */
            mChkSpeak.setChecked(false);
            // Runs only when bind succeeds at once, after the speak button is cleared. Otherwise
            // onServiceBound runs after 500 ms, reads the on-air state and then syncs the focus
            // flags itself.
            updateFocusSetting();
        } else {
            /* Not bound */
            mChkSpeak.postDelayed(onServiceBound, 500);
        }
        // Puts the saved stream volume on the seek bar, or the current system volume when nothing
        // is saved yet.
        updateStreamVolume(mChannelOut, true);

        // The menu is refreshed on each resume, because the credits or rate choice may have
        // changed its items.
        updateMenus();

        // Reapplies the skin and toolbar visibility on each resume, because the skin and settings
        // screens opened from the menu may have changed them.
        updateUiThemeAndInteractions();
        // Shows the volume bar and starts its countdown. onPause always marks the bar hidden, so a
        // fresh countdown is posted here.
        showControls();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves pending setting changes before the activity can go away.
        mMySettings.commit();
        mMySkins.commit();

        // Stops the auto-hide countdown while the activity is not in front. The bar counts as
        // hidden, so showControls in onResume posts a new countdown.
        mHandler.removeCallbacks(timer);
        mControlsHidden = true;

        // unregister broadcast receiver
        unregisterReceiver(microphoneService_onUpdate);

        // any case stop press-to-talk
        if(isPTTMode()) stop(true);

        // Unbind Service
        boolean onAir = mServiceManager.onAir();
        // The on-air state is read before unbinding. When the activity is finishing and nothing is
        // on air, the microphone is killed.
        mServiceManager.unBind(this);

        // If no service is running and we're being destroyed...
        if(isFinishing() && !onAir) mServiceManager.killMicrophone(this);
    }

    /* Created menu option */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_mic, menu);
        // Kept so that updateMenus can refresh the items on later resumes.
        mMenu = menu;

        updateMenus();
        return true;
    }

    /* Selected menu option */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_skins: {
                SkinActivity.show(this);
                return true;
            }
            case R.id.menu_credits: {
                // Opening the credits hides the credits item afterwards, so the next updateMenus
                // promotes the rate item instead.
                mMySettings.setCreditsHide();
                DynamicListActivity.show(this, DynamicListActivity.ACTIVITY_CREDITS);
                return true;
            }
            case R.id.menu_settings: {
                SettingsActivity.show(this);
                return true;
            }
            case R.id.menu_rate_me: {
                // The rate item is hidden before the store page opens. The result of launchUri is
                // returned as the handled flag.
                mMySettings.setRateItHide();
                return IntentHelper.launchUri(this, Uri.parse(My.Default.URL_PLAY_STORE_MICROPHONE));
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper handles its own request codes first. Any other result goes on to the
        // framework.
        if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int    action = event.getAction();
        int    keyCode = event.getKeyCode();

        // Both volume keys are consumed on press and on release, so the default volume handling
        // does not run. Only ACTION_DOWN changes the level, one step per event.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                showControls();
                if (action == KeyEvent.ACTION_DOWN) {
                    int        volume = mAudioManager.getStreamVolume(mChannelOut);
                    int        vmax = mAudioManager.getStreamMaxVolume(mChannelOut);
                    // At the maximum, for example 15 of 15, the key still shows the bar but
                    // changes nothing.
                    if (volume < vmax) {
                        volume += 1;
                        // Sets the new level without sound or vibration feedback. The seek bar and
                        // settings then follow the same value.
                        mAudioManager.setStreamVolume(mChannelOut, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mSeekVolume.setProgress(volume);
                        mMySettings.setVolume(volume);
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                showControls();
                if (action == KeyEvent.ACTION_DOWN) {
                    int volume = mAudioManager.getStreamVolume(mChannelOut);
                    // Stops at zero, so pressing the key at 0 leaves the level unchanged.
                    if (volume > 0) {
                        volume -= 1;
                        mAudioManager.setStreamVolume(mChannelOut, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mSeekVolume.setProgress(volume);
                        mMySettings.setVolume(volume);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * DIALOG_WARN_DEVICE_MIC_SPEAKER is the only id built here. Any other id falls through to the
     * framework.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_WARN_DEVICE_MIC_SPEAKER:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Boom!");
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    private void updateMenus() {
        // Refresh menu
        if(mMenu == null) return;

        // Looked up on each call because invalidateOptionsMenu may inflate new items.
        final MenuItem direct = mMenu.findItem(R.id.menu_credits);
        final MenuItem rating = mMenu.findItem(R.id.menu_rate_me);
        // The credits item takes precedence. The rate item is promoted only once credits are
        // hidden, and the action bar is reset once when it takes their place.
        if (mMySettings.getCreditsShow()) {
            direct.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            hackActionBarReset = true;
        } else if (mMySettings.getRateItShow()) {
            if (hackActionBarReset) {
                hackActionBarReset = false;
                invalidateOptionsMenu();
            }
            rating.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Channel config 1 means stereo. Any other value is treated as mono.
     */
    public boolean isStereo() {
        return (mChannelConfig == 1);
    }

    private boolean isPTTMode() {
        return (mMicMode == 1);
    }

    /**
     * Each of the four flags is sent to the service only when the setting differs from the local
     * copy. The copy is updated first, so a repeated call sends nothing.
     */
    private void updateFocusSetting() {
        boolean    on;
        on = mMySettings.getFocusAudioCall();
        if(on != mFocusAudioCallEnabled) {
            mFocusAudioCallEnabled = on;
            mServiceManager.setFocusAudioCall(on);
        }
        on = mMySettings.getFocusAudioMedia();
        if(on != mFocusAudioMediaEnabled) {
            mFocusAudioMediaEnabled = on;
            mServiceManager.setFocusAudioMedia(on);
        }
        on = mMySettings.getFocusAudioHeadset();
        if(on != mFocusAudioHeadsetEnabled) {
            mFocusAudioHeadsetEnabled = on;
            mServiceManager.setFocusAudioHeadset(on);
        }
        on = mMySettings.getFocusAudioSpeaker();
        if(on != mFocusAudioSpeakerphoneEnabled) {
            mFocusAudioSpeakerphoneEnabled = on;
            mServiceManager.setFocusAudioSpeakerphone(on);
        }
    }

    /**
     * With get true the saved volume wins, and the system volume is used only when none is saved
     * (-1). With get false the stream's current system volume is read and saved. The bar's maximum
     * always follows the stream, so a stream with maximum 7 gives a bar from 0 to 7.
     */
    public void updateStreamVolume(int streamType, boolean get) {
        final int maximum = mAudioManager.getStreamMaxVolume(streamType);
        int volume = -1;

        mSeekVolume.setMax(maximum);
        if(get) volume = mMySettings.getVolume(-1);
        if(volume < 0) {
            volume = mAudioManager.getStreamVolume(streamType);
            mMySettings.setVolume(volume);
        }
        mSeekVolume.setProgress(volume);
    }

    /* Volume & configuration */

    private void    initVariables() {
        // Replaces the default title with the localized one before any equalizer data loads.
        TITLE_CUSTOM = getString(R.string.equalizer_custom);
        mChannelConfig = mMySettings.getChannelConfig();
        // Rates are cached per channel layout, and a missing or empty list triggers probing.
        // Probing returns an empty list when permission is missing, and that empty list is stored,
        // so probing runs again on the next launch.
        mSupportedList = mMySettings.getSupportedRates(mChannelConfig);
        if (mSupportedList == null || mSupportedList.isEmpty()) {
            mSupportedList = getValidSampleRates();
            mMySettings.setSupportedRates(mSupportedList, mChannelConfig);
        }

        // Built with default levels, which the saved left and right levels then overwrite.
        mStereoVolume = new Volume();
        mStereoVolume.left = mMySettings.getVolumeLeft();
        mStereoVolume.right = mMySettings.getVolumeRight();

        mSwapped = mMySettings.getAcousticsSwap();
        mRecorderMode = mMySettings.getRecorderMode();
        mMicMode = mMySettings.getMicMode();

        mGain = mMySettings.getGain();
        mSampleRate = mMySettings.getSampleRate();
        mChannelIn = mMySettings.getChannelIn();
        mChannelOut = mMySettings.getChannelOut();
        mFragAuto = mMySettings.getFragAuto();
        mTunerValue = mMySettings.getTunerValue();
        mAudioFormat = mMySettings.getAudioFormat();

        // Reads mSampleRate, mChannelOut and mAudioFormat, so it must run after those are loaded
        // above.
        initEqualizerBands();

        // Audio Focus
        mFocusAudioCallEnabled = mMySettings.getFocusAudioCall();
        // Loaded here so that the first updateFocusSetting forwards only later changes. start
        // still sends all four flags.
        mFocusAudioMediaEnabled = mMySettings.getFocusAudioMedia();
        mFocusAudioHeadsetEnabled = mMySettings.getFocusAudioHeadset();
        mFocusAudioSpeakerphoneEnabled = mMySettings.getFocusAudioSpeaker();

        // Show or hide control
        mControlsAutoHide = mMySettings.getAutoHideControls();
    }

    /* Views */

    private void    initViews() {
        // Mic recorder
        final ToolCheckBox recorder = findViewById(R.id.button_recorder);
        recorder.setOnClickListener(buttonRecorder_OnClick);
        // The checkbox starts from the saved recorder mode, even though setRecorderIcon hides it
        // right after.
        recorder.setChecked(mMySettings.getRecorderMode() == 1);
        mBtnMicRecorder = recorder;
        setRecorderIcon();
        // Press-To-Talk
        final ToolCheckBox    pttSwitch = findViewById(R.id.button_ptt_switch);
        pttSwitch.setOnClickListener(buttonPTTSwitch_OnClick);
        mBtnPTTSwitch = pttSwitch;
        setPTTSwitchIcon();
        // Mic Modes
        final ToolButton    mic_mode = findViewById(R.id.button_mic_modes);
        mic_mode.setOnClickListener(buttonModes_OnClick);
        mBtnMicModes = mic_mode;
        setMicModesIcon();
        // Gain
        final ToolButton    gain = findViewById(R.id.button_gain);
        gain.setOnClickListener(buttonGain_OnClick);
        mBtnGain = gain;
        setGainIcon();
        // Acoustics
        final ToolCheckBox    acoustics = findViewById(R.id.button_acoustics);
        acoustics.setOnClickListener(buttonAcousticsToggle_OnClick);
        mBtnAcoustics = acoustics;
        setAcousticsIcon();
        // Equalizer
        if (mEqBands != null) {
            // Wired only when bands were read. Otherwise mBtnEqualizer stays null and
            // setEqualizerIcon returns early.
            final ToolButton    equalizer = findViewById(R.id.button_equalizer);
            equalizer.setOnClickListener(buttonEqualizer_OnClick);
            // Long preset names are cut at the end to fit the button.
            equalizer.setContentEllipsize(TextUtils.TruncateAt.END);
            equalizer.setVisibility(View.VISIBLE);
            mBtnEqualizer = equalizer;
            setEqualizerIcon();
        }
        // Tuning Hz
        final ToolButton    rate = findViewById(R.id.button_rate);
        rate.setOnClickListener(buttonRate_OnClick);
        mBtnRate = rate;
        setSampleRateIcon();
        // Recording source
        final ToolButton    mic_in = findViewById(R.id.button_mics);
        mic_in.setOnClickListener(buttonMics_OnClick);
        mBtnMics = mic_in;
        setChannelInIcon();
        // Playing source
        final ToolButton    mic_out = findViewById(R.id.button_speakers);
        mic_out.setOnClickListener(buttonSpeakers_OnClick);
        mBtnSpeakers = mic_out;
        setChannelOutIcon();
        // Tuner
        final ToolCheckBox    frag = findViewById(R.id.button_tuner);
        frag.setOnClickListener(buttonFrag_OnClick);
        mBtnTuner = frag;
        setTunerIcon();
        // Start/Stop
        final CheckableImageButton    btn = findViewById(R.id.button_speak);
        btn.setOnClickListener(mSpeak_onClick);
        btn.setOnTouchListener(mSpeak_OnTouch);
        mChkSpeak = btn;
        if (mOnAir) {
            mChkSpeak.setChecked(true);
        }
        // Volume
        final VerticalSeekBar    seek = findViewById(R.id.seek_volume);
        // The seek bar is assigned last. onResume and updateUiThemeAndInteractions both use it, so
        // they must run after initViews.
        seek.setOnSeekBarChangeListener(seekVolume_OnChangeListener);
        mSeekVolume = seek;
    }

    /**
     * Hides the recorder button in every case.
     */
    public void        setRecorderIcon() {
        mBtnMicRecorder.setVisibility(View.GONE);
    }

    /**
     * The switch is shown, with its skin icon, only in press-to-talk mode.
     */
    public void        setPTTSwitchIcon() {
        if(mMicMode == 1) {
            mBtnPTTSwitch.setVisibility(View.VISIBLE);
            mBtnPTTSwitch.setIcon(mMySkins.getPTTSwitch(this));
        } else {
            mBtnPTTSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the mic or press-to-talk icon and label for the current mode, or hides the button when
     * settings leave it off the toolbar.
     */
    public void        setMicModesIcon() {
        int        resId;
        Drawable    drawable;
        if(mMySettings.getToolBoxMicModes()) {
            mBtnMicModes.setVisibility(View.VISIBLE);
            if(mMicMode != 1) {
                drawable = mMySkins.getMic(this);
                resId = R.string.mic_modes_mic;
            } else {
                drawable = mMySkins.getPTT(this);
                resId = R.string.mic_modes_ptt;
            }
            mBtnMicModes.setIcon(drawable);
            mBtnMicModes.setContent(resId);
        } else {
            mBtnMicModes.setVisibility(View.GONE);
        }
    }

    public void        setGainIcon() {
        Drawable    drawable;
        if(mMySettings.getToolBoxGain()) {
            mBtnGain.setVisibility(View.VISIBLE);
            drawable = mMySkins.getGain(this);
            mBtnGain.setIcon(drawable);
            // The label is derived from the gain. A gain of 100 shows 1.00, 150 shows 1.50, and 50
            // gives adjust -50, which shows -0.50.
            float adjust = mGain - 100;
            float    f;
            if(adjust < 0) {
                f = adjust / 100f;
            } else if(adjust > 0) {
                f = mGain / 100f;
            } else {
                f = 1f;
            }
            String    title = String.format(Locale.ENGLISH, GAIN_FORMAT, f);
            mBtnGain.setContent(title);
        } else {
            mBtnGain.setVisibility(View.GONE);
        }
    }

    public void        setAcousticsIcon() {
        int        stringId;
        Drawable    drawable;
        if(mMySettings.getToolBoxAcoustics()) {
            mBtnAcoustics.setVisibility(View.VISIBLE);
            boolean    stereo = isStereo();
            drawable = mMySkins.getAcoustics(this);
            mBtnAcoustics.setIcon(drawable);
            mBtnAcoustics.setChecked(stereo);
            // The checked state and the label both follow the stereo flag. Stereo is shown as on
            // and mono as off.
            stringId = (stereo) ? R.string.acoustics_on : R.string.acoustics_off;
            mBtnAcoustics.setContent(stringId);
        } else {
            mBtnAcoustics.setVisibility(View.GONE);
        }
    }

    public void        setEqualizerIcon() {
        Drawable    drawable;
        // The button is only set up when the equalizer is available
        if(mBtnEqualizer == null) return;
        if(mMySettings.getToolBoxEqualizer()) {
            mBtnEqualizer.setVisibility(View.VISIBLE);
            drawable = mMySkins.getEqualizer(this);
            mBtnEqualizer.setIcon(drawable);
            // The label shows the preset title, the custom title or the off title, depending on
            // what changed the bands last.
            if(mEqBands != null) {
                mBtnEqualizer.setContent(mEqBands.title);
            }
        } else {
            mBtnEqualizer.setVisibility(View.GONE);
        }
    }

    public void        setSampleRateIcon() {
        Drawable    drawable;
        String        title;
        if(mMySettings.getToolBoxRate()) {
            mBtnRate.setVisibility(View.VISIBLE);
            drawable = mMySkins.getRate(this);
            mBtnRate.setIcon(drawable);
            // Integer division truncates, so 44100 shows as 44KHz and 11025 as 11KHz.
            title = (mSampleRate / 1000) + "KHz";
            mBtnRate.setContent(title);
        } else {
            mBtnRate.setVisibility(View.GONE);
        }
    }

    public void        setChannelInIcon() {
        int        resId;
        Drawable    drawable;
        if(mMySettings.getToolBoxChannelIn()) {
            mBtnMics.setVisibility(View.VISIBLE);
            // Only MIC, CAMCORDER and VOICE_RECOGNITION have their own icon. VOICE_COMMUNICATION,
            // which is the field default, and any other source show the default label.
            switch(mChannelIn) {
                case MediaRecorder.AudioSource.MIC:
                    drawable = mMySkins.getMic(this);
                    resId = R.string.line_in_mic;
                    break;
                case MediaRecorder.AudioSource.CAMCORDER:
                    drawable = mMySkins.getCam(this);
                    resId = R.string.line_in_camcorder;
                    break;
                case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                    drawable = mMySkins.getVoiceIn(this);
                    resId = R.string.line_in_voice;
                    break;
                default:
                    drawable = mMySkins.getDefault(this);
                    resId = R.string.line_in_default;
                    break;
            }
            mBtnMics.setIcon(drawable);
            mBtnMics.setContent(resId);
        } else {
            mBtnMics.setVisibility(View.GONE);
        }
    }

    public void        setChannelOutIcon() {
        int        resId;
        Drawable    drawable;
        if(mMySettings.getToolBoxChannelOut()) {
            mBtnSpeakers.setVisibility(View.VISIBLE);
            // STREAM_MUSIC and any stream not listed here show the music label.
            switch(mChannelOut) {
                case AudioManager.STREAM_SYSTEM:
                    drawable = mMySkins.getSystem(this);
                    resId = R.string.line_out_system;
                    break;
                case AudioManager.STREAM_RING:
                    drawable = mMySkins.getRing(this);
                    resId = R.string.line_out_ring;
                    break;
                case AudioManager.STREAM_ALARM:
                    drawable = mMySkins.getAlarm(this);
                    resId = R.string.line_out_alarm;
                    break;
                default:
                    drawable = mMySkins.getMusic(this);
                    resId = R.string.line_out_music;
                    break;
            }
            mBtnSpeakers.setIcon(drawable);
            mBtnSpeakers.setContent(resId);
        } else {
            mBtnSpeakers.setVisibility(View.GONE);
        }
    }

    public void        setTunerIcon() {
        int        stringId;
        Drawable    drawable;
        if(mMySettings.getToolBoxTuner()) {
            mBtnTuner.setVisibility(View.VISIBLE);
            drawable = mMySkins.getFrag(this);
            mBtnTuner.setIcon(drawable);
            // The checked state and label mirror mFragAuto.
            mBtnTuner.setChecked(mFragAuto);
            stringId = (mFragAuto) ? R.string.tuner_on : R.string.tuner_off;
            mBtnTuner.setContent(stringId);
        } else {
            mBtnTuner.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies settings-driven visibility and skin drawables to every toolbar button, flags
     * popups for rebuild when needed, and re-skins the speak button.
     */
    private void    updateUiThemeAndInteractions() {
        boolean        skinChanged = false;
        int            skinId = mMySkins.getSkinId();

        mControlsAutoHide = mMySettings.getAutoHideControls();
        mSeekVolume.setProgressResource(mMySkins.getSeekVertical());

        // The popups below are flagged for rebuild when the skin id changed since the previous
        // call; a flag still pending from an earlier call stays until the popup is rebuilt.
        if(skinId != mSkinId) {
            // When the skin is unchanged the popups keep their content, so reopening them costs no
            // rebuild.
            skinChanged = true;
        }
        // Saved on each call so the next comparison uses the skin just applied.
        mSkinId = skinId;

        setRecorderIcon();
        setPTTSwitchIcon();

        setMicModesIcon();
        if(mQaMicModes != null && skinChanged) mQaMicModes.setNeedUpdate(true);

        setGainIcon();
        if(mQaGain != null && skinChanged) mQaGain.setNeedUpdate(true);

        setAcousticsIcon();
        if(mQaAcoustics != null && skinChanged) mQaAcoustics.setNeedUpdate(true);

        setEqualizerIcon();
        // Both the bands and an already built popup are needed. Without the popup, the unit is
        // simply picked up when the popup is first built.
        if(mEqBands != null && mQaEqualizer != null) {
            String    unit = mMySettings.getEqualizerUnit();
            // The popup is also rebuilt when the unit changed. The unit from settings is copied
            // into the bands only when it differs.
            if(skinChanged || !unit.equals(mEqBands.unit)) mQaEqualizer.setNeedUpdate(true);
            if(!unit.equals(mEqBands.unit)) {
                mEqBands.unit = unit;
                mMySettings.setEqualizerUnit(unit);
            }
        }

        setSampleRateIcon();
        if(mQaRates != null && skinChanged) mQaRates.setNeedUpdate(true);

        setChannelInIcon();
        if(mQaMics != null && skinChanged) mQaMics.setNeedUpdate(true);

        setChannelOutIcon();
        if(mQaSpeakers != null && skinChanged) mQaSpeakers.setNeedUpdate(true);

        setTunerIcon();

        // The speak button's image depends on the skin id, so it is refreshed on each resume.
        mChkSpeak.setImageResource(mMySkins.getMicIconForSkin(skinId));
    }

    /* Events */

    // Start/Stop microphone
    View.OnClickListener    mSpeak_onClick = checkBox -> {
        // Permission is asserted on each tap. When it is missing, the button's checked state is
        // flipped back with toggle and neither start nor stop runs.
        CheckableImageButton    btn = (CheckableImageButton)checkBox;
        // Try and request permissions
        if(!permissionHelper.assertPermissions(false)) {
            btn.toggle();
            return;
        }

        // After the permission check, the checked state decides whether the microphone starts or
        // stops.
        if(btn.isChecked()) { start(); }
        else { stop(false); }
    };

    /**
     * In press-to-talk mode, holding the button talks and releasing it pauses. In plain mode the
     * release is turned into a click.
     */
    View.OnTouchListener mSpeak_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int    action = event.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN: {
                    if(isPTTMode()) {
                        // Talking starts only when the service is already on air. The pressed look
                        // is shown either way.
                        if(mServiceManager.onAir()) {
                            mServiceManager.startPTT();
                            mChkSpeak.setChecked(true);
                        }
                        v.setPressed(true);
                        // Returning true on the press consumes the whole gesture, so the click
                        // listener never runs in press-to-talk mode.
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                // In plain mode a cancelled gesture is handled like a release and also clicks.
                // Returning true keeps the view's own touch handling from firing a second click.
                case MotionEvent.ACTION_UP: {
                    if(isPTTMode()) {
                        if(mServiceManager.onAir()) {
                            mServiceManager.pausePTT();
                            mChkSpeak.setChecked(false);
                        }
                    } else {
                        v.performClick();
                    }
                    v.setPressed(false);
                    return true;
                }
            }
            return false;
        }
    };

    // Select source to capture (MIC or Camcorder)
    View.OnClickListener    buttonMics_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is built lazily on first use. Later clicks rebuild it only when a skin
            // change has flagged it.
            if(mQaMics == null) {
                mQaMics = My.QAction.initChannelIn(MicActivity.this, mMySkins);
                mQaMics.setOnActionItemClickListener(mQaMics_OnActionItemClick);
            } else if(mQaMics.updateNeeded()) {
                My.QAction.updateChannelIn(MicActivity.this, mQaMics, mMySkins);
                mQaMics.setNeedUpdate(false);
            }
            mQaMics.show(v);
        }
    };

    QuickAction.OnActionItemClickListener    mQaMics_OnActionItemClick = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // Unknown ids fall back to VOICE_COMMUNICATION, the same source as the field default.
            switch (actionId) {
                case R.id.line_in_mic: {
                    mChannelIn = MediaRecorder.AudioSource.MIC;
                    break;
                }
                case R.id.line_in_camcorder: {
                    mChannelIn = MediaRecorder.AudioSource.CAMCORDER;
                    break;
                }
                case R.id.line_in_voice: {
                    mChannelIn = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                    break;
                }
                default: {
                    mChannelIn = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    break;
                }
            }
            // The new source goes to the service first, then to settings, and then to the button
            // label.
            mServiceManager.setChannelIn(mChannelIn);
            mMySettings.setChannelIn(mChannelIn);
            setChannelInIcon();
        }
    };

    // Select channel to play
    View.OnClickListener    buttonSpeakers_OnClick = v -> {
        if(mQaSpeakers == null) {
            mQaSpeakers = My.QAction.initChannelOut(MicActivity.this, mMySkins);
            mQaSpeakers.setOnActionItemClickListener(MicActivity.this.mQaSpeakers_OnActionItemClick);
        } else if(mQaSpeakers.updateNeeded()) {
            My.QAction.updateChannelOut(MicActivity.this, mQaSpeakers, mMySkins);
            mQaSpeakers.setNeedUpdate(false);
        }
        mQaSpeakers.show(v);
    };

    QuickAction.OnActionItemClickListener    mQaSpeakers_OnActionItemClick = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // Any id other than alarm, music and ring selects STREAM_SYSTEM.
            switch (actionId) {
                case R.id.line_out_alarm: {
                    mChannelOut = AudioManager.STREAM_ALARM;
                    break;
                }
                case R.id.line_out_music: {
                    mChannelOut = AudioManager.STREAM_MUSIC;
                    break;
                }
                case R.id.line_out_ring: {
                    mChannelOut = AudioManager.STREAM_RING;
                    break;
                }
                default: {
                    mChannelOut = AudioManager.STREAM_SYSTEM;
                    break;
                }
            }
            mServiceManager.setChannelOut(mChannelOut);
            // With get false the seek bar takes the new stream's current system level and maximum,
            // not the saved volume.
            updateStreamVolume(mChannelOut, false);
            mMySettings.setChannelOut(mChannelOut);
            setChannelOutIcon();
        }
    };

    // Set Push-To-Talk (switch or button)
    View.OnClickListener    buttonPTTSwitch_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // enabled holds the state before this click. The box is flipped here, and then start
            // or stop runs for the new state.
            boolean    enabled = mBtnPTTSwitch.isChecked();
            mBtnPTTSwitch.setChecked(!enabled);
            if(!enabled) start();
            else stop(false);
        }
    };

    // Set Push-To-Talk / Mic mode (button, switch)
    View.OnClickListener    buttonModes_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mQaMicModes == null) {
                mQaMicModes = My.QAction.initMicModes(MicActivity.this, mMySkins);
                mQaMicModes.setOnActionItemClickListener(mQaMicModes_OnActionItemClick);
            } else if(mQaMicModes.updateNeeded()) {
                My.QAction.updateMicModes(MicActivity.this, mQaMicModes, mMySkins);
                mQaMicModes.setNeedUpdate(false);
            }
            mQaMicModes.show(v);
        }
    };

    QuickAction.OnActionItemClickListener    mQaMicModes_OnActionItemClick = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // Choosing press-to-talk stops a running microphone first. Choosing the microphone
            // ends press-to-talk with stop(true).
            switch (actionId) {
                case R.id.mic_modes_ptt:
                    if(mServiceManager.onAir()) stop(false);
                    mMicMode = 1;
                    break;
                case R.id.mic_modes_mic:
                default:
                    stop(true);
                    mMicMode = 0;
                    break;
            }
            mMySettings.setMicMode(mMicMode);
            setMicModesIcon();
            // Both icons depend on mMicMode, so they are refreshed after it changes.
            setPTTSwitchIcon();
        }
    };

    // Set gain
    View.OnClickListener    buttonGain_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup's seek range is 0 to 200, with 100 as unity gain.
            int    gainMax = 200;
            if(mQaGain == null) {
                mQaGain = My.QAction.initGain(MicActivity.this, gainMax, mGain,
                    seekGainBar_OnChangeListener, mMySkins);
            } else if(mQaGain.updateNeeded()) {
                My.QAction.updateGain(MicActivity.this, mQaGain, mMySkins);
                mQaGain.setNeedUpdate(false);
            }
            mQaGain.show(v);
        }
    };

    // Set gain direct
    SeekBar.OnSeekBarChangeListener seekGainBar_OnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int gain, boolean fromUser) {
            // There is no fromUser check, so any progress change, including one set in code, is
            // forwarded and saved.
            mServiceManager.setGain(gain);
            mGain = gain;
            mMySettings.setGain(gain);
            setGainIcon();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    // Set acoustics (one or two channels)
    View.OnClickListener    buttonAcousticsToggle_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mQaAcoustics == null) {
                // Built with the current layout, swap flag and levels. A rebuild after a skin
                // change passes only the levels.
                mQaAcoustics = My.QAction.initAcoustics(MicActivity.this, isStereo(),
                    chkAcousticsBalance_onClick, mSwapped, chkAcousticsSwap_onClick,
                    mStereoVolume.left, mStereoVolume.right,
                    seekAcousticsBar_OnLeftChangeListener, seekAcousticsBar_OnRightChangeListener, mMySkins);
            } else if(mQaAcoustics.updateNeeded()) {
                My.QAction.updateAcoustics(MicActivity.this, mQaAcoustics, mStereoVolume.left,
                    mStereoVolume.right, mMySkins);
                mQaAcoustics.setNeedUpdate(false);
            }
            mQaAcoustics.show(v);
        }
    };

    // On/Off switch
    View.OnClickListener    chkAcousticsBalance_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean    enabled = ((CheckBox) v).isChecked();

            // Toggling resets both sides to full level before the layout changes, so a balance set
            // for stereo never carries over into mono.
            mStereoVolume.reset();
            mMySettings.setVolumeLeft(mStereoVolume.left);
            mMySettings.setVolumeRight(mStereoVolume.right);
            if(enabled) {
                mChannelConfig = 1;
            } else {
                mChannelConfig = 0;
            }
            // Levels are sent before the layout. The popup seek bars are then moved to the reset
            // values.
            mServiceManager.setStereoVolume(mStereoVolume.left, mStereoVolume.right, mSwapped);
            mServiceManager.setChannelConfig(mChannelConfig);
            My.QAction.updateSeekAcoustics(MicActivity.this, mQaAcoustics, mSwapped,
                mStereoVolume.left, mStereoVolume.right);

            setAcousticsIcon();
            mMySettings.setChannelConfig(mChannelConfig);
        }
    };

    // Check swap
    View.OnClickListener    chkAcousticsSwap_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox state becomes the swap flag, and the stored levels trade places to
            // match it.
            mSwapped = ((CheckBox) v).isChecked();
            mStereoVolume.swap();
            mMySettings.setVolumeLeft(mStereoVolume.left);
            mMySettings.setVolumeRight(mStereoVolume.right);
            mServiceManager.setStereoVolume(mStereoVolume.left, mStereoVolume.right, mSwapped);
            My.QAction.updateSeekAcoustics(MicActivity.this, mQaAcoustics, ((CheckBox) v).isChecked(),
                mStereoVolume.left, mStereoVolume.right);
            mMySettings.setAcousticsSwap(mSwapped);
        }
    };

    // Balance volume left
    SeekBar.OnSeekBarChangeListener seekAcousticsBar_OnLeftChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Moves made in code, such as the refresh in updateSeekAcoustics, are ignored, so only
            // a drag changes the level.
            if(!fromUser) return;
            // Progress is in tenths, so 6 gives 0.6.
            mStereoVolume.setVolumeLeft(progress);
            mMySettings.setVolumeLeft(mStereoVolume.left);
            mServiceManager.setStereoVolume(mStereoVolume.left, mStereoVolume.right, mSwapped);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    // Balance volume right
    SeekBar.OnSeekBarChangeListener seekAcousticsBar_OnRightChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Same guard as the left bar, so only a drag changes the right level.
            if(!fromUser) return;
            mStereoVolume.setVolumeRight(progress);
            mMySettings.setVolumeRight(mStereoVolume.right);
            mServiceManager.setStereoVolume(mStereoVolume.left, mStereoVolume.right, mSwapped);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    // Select sample rate
    View.OnClickListener    buttonRate_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mQaRates == null) {
                // Built from the probed rate list, so only rates the device accepted are offered.
                mQaRates = My.QAction.initRate(MicActivity.this, mSupportedList, mMySkins);
                mQaRates.setOnActionItemClickListener(mQaRates_OnActionItemClick);
            } else if(mQaRates.updateNeeded()) {
                My.QAction.updateRate(MicActivity.this, mQaRates, mMySkins);
                mQaRates.setNeedUpdate(false);
            }
            mQaRates.show(v);
        }
    };

    QuickAction.OnActionItemClickListener    mQaRates_OnActionItemClick = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction quickAction, int pos, int actionId) {
            // The action id is taken as the rate in Hz, for example 22050. start disables the rate
            // button until stop runs.
            mSampleRate = actionId;
            mServiceManager.setSampleRate(actionId);
            mMySettings.setSampleRate(actionId);
            setSampleRateIcon();
        }
    };

    // Equalizer
    View.OnClickListener    buttonEqualizer_OnClick = v -> {
        if(mQaEqualizer == null) {
            // With no bands nothing is built, and the check below then shows nothing.
            if(mEqBands != null) {
                mQaEqualizer = My.QAction.initEqualizer(MicActivity.this, mEqBands,
                    MicActivity.this.seekEqualizer_OnChangeListener, mEqPresets, MicActivity.this.btnPresets_onClick,
                    MicActivity.this.btnResets_onClick, mMySkins);
            }
        } else if(mQaEqualizer.updateNeeded()) {
            if(mEqBands != null) {
                My.QAction.updateEqualizer(MicActivity.this, mQaEqualizer, mEqBands,
                    MicActivity.this.seekEqualizer_OnChangeListener, mEqPresets, mMySkins);
                mQaEqualizer.setNeedUpdate(false);
            }
        }
        if(mQaEqualizer != null) {
            mQaEqualizer.show(v);
        }
    };

    // Seek on the equalizer bands
    SeekBar.OnSeekBarChangeListener seekEqualizer_OnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if(!fromUser) return;
            // Seek bar ids are the band index plus one, so id 3 addresses band 2.
            int    bandIndex = bar.getId() - 1;
            mServiceManager.setEqualizerBand(bandIndex, progress);
            if(mEqBands != null) {
                // The level is stored as a short. The title switches to custom because the bands
                // no longer match a preset.
                mEqBands.bands.get(bandIndex).level = (short)progress;
                mEqBands.title = TITLE_CUSTOM;
            }
            setEqualizerIcon();
            // The level is saved under the custom title.
            mMySettings.setEqualizerLevel(TITLE_CUSTOM, bandIndex, progress);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    // Equalizer preset button
    View.OnClickListener    btnPresets_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mEqBands != null) {
                // The tag holds the preset index as text. A negative index is ignored.
                int idx = Integer.parseInt(v.getTag().toString());
                if(idx >= 0) {
                    // The service applies the preset and returns its levels. When it returns null,
                    // nothing changes here.
                    EqualizerBands    eqb = mServiceManager.setEqualizerPreset(idx);
                    if(eqb != null) {
                        mEqBands = eqb;
                        My.QAction.updateEqualizerLevels(MicActivity.this, mQaEqualizer, mEqBands);
                        setEqualizerIcon();
                        mMySettings.setEqualizerLevels(mEqBands);
                    }
                }
            }
        }
    };

    // Equalizer reset button
    View.OnClickListener    btnResets_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mEqBands == null) return;
            // Reset means every band at level 0, pushed to the service as one set and titled with
            // the off string.
            for(EqualizerBand eqBand: mEqBands.bands) {
                eqBand.level = 0;
            }
            mServiceManager.setEqualizerBands(mEqBands);
            My.QAction.updateEqualizerLevels(MicActivity.this, mQaEqualizer, mEqBands);
            mEqBands.title = getString(R.string.off);
            setEqualizerIcon();
            mMySettings.setEqualizerLevels(mEqBands);
        }
    };

    // Change stream volume
    VerticalSeekBar.OnSeekBarChangeListener seekVolume_OnChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Any touch or move on the bar restarts the countdown, so the bar stays visible while
            // it is used.
            mControlsTime = CONTROLS_TIME_OUT;
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            mControlsTime = CONTROLS_TIME_OUT;
        }

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            mControlsTime = CONTROLS_TIME_OUT;
            // An exception from setStreamVolume is logged, and the saved volume is then left
            // unchanged.
            try {
                mAudioManager.setStreamVolume(mChannelOut, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mMySettings.setVolume(progress);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    };

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            // Runs once a second. Each tick lowers the count, and the tick that finds it at zero
            // hides the bar and ends the chain without posting again.
            if(mControlsTime <= 0) {
                hideControls();
                return;
            }
            mControlsTime--;
            mHandler.postDelayed(timer, ONE_SECOND);
        }
    };

    public void showControls() {
        // Resetting the count extends a running countdown without posting a second chain.
        mControlsTime = CONTROLS_TIME_OUT;
        if(mControlsHidden) {
            mControlsHidden = false;
            mSeekVolume.setVisibility(View.VISIBLE);
            mHandler.postDelayed(timer, ONE_SECOND);
        }
    }

    public void hideControls() {
        // With auto-hide off, the chain ends but the bar stays up and mControlsHidden stays false.
        // showControls then posts nothing until onPause marks the bar hidden.
        if(mControlsAutoHide) {
            mControlsHidden = true;
            mSeekVolume.setVisibility(View.INVISIBLE);
            mControlsTime = 0;
        }
    }

    @Override
    public boolean    onTouchEvent(MotionEvent event) {
        // Covers touches that reach the activity and are not consumed by a child view.
        showControls();
        return super.onTouchEvent(event);
    }

    // Tuner popup
    View.OnClickListener    buttonFrag_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mQaFrag == null) {
                // Built with the saved tuner value and auto flag. start and configuration changes
                // flag it for rebuild.
                mQaFrag = My.QAction.initFrag(MicActivity.this, mTunerValue, mFragAuto,
                    chkTuner_onClick, npTuner_onValueChange);
            } else if(mQaFrag.updateNeeded()) {
                My.QAction.updateFrag(MicActivity.this, mQaFrag);
                mQaFrag.setNeedUpdate(false);
            }
            mQaFrag.show(v);
        }
    };

    // Tuner switch
    View.OnClickListener    chkTuner_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean    checked = ((CheckBox)v).isChecked();
            // Only the flag is stored and saved here. start passes it to the service.
            mFragAuto = checked;
            setTunerIcon();
            mMySettings.setFragAuto(checked);
        }
    };

    // Tuner value picker
    NumberPicker.OnValueChangeListener    npTuner_onValueChange = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mTunerValue = newVal;
            // The fragment size goes to the service at once and is also saved.
            mServiceManager.setFragmentSize(newVal);
            mMySettings.setTunerValue(newVal);
        }
    };

    // Recorder mode
    View.OnClickListener    buttonRecorder_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the state before the click, flips the box by hand, and stores the new mode.
            // start passes it to the service.
            final boolean    checked = mBtnMicRecorder.isChecked();
            mBtnMicRecorder.setChecked(!checked);
            if(!checked) mRecorderMode = 1;
            else mRecorderMode = 0;
            mMySettings.setRecorderMode(mRecorderMode);
        }
    };

    /* Start/Stop */

    private final Runnable onServiceBound = new Runnable() {
        @Override
        public void run() {
            // Reads the on-air state after the bind delay. In press-to-talk mode the speak button
            // stays unchecked.
            mOnAir = mServiceManager.onAir();
            if(mChkSpeak != null) {
                mChkSpeak.setChecked(mOnAir && !isPTTMode());
            }
            updateFocusSetting();
        }
    };

    private void start() {
        // Zero marks the fragment size as unknown, and the tuner popup is flagged, so its next
        // show asks the service again.
        mFragInitialSize = 0;
        if(mQaFrag != null) mQaFrag.setNeedUpdate(true);
        // Every setting is pushed before startMicrophone, so the service starts with this screen's
        // current choices.
        mServiceManager.setChannelConfig(mChannelConfig);
        mServiceManager.setStereoVolume(mStereoVolume.left, mStereoVolume.right, mSwapped);
        // The stream volume is taken from the seek bar position.
        mServiceManager.setStreamVolume(mSeekVolume.getProgress());
        mServiceManager.setAudioFormat(mAudioFormat);

        // The rate and tuner buttons stay disabled while the microphone runs. stop enables them
        // again.
        mBtnRate.setEnabled(false);
        mBtnTuner.setEnabled(false);

        mServiceManager.setSampleRate(mSampleRate);
        mServiceManager.setChannelIn(mChannelIn);
        mServiceManager.setChannelOut(mChannelOut);
        mServiceManager.setGain(mGain);
        mServiceManager.setFragAuto(mFragAuto);
        mServiceManager.setFragmentSize(mTunerValue);
        // Focus
        mServiceManager.setFocusAudioCall(mFocusAudioCallEnabled);
        mServiceManager.setFocusAudioMedia(mFocusAudioMediaEnabled);
        mServiceManager.setFocusAudioHeadset(mFocusAudioHeadsetEnabled);
        mServiceManager.setFocusAudioSpeakerphone(mFocusAudioSpeakerphoneEnabled);
        // Equalizer
        if (mEqBands != null) {
            for (EqualizerBand eqBand : mEqBands.bands) {
                // Each band is sent with its own band number and level.
                mServiceManager.setEqualizerBand(eqBand.band, eqBand.level);
            }
        }
        mServiceManager.setRecorderMode(mRecorderMode);
        mServiceManager.startMicrophone();
    }

    // ptt: stop press-to-talk only, otherwise stop the microphone
    private void stop(boolean ptt) {
        // With ptt true only press-to-talk ends. Otherwise the whole microphone stops.
        if(ptt) {
            mServiceManager.stopPTT();
        } else {
            mServiceManager.stopMicrophone();
        }

        mBtnRate.setEnabled(true);
        mBtnTuner.setEnabled(true);

        // The switch is cleared in both branches.
        mBtnPTTSwitch.setChecked(false);
    }

    public int getFragmentInitialSize() {
        // The value is cached after the first read. If the service returns zero, it is asked again
        // on the next call.
        if(mFragInitialSize == 0) {
            mFragInitialSize = mServiceManager.getFragmentInitialSize();
        }
        return mFragInitialSize;
    }

    private List<Integer> getValidSampleRates() {

        // The probe uses the layout currently selected, so stereo and mono get separate lists.
        final int channelConfig = (isStereo())
                ? AudioFormat.CHANNEL_IN_STEREO
                : AudioFormat.CHANNEL_IN_MONO;

        final List<Integer> availableRates = new ArrayList<>();
        AudioRecord recorder;

        // Check for permissions
        int recordAudioPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Without the record permission no AudioRecord is tried. A toast is shown and an empty
        // list is returned.
        if(recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            showToast(R.string.msg_need_permissions);
            return availableRates;
        }

        final int[] rates = {
            8000, 11025, 16000, 22050, 32000, 44100, 48000
        };

        for(int sampleRate: rates) {

            // A non-positive minimum buffer means the combination is rejected, so only positive
            // sizes are tried.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, mAudioFormat);

            if (bufferSize > 0) {
                recorder = null;
                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
					    sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    // A rate counts only if the recorder reaches the initialized state.
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        availableRates.add(sampleRate);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    // Each probe recorder is released at once, whatever the outcome.
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        }
        return availableRates;
    }

    /**
     * Opens a short-lived playing AudioTrack only to read the equalizer bands and presets, then
     * overlays the saved levels on the bands.
     */
    public void initEqualizerBands() {
        AudioTrack track = null;
        EqualizerHelper helper = null;
        try {
            int bufferSize = AudioTrack.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, mAudioFormat);

            // Unsupported output parameters leave bands and presets as they were, null on first
            // load, so no equalizer button appears.
            if(bufferSize <= 0) return;

            track = new AudioTrack(mChannelOut, mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, mAudioFormat, bufferSize,
                AudioTrack.MODE_STREAM);
            track.play();

            helper = new EqualizerHelper();

            helper.init(track);

            mEqPresets = helper.getEqualizerPresets();
            mEqBands = helper.getEqualizerBands(null, null);

            if(mEqBands != null) {
                // Saved levels and title replace the defaults read from the device.
                mEqBands = mMySettings.getEqualizerLevels(this, mEqBands);
            }
        } catch (Exception e) {
            // Any failure drops both bands and presets, so the equalizer stays hidden.
            mEqBands = null;
            mEqPresets = null;

            Timber.e(e);
        } finally {
            if(helper != null) helper.release();
            if(track != null) {
                // The track is stopped only if it initialized, because AudioTrack.stop throws on
                // an uninitialized track. It is always released.
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.stop();
                }
                track.release();
                track = null;
            }
        }
    }

    /**
     * Resolves the string resource and shows it through the shared Toast.
     */
    void showToast(int resId) {
        showToast(getString(resId));
    }

    void showToast(String msg) {
        // Replacing the text on the shared Toast makes a new message take the place of the
        // previous one.
        mToast.setText(msg);
        mToast.show();
    }
}
