package com.talvovo.microphone.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * A {@link Muxer} over {@link MediaMuxer} for one track: it starts when the track is added, and
 * stops and closes the file when the encoder is released.
 */
public class AndroidMuxer extends Muxer {

    private final MediaMuxer mMuxer;

    private AndroidMuxer(String outputPath) throws IOException {
        // MPEG4 is the only format
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public static AndroidMuxer create(String outputPath, FORMAT format) throws IOException {
        return new AndroidMuxer(outputPath);
    }

    @Override
    public int addTrack(MediaFormat trackFormat) {
        final int trackIndex = mMuxer.addTrack(trackFormat);
        mMuxer.start();
        return trackIndex;
    }

    @Override
    public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // The codec config reached the muxer with the track format, and an empty buffer (the end
        // of stream) holds no sample.
        if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
            mMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
        encoder.releaseOutputBuffer(bufferIndex, false);
    }

    @Override
    public void onEncoderReleased(int trackIndex) {
        forceStop();
    }

    @Override
    public void forceStop() {
        // release() stops a started muxer first and may be called again.
        mMuxer.release();
        Timber.i("Released muxer");
    }
}
