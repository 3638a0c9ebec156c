/*
 * Holds the audio session's capture and playback parameters, which init loads from MySettings.
 * From these fields the class derives the per-channel volumes and the buffer size. The volatile
 * fields make writes visible across threads. getBufferSize builds on getMinBufferSize, which takes
 * the larger of the AudioRecord and AudioTrack minimums for the current sample rate, channel
 * layout and format.
 */
package com.talvovo.microphone.bundle;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.talvovo.microphone.MySettings;

public class SessionConfig {
    public boolean fragAuto = true;
    public volatile int fragSize = 1;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int sampleRate = 44100;
    public int bitRate = 192000;
    public volatile boolean pttMode = false;
    public volatile boolean pttOff = true;
    public volatile boolean swapped = false;
    public volatile float volumeLeft = 1F;
    public volatile float volumeRight = 1F;
    public volatile int gain = 100;
    public int channelConfig = 1;
    public int channelIn = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    public int channelOut = AudioManager.STREAM_MUSIC;
    public int volume;

    public void init(MySettings settings) {
        fragAuto = settings.getFragAuto();
        fragSize = settings.getTunerValue();
        audioFormat = settings.getAudioFormat();
        sampleRate = settings.getSampleRate();
        bitRate = settings.getAudioBitRate();
        swapped = settings.getAcousticsSwap();
        volumeLeft = settings.getVolumeLeft();
        volumeRight = settings.getVolumeRight();
        gain = settings.getGain();
        channelConfig = settings.getChannelConfig();
        channelIn = settings.getChannelIn();
        channelOut = settings.getChannelOut();
        volume = settings.getVolume(volume);
    }

    /**
     * When swapped is set, the left and right volumes trade places. volumeBalanced compares the
     * stored fields directly, so swapping does not change its result.
     */
    public synchronized float getVolumeLeft() {
        return swapped ? volumeRight : volumeLeft;
    }

    public synchronized float getVolumeRight() {
        return swapped ? volumeLeft : volumeRight;
    }

    public boolean volumeBalanced() {
        return volumeLeft == volumeRight;
    }

    /**
     * MySettings maps channelConfig to the output channel mask here, and getChannelInConfig maps
     * the same value to the input mask.
     */
    public int getChannelOutConfig() {
        return MySettings.getChannelOutConfig(channelConfig);
    }

    public int getChannelInConfig() {
        return MySettings.getChannelInConfig(channelConfig);
    }

    /**
     * The larger of the two minimums gives one size that both the recorder and the track accept.
     */
    public int getMinBufferSize() {
        return Math.max(
                AudioRecord.getMinBufferSize(sampleRate, getChannelInConfig(), audioFormat),
                AudioTrack.getMinBufferSize(sampleRate, getChannelOutConfig(), audioFormat)
        );
    }

    public int getBufferSize() {
        final int minSize = getMinBufferSize();
        if (fragAuto)
            return minSize;
        // fragSize counts KiB and is never below the minimum size: fragSize 4 with a 3840-byte
        // minimum gives 4096, fragSize 1 gives 3840; below 1 it falls back to the minimum.
        return fragSize < 1 ? minSize : Math.max(minSize, fragSize * 1024);
    }

}
