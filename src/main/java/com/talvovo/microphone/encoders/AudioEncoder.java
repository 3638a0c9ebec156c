package com.talvovo.microphone.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.talvovo.microphone.bundle.SessionConfig;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM to AAC into a {@link Muxer}.
 */
public class AudioEncoder extends AndroidEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final long TIMEOUT_US = 10000;

    private final int mBytesPerSecond;
    private long mPcmBytes = 0;

    public AudioEncoder(SessionConfig config, Muxer muxer) throws IOException {
        super(muxer);
        // config 1 is stereo, as in MySettings.getChannelInConfig
        final int channelCount = config.channelConfig == 1 ? 2 : 1;
        mBytesPerSecond = config.sampleRate * channelCount * 2;

        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, config.sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        mBufferInfo = new MediaCodec.BufferInfo();
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /**
     * Encodes the first length bytes of pcm (its position is left as it is) and drains the
     * output into the muxer. Called on the microphone thread; does nothing once stopped.
     */
    public synchronized void offerAudio(ByteBuffer pcm, int length) {
        if (mEncoder == null) return;
        for (int offset = 0; offset < length; ) {
            final int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            // the codec is busy: the rest of this read is dropped
            if (index < 0) break;
            final ByteBuffer input = mEncoder.getInputBuffer(index);
            final int size = Math.min(length - offset, input.remaining());
            final ByteBuffer chunk = pcm.duplicate();
            ((Buffer) chunk).limit(offset + size).position(offset);
            input.put(chunk);
            mEncoder.queueInputBuffer(index, 0, size, getPresentationTimeUs(), 0);
            mPcmBytes += size;
            offset += size;
            drainEncoder(false);
        }
    }

    /**
     * Signals the end of stream, drains the rest and releases the codec, which closes the muxer.
     */
    public synchronized void stop() {
        final int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0)
            mEncoder.queueInputBuffer(index, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drainEncoder(true);
        release();
    }

    private long getPresentationTimeUs() {
        return mPcmBytes * 1000000L / mBytesPerSecond;
    }

    @Override
    protected boolean isSurfaceInputEncoder() {
        return false;
    }
}
