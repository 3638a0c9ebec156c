/*
 * Drives the main microphone screen through its tool buttons and popups, against a real
 * MicrophoneService created in the test and handed to the activity's bind call. setUp grants the
 * permissions, switches on every optional tool button and opens the screen. Each test then taps a
 * button, picks in the popup it opens, and checks three places: the button's label, the value
 * stored in MySettings, and the SessionConfig held by the service's encoder. Later cases cover the
 * volume bar, the speak button's permission request and on-air state, skins, and the equalizer's
 * state across a reopen.
 */
package com.talvovo.microphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.MySkins;
import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.EqualizerBands;
import com.talvovo.microphone.bundle.SessionConfig;
import com.talvovo.microphone.encoders.MicrophoneEncoder;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.shadows.ShadowDeviceEqualizer;
import com.talvovo.views.CheckableImageButton;
import com.talvovo.views.VerticalSeekBar;

import net.simonvt.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen as a user drives it: tap a tool button, pick in its popup, and see the button's
 * label, the saved setting and what reaches the (bound, real) service.
 */
@RunWith(RobolectricTestRunner.class)
public class MicActivityTest {

    /**
     * A second MySettings on the same application, so what the activity stores can be read back
     * and preset before the screen opens.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MySettings settings = new MySettings(app);
    /**
     * Created once per test in setUp; its binder is what every bind from the activity receives, so
     * config() sees the session the screen configured.
     */
    private MicrophoneService service;
    private ActivityController<MicActivity> controller;
    private MicActivity activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK);
        // These switches must be set before open(), since the buttons under test are expected to
        // show only when enabled; the equalizer test checks that its button is visible.
        settings.setToolBoxMicModes(true);
        settings.setToolBoxRate(true);
        settings.setToolBoxChannelIn(true);
        settings.setToolBoxChannelOut(true);
        settings.setToolBoxEqualizer(true);
        // The service is only created, not started; tests that go on air still need a headset plug
        // broadcast first.
        service = Robolectric.buildService(MicrophoneService.class).create().get();
        // Without this mapping the activity's bindService would have no binder to connect to, and
        // config() would not reflect anything the screen sends.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.onBind(null));
        open();
    }

    /** Opens the screen anew, as after the app was closed. */
    private void open() {
        // Pauses, stops and destroys the previous activity first, so the new one is built only
        // from what was saved, as the equalizer test relies on after its reopen.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MicActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as popup clicks, broadcasts and service
        // connections, before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SessionConfig config() {
        // Reads the encoder's private field by reflection; the test fails if the field is renamed.
        final MicrophoneEncoder encoder = ReflectionHelpers.getField(service, "microphoneEncoder");
        return encoder.config;
    }

    private String label(int button) {
        // Each tool button is a layout whose text sits in a child with id tool_btn_content;
        // checkable tool buttons use tool_chk_content instead, read directly in the tests.
        return ((TextView) activity.findViewById(button).findViewById(R.id.tool_btn_content)).getText().toString();
    }

    /** Taps the tool button and returns its popup's content. */
    private View tap(int button) {
        // The popup comes from the latest popup window the shadow application saw, so this assumes
        // the click opened one; otherwise the previous popup's content is returned.
        activity.findViewById(button).performClick();
        idle();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static void click(View popup, String text) {
        final ArrayList<View> found = new ArrayList<>();
        // Matches the text case-insensitively inside the popup only; the first match is clicked,
        // and no match throws an IndexOutOfBoundsException.
        popup.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Moves a popup bar one step as a user does with the keys. */
    private static void step(View popup, int barId, int keyCode) {
        // Sends the key straight to the bar instead of dispatching it, so focus does not matter;
        // one DPAD press moves the bar by its key step.
        popup.findViewById(barId).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /** The colour the icon is drawn in: its first opaque pixel. */
    private static int colorOf(Drawable icon) {
        // A 48 by 48 ARGB bitmap is enough to hit the icon's painted area; the scan is row-major,
        // so the colour returned is the topmost, then leftmost, fully opaque pixel.
        final Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        for (int pixel = 0; pixel < 48 * 48; pixel++) {
            final int color = bitmap.getPixel(pixel % 48, pixel / 48);
            if (Color.alpha(color) == 255) return color;
        }
        // A fully transparent icon gives 0, which matches neither expected colour, so the
        // assertion fails instead of passing by chance.
        return 0;
    }

    @Test
    public void inputAndOutputPopups() {
        click(tap(R.id.button_mics), "Camcorder");
        assertEquals("Camcorder", label(R.id.button_mics));
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, settings.getChannelIn());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, config().channelIn);

        final AudioManager audioManager = app.getSystemService(AudioManager.class);
        // The alarm stream is set to 3 before choosing it, so the volume bar must switch to that
        // stream's level rather than keep the music level.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        click(tap(R.id.button_speakers), "Alarm");
        assertEquals("Alarm", label(R.id.button_speakers));
        assertEquals(AudioManager.STREAM_ALARM, settings.getChannelOut());
        assertEquals(AudioManager.STREAM_ALARM, config().channelOut);
        assertEquals(3, ((VerticalSeekBar) activity.findViewById(R.id.seek_volume)).getProgress());
    }

    @Test
    public void micModeShowsPttSwitchOnlyInPttMode() {
        final View ptt = activity.findViewById(R.id.button_ptt_switch);
        // The PTT switch starts hidden in the default microphone mode; mode 1 is push to talk and
        // mode 0 plain microphone, as the stored values show.
        assertEquals(View.GONE, ptt.getVisibility());
        click(tap(R.id.button_mic_modes), "Push to talk");
        assertEquals("Push to talk", label(R.id.button_mic_modes));
        assertEquals(1, settings.getMicMode());
        assertEquals(View.VISIBLE, ptt.getVisibility());
        click(tap(R.id.button_mic_modes), "Microphone");
        assertEquals(0, settings.getMicMode());
        assertEquals(View.GONE, ptt.getVisibility());
    }

    @Test
    public void sampleRateAndGain() {
        // 44KHz is the label shown before any choice; choosing 22KHz must store 22050, not the
        // label's rounded 22.
        assertEquals("44KHz", label(R.id.button_rate));
        click(tap(R.id.button_rate), "22KHz");
        assertEquals("22KHz", label(R.id.button_rate));
        assertEquals(22050, settings.getSampleRate());
        assertEquals(22050, config().sampleRate);

        // The gain popup holds one labelled bar, 0..200 in steps of 10.
        final ViewGroup row = (ViewGroup) ((ViewGroup) tap(R.id.button_gain)).getChildAt(0);
        // The bar is the second child of the row, after its label; one press right from 100 gives
        // 110, stored as is and shown as 110/100 = 1.10.
        row.getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(110, settings.getGain());
        assertEquals(110, config().gain);
        assertEquals("1.10", label(R.id.button_gain));
    }

    @Test
    public void acousticsStereoSwapAndBalance() {
        final View popup = tap(R.id.button_acoustics);
        // The left bar starts at 10 and one press left sets it to 9, stored as 9 × 0.1 = 0.9.
        step(popup, R.id.popup_acoustics_left, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0.9f, settings.getVolumeLeft(), 0.001f);
        assertEquals(0.9f, config().volumeLeft, 0.001f);

        click(popup, "Swap");
        assertTrue(settings.getAcousticsSwap());
        assertTrue(config().swapped);
        // The levels follow their channels, and the bars show it.
        assertEquals(10, ((SeekBar) popup.findViewById(R.id.popup_acoustics_left)).getProgress());
        assertEquals(9, ((SeekBar) popup.findViewById(R.id.popup_acoustics_right)).getProgress());
        // After the swap the stored right level takes the 0.9 the left had, so the level stays
        // with its channel.
        assertEquals(0.9f, settings.getVolumeRight(), 0.001f);

        // Stereo is switched off here, stored as channel config 0; the assertions show a mono
        // stream resets the right level to 1 and the acoustics button reads its off text.
        click(popup, "Stereo");
        assertEquals(0, settings.getChannelConfig());
        assertEquals(0, config().channelConfig);
        assertEquals(1f, config().volumeRight, 0.001f);
        assertEquals(1f, settings.getVolumeRight(), 0.001f);
        // Reopening the popup checks that the right bar is rebuilt from the reset level, 1.0 as
        // progress 10.
        assertEquals(10, ((SeekBar) tap(R.id.button_acoustics).findViewById(R.id.popup_acoustics_right)).getProgress());
        assertEquals(app.getString(R.string.acoustics_off),
                ((TextView) activity.findViewById(R.id.button_acoustics).findViewById(R.id.tool_chk_content)).getText().toString());
    }

    @Test
    public void tunerAutoAndValue() throws InterruptedException {
        final View popup = tap(R.id.button_tuner);
        // Before any session the picker stops at the loop's placeholder 1, after one at its size.
        final NumberPicker picker = popup.findViewById(R.id.popup_tuner_value);
        assertEquals(1, picker.getMaxValue());
        // The service goes on air only with a headset plugged in, so the plug broadcast must come
        // before the speak click.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        activity.findViewById(R.id.button_speak).performClick();
        // Polls every 10 ms, up to 5 s, until the audio loop has reported a real buffer size; the
        // first click starts the loop and the second stops it.
        for (int i = 0; i < 500 && service.getFragmentInitialSize() == 1; i++) Thread.sleep(10);
        activity.findViewById(R.id.button_speak).performClick();
        tap(R.id.button_tuner);
        // The picker was taken from the first popup, so this checks that tapping again updated
        // that same picker with the size learned from the session.
        assertEquals(11025, picker.getMaxValue());

        click(popup, "Auto");
        // Auto is on by default, so one click turns it off and the button reads Manual.
        assertFalse(settings.getFragAuto());
        assertEquals("Manual",
                ((TextView) activity.findViewById(R.id.button_tuner).findViewById(R.id.tool_chk_content)).getText().toString());

        // Calls the picker's listener directly with 0 changed to 1, as a scroll would; the value
        // goes to both the settings and the running config's fragment size.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        assertEquals(1, settings.getTunerValue());
        assertEquals(1, config().fragSize);
    }

    @Test
    public void equalizerBandsPresetsResetAndRecreation() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_equalizer).getVisibility());
        assertEquals("Custom", label(R.id.button_equalizer));
        // Bar progress runs from 0, so a level of L is shown as L − MIN_LEVEL; a level of 0 is
        // progress −MIN_LEVEL.
        final int min = ShadowDeviceEqualizer.MIN_LEVEL;

        // Band 1 (bar id 2) one key step up: 150 mB.
        View popup = tap(R.id.button_equalizer);
        step(popup, 2, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(150, settings.getEqualizerLevel((short) 1));
        // The levels are also checked in the service's own band list, read by reflection, to show
        // they reached the service and not only the settings.
        final EqualizerBands served = ReflectionHelpers.getField(service, "mEqBands");
        assertEquals(150, served.bands.get(1).level);
        assertEquals("Custom", label(R.id.button_equalizer));

        // Preset buttons are found by tag, the preset index as a string; preset 1 is labelled Rock
        // and loads its five levels from the shadow's table.
        popup.findViewWithTag("1").performClick();
        assertEquals("Rock", label(R.id.button_equalizer));
        for (int band = 0; band < 5; band++) {
            assertEquals(ShadowDeviceEqualizer.PRESET_LEVELS[1][band] - min,
                    ((SeekBar) popup.findViewById(band + 1)).getProgress());
            assertEquals(ShadowDeviceEqualizer.PRESET_LEVELS[1][band], settings.getEqualizerLevel((short) band));
        }

        // Off sets every band to 0; band 2, on bar 3, is checked as an example.
        click(popup, "Off");
        assertEquals("Off", label(R.id.button_equalizer));
        assertEquals(-min, ((SeekBar) popup.findViewById(3)).getProgress());
        assertEquals(0, settings.getEqualizerLevel((short) 2));

        // One press left on bar 5 sets band 4 to −150; after the reopen the label reads Custom,
        // since the levels no longer match a preset.
        step(popup, 5, KeyEvent.KEYCODE_DPAD_LEFT);
        open();
        assertEquals("Custom", label(R.id.button_equalizer));
        popup = tap(R.id.button_equalizer);
        assertEquals(-150 - min, ((SeekBar) popup.findViewById(5)).getProgress());

        // The unit picked in Settings shows in the popup after the return.
        settings.setEqualizerUnit("mb");
        // Pause and resume without a recreate, as on return from Settings; the unit must be read
        // again on resume and shown on the next tap.
        controller.pause().resume();
        tap(R.id.button_equalizer);
        assertEquals("-1500 mb .. 1500 mb", ((TextView) popup.findViewById(R.id.popup_equalizer_range)).getText().toString());
    }

    @Test
    public void volumeKeysAndAutoHide() {
        final AudioManager audioManager = app.getSystemService(AudioManager.class);
        // The music stream's max is read from the AudioManager instead of fixed, so the test holds
        // for any maximum the shadow reports.
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final VerticalSeekBar bar = activity.findViewById(R.id.seek_volume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        // Starting at max − 1, two presses of volume up must stop at max instead of going beyond
        // it.
        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, bar.getProgress());
        // The -1 passed to getVolume is never returned here, since the key presses stored max.
        assertEquals(max, settings.getVolume(-1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max - 1, bar.getProgress());

        // After 5 s the bar is still shown and after 2 s more it is hidden, so the hide delay lies
        // between 5 and 7 s from the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // A key press while hidden shows the bar again and starts a new countdown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // After a return (e.g. from Settings) the bar still hides.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void dragOnVolumeBarSetsStreamVolume() {
        final AudioManager audioManager = app.getSystemService(AudioManager.class);
        final VerticalSeekBar bar = activity.findViewById(R.id.seek_volume);
        final long now = SystemClock.uptimeMillis();
        // The bar is vertical: the drag goes from the bottom edge, y = height, to the top edge, y
        // = 0, and must end at the stream's max.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 0, 0));
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, bar.getProgress());
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speakAsksForTheMicrophoneThenGoesOnAirAndOff() {
        // With the microphone permission denied, a tap only asks for it: the button stays
        // unchecked and nothing goes on air.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        final CheckableImageButton speak = activity.findViewById(R.id.button_speak);
        speak.performClick();
        idle();
        assertFalse(speak.isChecked());
        assertFalse(MicrophoneService.onAir());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted and with a headset plugged in, the same button toggles the service on air
        // and off, and its checked state follows.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        speak.performClick();
        idle();
        assertTrue(MicrophoneService.onAir());
        assertTrue(speak.isChecked());
        speak.performClick();
        idle();
        assertFalse(MicrophoneService.onAir());
        assertFalse(speak.isChecked());
    }

    /**
     * Native graphics mode is needed so drawing icons into a bitmap yields real pixels for
     * colorOf.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinsTintIconsAndSpeakLocksControls() {
        // The mic popup is opened and closed before the skin changes, so the later check shows the
        // popup content is built again with the new tint.
        tap(R.id.button_mics);
        shadowOf(app).getLatestPopupWindow().dismiss();
        // A skin picked meanwhile (SkinActivity) shows when the screen comes back.
        final MySkins skins = new MySkins(app);
        skins.setSkinId(MySkins.MIC_GREEN);
        skins.commit();
        controller.pause().resume();
        final int green = Color.rgb(17, 145, 54);
        final ImageView rateIcon = activity.findViewById(R.id.button_rate).findViewById(R.id.tool_btn_icon);
        // The rate icon and the Camcorder item's top drawable both draw in the green skin's colour
        // once the screen resumes.
        assertEquals(green, colorOf(rateIcon.getDrawable()));
        final ArrayList<View> items = new ArrayList<>();
        tap(R.id.button_mics).findViewsWithText(items, "Camcorder", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(green, colorOf(((TextView) items.get(0)).getCompoundDrawables()[1]));

        // Tapping the speak button checks it and locks rate and tuner, which then look disabled.
        final CheckableImageButton speak = activity.findViewById(R.id.button_speak);
        final long now = SystemClock.uptimeMillis();
        // A real touch down and up, not performClick, so the checked drawable state is exercised
        // the way a finger would.
        speak.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        speak.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(speak.isChecked());
        assertTrue(contains(speak.getDrawableState(), android.R.attr.state_checked));
        assertFalse(activity.findViewById(R.id.button_rate).isEnabled());
        // While checked, the rate button is disabled and its icon draws in the grey tint.
        assertEquals(Color.rgb(105, 105, 105), colorOf(rateIcon.getDrawable()));
        // With no headset plugged the service does not go on air, and says so.
        idle();
        // No headset broadcast was sent in this test, so after idling the service refuses to go on
        // air and the button is unchecked again.
        assertFalse(speak.isChecked());
    }

    /**
     * Linear search, since getDrawableState returns an unsorted array of state attributes.
     */
    private static boolean contains(int[] states, int state) {
        for (int s : states) if (s == state) return true;
        return false;
    }
}
