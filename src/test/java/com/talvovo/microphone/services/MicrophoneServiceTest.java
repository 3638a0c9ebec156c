/*
 * Tests MicrophoneService through MicrophoneServiceManager, the same binder path the screen uses,
 * with a fake audio source and a listener on every AudioTrack write. The source fills each read
 * with 16-bit little-endian samples of the volatile input value, and the listener stores each
 * write, its format and the last track. Because the loop runs on its own thread named Speak2Mic,
 * tests poll with awaitPlayed for new output and with loopEnded for the thread to exit. Each test
 * starts from a bound manager with permissions granted; most send a headset plug first, since
 * without one the service stays off, and stop() ends any loop after each test.
 */
package com.talvovo.microphone.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.R;
import com.talvovo.microphone.Speak2MicThread;
import com.talvovo.microphone.bundle.SessionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service as MicActivity drives it: bound through MicrophoneServiceManager, the microphone
 * fed with 16-bit samples of 1000, and what the loop plays caught at the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every byte written to any AudioTrack, in order; awaitPlayed compares its size to spot new
     * output from the loop's thread.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Copy-on-write lists, since the loop's thread adds while the test thread reads or clears
     * them.
     */
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final List<AudioFormat> formats = new CopyOnWriteArrayList<>();
    /**
     * The last track written to, kept so a test can read its attributes and volumes after playback
     * started.
     */
    private volatile AudioTrack track;
    /**
     * Read by the audio source on the loop's thread, hence volatile; a test may change it between
     * runs.
     */
    private volatile int input = 1000;
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (track, data, format) -> {
        this.track = track;
        formats.add(format);
        writes.add(data);
        played.write(data, 0, data.length);
    };
    private MicrophoneServiceManager manager;

    @Before
    public void bind() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // Each sample is written low byte first: 1000 gives bytes 0xE8 then 0x03.
                    buffer.put(i, (byte) input);             // little-endian input
                    buffer.put(i + 1, (byte) (input >> 8));
                }
                try {
                    // The 5 ms pause paces the fake recorder so the loop does not spin and flood
                    // the listener.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        // The listener list is static in the shadow, so stop() must remove it or the next test's
        // writes would also reach this test's buffers.
        ShadowAudioTrack.addAudioDataListener(output);

        final MicrophoneService service = Robolectric.buildService(MicrophoneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.onBind(null));
        // The manager binds through the application, which the mapping above answers with the real
        // service's binder; isBound confirms the connection was delivered once the looper ran.
        manager = new MicrophoneServiceManager(app, null);
        manager.bind(app);
        idle();
        assertTrue(manager.isBound());
    }

    @After
    public void stop() throws InterruptedException {
        // The listener is removed before stopping so a late write from the ending loop reaches no
        // test.
        ShadowAudioTrack.removeAudioDataListener(output);
        manager.stopMicrophone();
        // Fails the test if the loop thread is still alive after 5 s, so no loop runs into the
        // next test.
        assertTrue(loopEnded());
    }

    @Test
    public void startPlaysTheMicrophoneOnAirAndStopEndsIt() throws InterruptedException {
        plug(1);
        manager.startMicrophone();
        idle();
        assertTrue(manager.onAir());
        assertTrue(status());
        // While on air the service posts its notification; after stop it is removed, and the
        // status broadcast turns false.
        assertNotNull(shadowOf(notifications()).getNotification(MicrophoneService.NOTIFICATION_ID));
        awaitPlayed(0);
        assertSamples(1000);

        manager.stopMicrophone();
        idle();
        assertFalse(manager.onAir());
        assertFalse(status());
        assertNull(shadowOf(notifications()).getNotification(MicrophoneService.NOTIFICATION_ID));
        assertTrue(loopEnded());
    }

    @Test
    public void withoutHeadsetItSaysSoAndStaysOff() {
        manager.startMicrophone();
        idle();
        assertFalse(manager.onAir());
        // Without a plug broadcast the start fails and the service shows the no-headset message as
        // a toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_no_headset)));
    }

    @Test
    public void gainScalesTheSamples() throws InterruptedException {
        plug(1);
        manager.setGain(150);
        manager.startMicrophone();
        awaitPlayed(0);
        // Gain 150 scales each sample by 1.5: 1000 × 1.5 = 1500.
        assertSamples(1500);

        // A loud sample is held at the 16-bit limit, not wrapped round to the other sign.
        manager.stopMicrophone();
        assertTrue(loopEnded());
        // 30000 × 1.5 = 45000 exceeds 32767; wrapped to 16 bits it would read as −20536, so the
        // check for 32767 shows clamping.
        input = 30000;
        // Clearing the writes makes assertSamples check only the second run's output.
        writes.clear();
        manager.startMicrophone();
        awaitPlayed(played.size());
        assertSamples(32767);
    }

    @Test
    public void rateMonoAndManualTunerReachTheLoop() throws InterruptedException {
        plug(1);
        manager.setSampleRate(22050);
        manager.setChannelConfig(0);
        manager.setFragAuto(false);
        manager.setFragmentSize(1000);
        manager.startMicrophone();
        awaitPlayed(0);
        assertEquals(1000, manager.getFragmentInitialSize());
        // With the tuner manual at 1000, each write is exactly 1000 bytes, and the format shows
        // 22050 Hz with one channel.
        assertEquals(1000, writes.get(0).length);
        assertEquals(22050, formats.get(0).getSampleRate());
        assertEquals(1, formats.get(0).getChannelCount());

        // A manual buffer is never smaller than what the recorder and the track need.
        final SessionConfig config = new SessionConfig();
        config.fragAuto = false;
        // A default config with auto off still gets a buffer at least as large as the minimum the
        // recorder and track need.
        assertTrue(config.getBufferSize() >= config.getMinBufferSize());
    }

    @Test
    public void rateAndChannelsChangedOnAirRebuildTheRunningLoop() throws InterruptedException {
        plug(1);
        manager.startMicrophone();
        awaitPlayed(0);
        manager.setSampleRate(22050);
        manager.setChannelConfig(0);
        // The pause gives the loop time to rebuild with the new settings before the formats list
        // is cleared, so only writes from the rebuilt track are looked at.
        Thread.sleep(100);
        formats.clear();
        awaitPlayed(played.size());
        assertTrue(manager.onAir());
        assertEquals(22050, formats.get(0).getSampleRate());
        assertEquals(1, formats.get(0).getChannelCount());
    }

    @Test
    public void aLoopWhoseRecorderFailedCanStartAgain() throws InterruptedException {
        final Speak2MicThread loop = new Speak2MicThread(null);
        // Started directly, without the service; the null argument is passed as is.
        loop.setSampleRate(1); // no recorder opens at 1 Hz
        loop.start();
        assertTrue(loopEnded());
        // The failed start must leave the thread ended and not live, so the same object can be
        // started again with a rate that opens.
        assertFalse(loop.isLive());
        loop.setSampleRate(22050);
        loop.start();
        awaitPlayed(0);
        loop.stop();
    }

    @Test
    public void unBindBeforeTheConnectionArrivesReleasesTheBinding() {
        final MicrophoneServiceManager screen = new MicrophoneServiceManager(app, null);
        screen.bind(app);
        screen.unBind(app);
        // The screen manager's connection is released even though it was never delivered; the one
        // still bound is the manager from setUp.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void outputStreamAndLevelsReachTheTrack() throws InterruptedException {
        plug(1);
        manager.setChannelOut(AudioManager.STREAM_SYSTEM);
        // With Swap on the caller sends the levels already swapped; the track plays them as sent.
        manager.setStereoVolume(0.5f, 0.7f, true);
        manager.startMicrophone();
        // Waits for output beyond the first batch, so the track is the one in use when its stream
        // and levels are read.
        awaitPlayed(awaitPlayed(0).length);
        assertEquals(AudioManager.STREAM_SYSTEM, track.getAudioAttributes().getVolumeControlStream());
        // The levels are read from the track's private fields by reflection, since the assertion
        // needs the values the loop set.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0.001f);
        assertEquals(0.7f, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0.001f);
    }

    @Test
    public void pushToTalkPassesOnlyWhilePressed() throws InterruptedException {
        // In push-to-talk mode the PTT switch starts the microphone, silent until talk.
        new MySettings(app).setMicMode(1);
        plug(1);
        manager.startMicrophone();
        assertTrue(manager.onAir());
        Thread.sleep(200);
        // In this mode the loop runs but writes nothing until startPTT.
        assertEquals(0, played.size());

        manager.startPTT();
        awaitPlayed(0);
        manager.pausePTT();
        // 100 ms lets writes already in progress land; the next 200 ms must add no bytes while
        // paused.
        Thread.sleep(100);
        final int paused = played.size();
        Thread.sleep(200);
        assertEquals(paused, played.size());

        manager.startPTT();
        assertTrue(awaitPlayed(paused).length > paused);
    }

    @Test
    public void mediaFocusLossStopsAndGainRestarts() throws InterruptedException {
        manager.setFocusAudioMedia(true);
        plug(1);
        manager.startMicrophone();
        // The listener is taken from the last focus request, so the test can play the system's
        // focus changes directly.
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        awaitPlayed(0);

        // A transient loss stops the loop, and a later gain puts the service back on air with
        // output growing again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(manager.onAir());
        assertTrue(loopEnded());

        final int stopped = played.size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(manager.onAir());
        assertTrue(awaitPlayed(stopped).length > stopped);
    }

    @Test
    public void ringingCallStopsAndIdleRestarts() throws InterruptedException {
        plug(1);
        manager.startMicrophone();
        awaitPlayed(0);

        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state notifies the service's phone listener; idling then delivers it on
        // the main looper.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(manager.onAir());
        assertTrue(loopEnded());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(manager.onAir());
    }

    @Test
    public void unpluggingTheHeadsetStops() throws InterruptedException {
        plug(1);
        manager.startMicrophone();
        awaitPlayed(0);

        // A plug broadcast with state 0 is an unplug; the service must leave the air at once,
        // checked without idling further.
        plug(0);
        assertFalse(manager.onAir());
    }

    @Test
    public void recorderModeRecordsWhatIsPlayedToAFile() throws Exception {
        // The recordings directory is the app's external files dir under the data-directory path,
        // where the files are looked for below.
        final File dir = app.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        plug(1);
        manager.setRecorderMode(0);
        manager.startMicrophone();
        awaitPlayed(0);
        manager.stopMicrophone();
        assertTrue(loopEnded());
        // Recorder mode 0 writes nothing to the directory.
        assertEquals(0, dir.list().length);

        manager.setRecorderMode(1);
        manager.startMicrophone();
        final int before = played.size();
        awaitPlayed(before);
        manager.stopMicrophone();
        assertTrue(loopEnded());

        final File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".aac"));
        final byte[] recorded = Files.readAllBytes(files[0].toPath());
        // Only bytes played after "before" belong to the second run, and the file must match their
        // start byte for byte.
        final byte[] output = Arrays.copyOfRange(played.toByteArray(), before, played.size());
        assertTrue(recorded.length > 0);
        assertArrayEquals(Arrays.copyOf(output, recorded.length), recorded);
    }

    private void plug(int state) {
        // State 1 means plugged and 0 unplugged; the microphone extra marks a headset with a
        // microphone.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The last status the service broadcast. */
    private boolean status() {
        // Scans from the newest broadcast back, so the latest status wins; no status broadcast at
        // all fails the test.
        final List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (My.KEYS.ACTION_MICROPHONE_UPDATE.equals(intents.get(i).getAction()))
                return intents.get(i).getBooleanExtra(My.KEYS.PARAM_UPDATE_STATUS, false);
        }
        throw new AssertionError("no status broadcast");
    }

    /** Waits (up to 5 s) until more than `than` bytes were played, and returns them. */
    private byte[] awaitPlayed(int than) throws InterruptedException {
        // Polls every 10 ms, up to 500 times, so about 5 s at most.
        for (int i = 0; i < 500 && played.size() <= than; i++) Thread.sleep(10);
        assertTrue(played.size() > than);
        return played.toByteArray();
    }

    /** Waits (up to 5 s) for the audio loop's thread to end, then runs what it posted. */
    private static boolean loopEnded() throws InterruptedException {
        boolean running = true;
        for (int i = 0; i < 500 && running; i++) {
            // The loop is found by its thread name; any live thread named Speak2Mic counts as
            // running.
            running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Speak2Mic"));
            if (running) Thread.sleep(10);
        }
        // Idling after the thread ends runs what the loop posted to the main thread before the
        // caller asserts on service state.
        idle();
        return !running;
    }

    /** Each write holds 16-bit samples of this value (a write may end in an odd byte). */
    private void assertSamples(int sample) {
        for (byte[] pcm : writes) {
            // A trailing odd byte is skipped; the short cast sign-extends, so the value is read as
            // a signed 16-bit sample.
            for (int i = 0; i + 1 < pcm.length; i += 2)
                assertEquals(sample, (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        }
    }
}
