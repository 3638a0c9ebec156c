package com.talvovo.microphone.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Where the {@link AndroidEncoder}s write their encoded output.
 */
public abstract class Muxer {

    public enum FORMAT {
        MPEG4
    }

    /**
     * @return the index of the new track
     */
    public abstract int addTrack(MediaFormat trackFormat);

    /**
     * Writes one encoded sample, then hands the output buffer back to the encoder.
     */
    public abstract void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

    public abstract void onEncoderReleased(int trackIndex);

    /**
     * Stops and closes the output, even if the encoders did not reach the end of their stream.
     */
    public abstract void forceStop();
}
