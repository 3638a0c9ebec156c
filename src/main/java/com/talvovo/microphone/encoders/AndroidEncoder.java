package com.talvovo.microphone.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * Base class for both audio and video hardware encoders.
 */
public abstract class AndroidEncoder {
    /** {@link Muxer} related fields. */
    protected MediaCodec.BufferInfo mBufferInfo;
    protected int mTrackIndex;
    protected final Muxer mMuxer;
    protected MediaCodec mEncoder;
    /** Set to true when the app wants to stop recording. */
    protected volatile boolean mForceEos = false;
    /** used for EOS spinning */
    int mEosSpinCount = 0;
    /**
     * With the 1000 µs dequeue timeout this allows about ten empty polls before the muxer is
     * force-stopped.
     */
    final int MAX_EOS_SPINS = 10;

    public AndroidEncoder(Muxer muxer) {
        mMuxer = muxer;
    }

    public void signalEndOfStream() {
        mForceEos = true;
    }

    public void release() {
        if (mMuxer != null) {
            // The muxer is told before the codec stops; if no output format ever arrived,
            // mTrackIndex still holds its initial 0.
            mMuxer.onEncoderReleased(mTrackIndex);
        }
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
            Timber.i("Released encoder");
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we iterate until we see EOS on the output, or force the muxer to stop after
     * too many empty polls.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            if (isSurfaceInputEncoder()) {
                Timber.v("final video drain");
            } else {
                Timber.v("final audio drain");
            }
        }
        // Drains sharing this muxer run one at a time, so track registration and sample writes
        // from different encoders never interleave. mMuxer must be non-null here.
        synchronized (mMuxer) {
            Timber.d("drainEncoder(%b) track: %d", endOfStream, mTrackIndex);
            if (endOfStream) {
                Timber.d("sending EOS to encoder for track %d", mTrackIndex);
            }

            while (true) {
                // mEncoder and mBufferInfo must already be set; this waits at most 1 ms for an
                // output buffer.
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 1000 /*usec*/);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (endOfStream) {
                        // give it a chance to make it available
                        if (++mEosSpinCount > MAX_EOS_SPINS) {
                            Timber.i("Force shutting down Muxer");
                            mMuxer.forceStop();
                            break; // out of while
                        }
                        Timber.d("no output available, spinning to await EOS");
                    } else {
                        break; // out of while
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                /*
                 * Should happen before receiving buffers, and should only happen once.
                 */
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    Timber.d("encoder output format changed: %s", newFormat);
                    // register the track with the muxer
                    mTrackIndex = mMuxer.addTrack(newFormat);
                } else if (encoderStatus < 0) {
                    Timber.w("unexpected result from encoder.dequeueOutputBuffer: %s", encoderStatus);
                    // let's ignore it
                } else {
                /*
                 * Normal flow: get output encoded buffer, send it to Muxer.
                 */
                    ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    if (mBufferInfo.size >= 0) {
                        // Call the Muxer to write the encoded buffer.
                        ((Buffer) encodedData).position(mBufferInfo.offset);
                        ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
                        // A requested stop marks this buffer as the last, which also ends the loop
                        // below.
                        if (mForceEos) {
                            mBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            Timber.i("Forcing EOS");
                        }
                        mMuxer.writeSampleData(mEncoder, mTrackIndex, encoderStatus, encodedData, mBufferInfo);
                        Timber.d("sent %d bytes to muxer, \t ts=%d track %d", mBufferInfo.size, mBufferInfo.presentationTimeUs, mTrackIndex);
                    }
                    // The drain ends on EOS whether or not a final drain was asked for.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Timber.w("reached end of stream unexpectedly");
                        } else {
                            Timber.d("end of stream reached for track %s", mTrackIndex);
                        }
                        break; // out of while
                    }
                }
            }
            if (endOfStream) {
                if (isSurfaceInputEncoder()) {
                    Timber.i("final video drain complete");
                } else {
                    Timber.i("final audio drain complete");
                }
            }
        }
    }


    protected abstract boolean isSurfaceInputEncoder();
}
