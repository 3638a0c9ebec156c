package com.talvovo.microphone.encoders;

import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.Speak2MicThread;
import com.talvovo.microphone.bundle.SessionConfig;

import java.io.IOException;

/**
 * One microphone session: the {@link Speak2MicThread} loop built from {@link #config}, and when
 * recording, the {@link AudioEncoder} that gets what the loop reads. The setters keep their value
 * in config for the next session and pass it on to the running one.
 */
public class MicrophoneEncoder {

    public interface MicrophoneEncoderListener extends Speak2MicThread.Speak2MicStatusListener {
    }

    public final SessionConfig config = new SessionConfig();

    private final MySettings mSettings;
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private MicrophoneEncoderListener mStatusListener = null;
    private Speak2MicThread mSpeak2Mic;
    private Muxer mMuxer;
    private AudioEncoder mAudioEncoder = null;

    public MicrophoneEncoder(MySettings settings, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        config.init(settings);
        mSettings = settings;
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
        reset(null);
    }

    public void setStatusListener(MicrophoneEncoderListener listener) {
        mStatusListener = listener;
        mSpeak2Mic.setStatusListener(listener);
    }

    public boolean isRunning() {
        return mSpeak2Mic.isLive();
    }

    /**
     * Prepares a new loop (a stopped one may still be finishing its last pass).
     *
     * @param muxer where to record the session too; null only plays it back
     */
    public void reset(Muxer muxer) {
        // a stopped loop that is still finishing must not report to the new session
        if (mSpeak2Mic != null) mSpeak2Mic.setStatusListener(null);
        mMuxer = muxer;
        // In push-to-talk mode (the main screen saves it) a session starts silent until talk.
        config.pttMode = mSettings.getMicMode() == 1;
        mSpeak2Mic = new Speak2MicThread(mUncaughtExceptionHandler);
        mSpeak2Mic.setStatusListener(mStatusListener);
        mSpeak2Mic.setAudioFormat(config.audioFormat);
        mSpeak2Mic.setSampleRate(config.sampleRate);
        mSpeak2Mic.setChannelConfig(config.channelConfig);
        mSpeak2Mic.setChannelIn(config.channelIn);
        mSpeak2Mic.setChannelOut(config.channelOut);
        mSpeak2Mic.setStereoVolume(config.volumeLeft, config.volumeRight, config.swapped);
        mSpeak2Mic.setGain(config.gain);
        mSpeak2Mic.setFragAuto(config.fragAuto);
        mSpeak2Mic.setFragSize(config.fragSize);
        if (config.pttMode) mSpeak2Mic.setPushToTalkOn();
        if (config.pttOff) mSpeak2Mic.setPushToTalkPause();
    }

    public void start() throws IOException {
        if (mMuxer != null) {
            mAudioEncoder = new AudioEncoder(config, mMuxer);
            mSpeak2Mic.onRead = mAudioEncoder::offerAudio;
        }
        mSpeak2Mic.start();
    }

    /**
     * Stops the loop and, when recording, ends the file.
     */
    public void stop() {
        mSpeak2Mic.stop();
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder = null;
        }
    }

    public void setAudioFormat(int audioFormat) {
        config.audioFormat = audioFormat;
        mSpeak2Mic.setAudioFormat(audioFormat);
    }

    public void setSampleRate(int sampleRate) {
        config.sampleRate = sampleRate;
        mSpeak2Mic.setSampleRate(sampleRate);
    }

    public void setChannelConfig(int channelConfig) {
        config.channelConfig = channelConfig;
        mSpeak2Mic.setChannelConfig(channelConfig);
    }

    public void setChannelIn(int channelIn) {
        config.channelIn = channelIn;
        mSpeak2Mic.setChannelIn(channelIn);
    }

    public void setChannelOut(int channelOut) {
        config.channelOut = channelOut;
        mSpeak2Mic.setChannelOut(channelOut);
    }

    public void setStereoVolume(float left, float right, boolean swapped) {
        config.volumeLeft = left;
        config.volumeRight = right;
        config.swapped = swapped;
        mSpeak2Mic.setStereoVolume(left, right, swapped);
    }

    /**
     * The stream volume, which MicrophoneService sets at each start.
     */
    public void setVolume(int volume) {
        config.volume = volume;
    }

    public void setGain(int gain) {
        config.gain = gain;
        mSpeak2Mic.setGain(gain);
    }

    public void setFragAuto(boolean fragAuto) {
        config.fragAuto = fragAuto;
        mSpeak2Mic.setFragAuto(fragAuto);
    }

    public void setFragSize(int fragSize) {
        config.fragSize = fragSize;
        mSpeak2Mic.setFragSize(fragSize);
    }

    public int getFragmentInitialSize() {
        return mSpeak2Mic.getFragmentInitialSize();
    }

    public void setPushToTalkOn() {
        config.pttMode = true;
        config.pttOff = false;
        mSpeak2Mic.setPushToTalkOn();
    }

    public void setPushToTalkPause() {
        config.pttOff = true;
        mSpeak2Mic.setPushToTalkPause();
    }

    public void setPushToTalkOff() {
        config.pttMode = false;
        config.pttOff = true;
        mSpeak2Mic.setPushToTalkOff();
    }
}
