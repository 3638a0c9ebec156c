/*
 * Copies audio from an AudioRecord straight to a low-latency AudioTrack on a dedicated
 * urgent-audio thread, with optional gain, stereo volume and a push-to-talk gate. start() launches
 * run(), which builds both devices through init(), then reads fragments of mFragSize bytes, scales
 * them, hands them to onRead and writes them to the track until stop() clears mAlive. Setters on
 * other threads change volatile fields; those that need new devices clear mNoWait, which drops the
 * copy loop out so run() rebuilds on its own thread. Outcomes reach an optional
 * Speak2MicStatusListener as onStart, onSessionChange, onError or onComplete.
 */
package com.talvovo.microphone;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.talvovo.microphone.helpers.EqualizerHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.ObjIntConsumer;

import timber.log.Timber;

public class Speak2MicThread implements Runnable {

    /* PUBLIC AND PRIVATE VARIABLES*/
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * 0 means no error. 1 means the AudioRecord failed to initialise; 2 means the AudioTrack did;
     * 9 means an unexpected exception ended the loop. Any nonzero value suppresses onComplete at
     * the end of run().
     */
    int mErrorCode = 0;

    /**
     * Thread created by start(); stop() interrupts it and drops the reference.
     */
    private Thread mThread;

    private AudioTrack mATrack;

    private AudioRecord mARec;

    //* Audio parameters *//
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private int mChannelInConfig = AudioFormat.CHANNEL_IN_MONO;

    private int mChannelOutConfig = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Set by setChannelConfig; when true, the copy loop reapplies the left and right levels after
     * each write.
     */
    private volatile boolean mIsStereo = false;

    private volatile float mVolumeLeft = 1;

    private volatile float mVolumeRight = 1;

    //* Line parameters*//
    private int mChannelIn = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    private int mChannelOut = AudioManager.STREAM_MUSIC;

    /**
     * Rate in Hz used for both devices and for the track's playback rate.
     */
    private int mSampleRate = 44100;


    //*	Manual buffer parameters *//
    private boolean mBufferAuto = true;

    /**
     * Bytes for both device buffers and the read buffer; bufferInit replaces it with four times
     * the larger device minimum when buffer auto is on.
     */
    private int mBufferSize = 512;

    private boolean mFragAuto = true;

    /**
     * Copy of mFragSize taken at each init() and reported by getFragmentInitialSize.
     */
    private int mFragInitialSize = 1;

    /**
     * Bytes requested per read; a value of 0 makes bufferInit choose half the minimum size even
     * when fragment auto is off.
     */
    private volatile int mFragSize = 1;

    /**
     * Percent: 100 leaves samples unchanged; run() passes mGain - 100 to adjustMicGain.
     */
    private volatile int mGain = 100;

    private volatile boolean mAlive = false;

    /**
     * Cleared while init() rebuilds the audio objects, so the inner copy loop exits. A setter
     * clears it to have the loop run init() on its own thread.
     */
    private volatile boolean mNoWait = false;

    /**
     * With mPTTMode on, audio flows only while mPTTOff is false; with it off, mPTTOff is ignored
     * and audio flows continuously.
     */
    private volatile boolean mPTTMode = false;

    private volatile boolean mPTTOff = true;

    private Speak2MicStatusListener mSpeak2MicStatusListener = null;

    /** Gets each read (buffer, byte count) before it is played, e.g. to record it; may be null. */
    public volatile ObjIntConsumer<ByteBuffer> onRead = null;

    public Speak2MicThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    //*** Declaring methods ***//

    //* Setting methods *//
    public void setAudioFormat(int format) {
        // Used only at the next init(); unlike the channel setters, it does not clear mNoWait.
        mAudioFormat = format;
    }

    /**
     * 1 selects stereo and any other value selects mono. If the loop is running, it rebuilds the
     * record and play objects before its next read.
     */
    public synchronized void setChannelConfig(int configuration) {
        if (configuration == 1) {
            mChannelInConfig = AudioFormat.CHANNEL_IN_STEREO;
            mChannelOutConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            mChannelInConfig = AudioFormat.CHANNEL_IN_MONO;
            mChannelOutConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        mIsStereo = (mChannelOutConfig == AudioFormat.CHANNEL_OUT_STEREO);
        if (mAlive)
            mNoWait = false;
    }

    /**
     * The levels are played as given: when swapped is true, the caller has already swapped them.
     */
    public synchronized void setStereoVolume(float leftLevel, float rightLevel, boolean swapped) {
        // Applied only in stereo, after each write in the copy loop.
        mVolumeLeft = leftLevel;
        mVolumeRight = rightLevel;
    }

    public synchronized void setChannelIn(int channelIn) {
        // Setting the same source again does not rebuild the devices.
        if (mChannelIn != channelIn) {
            mChannelIn = channelIn;
            if (mAlive)
                mNoWait = false;
        }
    }

    public synchronized void setChannelOut(int streamType) {
        if (mChannelOut != streamType) {
            mChannelOut = streamType;
            if (mAlive)
                mNoWait = false;
        }
    }

    public synchronized void setSampleRate(int rate) {
        // A changed rate needs new devices, since both are built for a single rate.
        if (mSampleRate != rate) {
            mSampleRate = rate;
            if (mAlive)
                mNoWait = false;
        }
    }

    public synchronized void setBufferAuto(boolean auto) {
        // Buffer and fragment settings take effect only at the next init(); these setters do not
        // clear mNoWait.
        if (mBufferAuto != auto)
            mBufferAuto = auto;
    }

    public synchronized void setBufferSize(int size) {
        if (mBufferSize != size)
            mBufferSize = size;
    }

    public synchronized void setFragAuto(boolean auto) {
        if (mFragAuto != auto)
            mFragAuto = auto;
    }

    public synchronized void setFragSize(int size) {
        // Used by the next read without a rebuild; bufferInit overwrites it at init() when
        // fragment auto is on.
        mFragSize = size;
    }

    public synchronized int getFragmentInitialSize() {
        return mFragInitialSize;
    }

    public synchronized void setGain(int gain) {
        mGain = gain;
    }

    //* Main method and his helpers*//
    public void run() {
        // The handler and priority are set before any audio work, so failures in init() also reach
        // the handler.
        Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // If stop() ran before this thread started, the interrupt makes both flags false and the
        // copy loop never runs.
        mNoWait = mAlive = !Thread.currentThread().isInterrupted(); // unless stop() came first
        try {
            if (!init()) {
                onError(mErrorCode, R.string.msg_res_already_in_use);
                return;
            }
            // Direct and in native byte order, so getShort and putShort in adjustMicGain see the
            // 16-bit samples as the devices lay them out.
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(mBufferSize).order(ByteOrder.nativeOrder());
            if (mARec.getState() == AudioRecord.STATE_INITIALIZED) {
                onStart();
                // Each pass either rebuilds the devices after a setter or re-enters the copy loop;
                // while push-to-talk is paused it keeps passing without copying.
                while (mAlive) {
                    try {
                        // A setter cleared mNoWait: the devices are rebuilt here, on this thread,
                        // so none is released while the copy loop uses it.
                        if (!mNoWait && !init()) {
                            onError(mErrorCode, R.string.msg_res_already_in_use);
                            break;
                        }
                        // Copy loop: ends on stop(), on a setter clearing mNoWait, or when
                        // push-to-talk mode is on and paused.
                        while (mAlive && mNoWait && !(mPTTMode && mPTTOff)) {
                            readBuffer.clear();
                            // Reads up to mFragSize bytes starting at position 0, which clear()
                            // just reset.
                            int bytesRead = mARec.read(readBuffer, mFragSize);
                            if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION)
                                Timber.e("Audio read error: invalid operation");
                            else if (bytesRead == AudioRecord.ERROR_BAD_VALUE)
                                Timber.e("Audio read error: bad value");
                            else {
                                // Example: mGain 150 gives adjust 50, so samples are scaled by
                                // 1.5; mGain 100 skips scaling.
                                int adjust = mGain - 100;
                                if (adjust != 0)
                                    adjustMicGain(readBuffer, bytesRead, adjust);
                                // The listener sees the gain-adjusted bytes before playback; the
                                // next read overwrites the same buffer.
                                if (onRead != null) onRead.accept(readBuffer, bytesRead);
                                // WRITE_BLOCKING waits until all bytes are queued, which paces the
                                // loop to the playback rate.
                                mATrack.write(readBuffer, bytesRead, AudioTrack.WRITE_BLOCKING);
                                if (mIsStereo)
                                    mATrack.setStereoVolume(mVolumeLeft, mVolumeRight);
                            }
                        }
                    } catch (Exception e) {
                        // Rebuilds whichever device is no longer recording or playing; if a
                        // rebuild fails, the error is reported with the exception message and the
                        // loop ends.
                        Timber.e(e);
                        if (mARec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecordSafeStop();
                            if (!audioRecordInit()) {
                                onError(mErrorCode, e.getMessage());
                                break;
                            }
                        }
                        if (mATrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            audioPlaySafeStop();
                            if (!audioPlayInit()) {
                                onError(mErrorCode, e.getMessage());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            // Code 9 marks an unexpected failure, so onComplete is not called below.
            onError(mErrorCode = 9, e.getMessage());
        } finally {
            // Both devices are released and the flags cleared however the loop ends, including
            // through an error break or return.
            audioRecordSafeStop();
            audioPlaySafeStop();
            mNoWait = mAlive = false;
        }
        // Reached only when no error code was set; the early return after a failed first init()
        // skips it.
        if (mErrorCode == 0) {
            onComplete();
        }
    }

    void adjustMicGain(short[] arrBuff, int len, int gain){
        for (int i = 0; i < len; i++) {
            if (arrBuff[i] > (32768/gain))
                arrBuff[i] = Short.MAX_VALUE;
            else if (arrBuff[i] < -(32768/gain))
                arrBuff[i] = -Short.MAX_VALUE;
            else
                arrBuff[i] *= gain;
        }
    }

    /**
     * gain is an offset from 100%. -100 yields silence and +100 doubles every sample; results
     * beyond the 16-bit range are clamped to ±32767.
     */
    private void adjustMicGain(ByteBuffer data, int len, int gain) {
        // Example: gain -50 gives k 0.5 and gain 50 gives k 1.5; a sample of 30000 times 1.5 is
        // 45000, clamped to 32767.
        float k = 1;
        if (gain < 0)
            k = (gain + 100) / 100.0f;
        else if (gain > 0)
            k = gain / 100.0f + 1;
        else
            return;
        // len is in bytes, each sample is a 16-bit short at an even offset
        for (int i = 0; i + 1 < len; i += 2) {
            // The float product is clamped before the cast to short, which then drops any
            // fraction.
            data.putShort(i, (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, data.getShort(i) * k)));
        }
    }

    /**
     * Synchronized like the setters, so channel, rate and buffer fields cannot change while the
     * devices are built from them; mNoWait is set again only when both devices succeed, so after a
     * failure the copy loop does not resume.
     */
    private synchronized boolean init() {
        mNoWait = false;
        audioRecordSafeStop();
        audioPlaySafeStop();
        bufferInit();
        if (!audioRecordInit())
            return false;
        if (!audioPlayInit())
            return false;
        mNoWait = true;
        return true;
    }

    private void bufferInit() {
        int minSize;
        // Example: if the larger device minimum is 4000 bytes, mBufferSize becomes 16000 and, with
        // fragment auto, mFragSize becomes 2000. With manual buffers, half of mBufferSize is used
        // instead.
        if (mBufferAuto) {
            minSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, mChannelInConfig, mAudioFormat),
                    AudioTrack.getMinBufferSize(mSampleRate, mChannelOutConfig, mAudioFormat));
            mBufferSize = minSize * 4;
        } else
            minSize = mBufferSize;
        if (mFragAuto || mFragSize == 0)
            mFragSize = minSize / 2;

        mFragInitialSize = mFragSize;
    }

    private boolean audioRecordInit() {
        try {
            boolean state;
            // Uses the mBufferSize chosen by bufferInit, so bufferInit must run first; a rejected
            // configuration shows as an uninitialised state or an exception, both recorded as
            // error code 1.
            mARec = new AudioRecord(mChannelIn, mSampleRate, mChannelInConfig, mAudioFormat, mBufferSize);

            state = (mARec.getState() == AudioRecord.STATE_INITIALIZED);
            if (state)
                mARec.startRecording();
            else
                mErrorCode = 1;
            return state;
        } catch (Exception exception) {
            Timber.e(exception);
            mErrorCode = 1;
            return false;
        }
    }

    /**
     * stop() can throw on a recorder that never started; that is ignored so release() still runs,
     * and the field is nulled so a second call does nothing.
     */
    private void audioRecordSafeStop() {
        try {
            if (mARec != null) {
                try {
                    mARec.stop();
                } catch (Exception exception) {
                }
                mARec.release();
                mARec = null;
            }
        } catch (Exception exception) {
        }
    }

    private boolean audioPlayInit() {
        AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
        // Maps the legacy stream type chosen by setChannelOut onto the track's audio attributes.
        audioAttrBuilder.setLegacyStreamType(mChannelOut);

        AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
        audioFormatBuilder.setEncoding(mAudioFormat)
                .setSampleRate(mSampleRate)
                .setChannelMask(mChannelOutConfig);

        AudioTrack.Builder audioTrackBuilder = new AudioTrack.Builder();
        mATrack = audioTrackBuilder.setAudioFormat(audioFormatBuilder.build())
                .setAudioAttributes(audioAttrBuilder.build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(mBufferSize)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build();

        // Error code 2 lets run() report that the playback side failed rather than the recording
        // side.
        if (mATrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            mErrorCode = 2;
            return false;
        }
        // stop and flush clear any queued data before play() starts the stream, then
        // onSessionChange reports the new track's session id.
        mATrack.setPlaybackRate(mSampleRate);
        mATrack.stop();
        mATrack.flush();
        mATrack.play();
        onSessionChange();
        return true;
    }

    private void audioPlaySafeStop() {
        try {
            if (mATrack != null) {
                try {
                    mATrack.stop();
                } catch (Exception exception) {
                }
                mATrack.flush();
                mATrack.release();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Turns push-to-talk mode on with talking enabled, so audio flows at once.
     */
    public synchronized void setPushToTalkOn() {
        mPTTMode = true;
        mPTTOff = false;
    }

    public synchronized void setPushToTalkPause() {
        // Keeps push-to-talk mode but pauses audio; the copy loop leaves at its next check.
        mPTTOff = true;
    }

    public synchronized void setPushToTalkOff() {
        // Leaves push-to-talk mode, so audio flows continuously again.
        mPTTMode = false;
        mPTTOff = true;
    }

    //*	Status methods *//

    public boolean isLive() {
        return mAlive;
    }

    /**
     * Only one thread runs: a new one starts after stop() or after the last one ended. mAlive is
     * set before the thread runs, so isLive() is true at once.
     */
    public void start() {
        if (!mAlive) {
            mNoWait = mAlive = true;
            (mThread = new Thread(this, "Speak2Mic")).start();
        }
    }

    public void stop() {
        if (mThread != null) {
            // Clearing both flags ends the copy and outer loops, and the interrupt covers a thread
            // that has not yet reached run(); run()'s finally block releases the devices.
            mNoWait = mAlive = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    //*	Helpers methods *//
    public interface Speak2MicStatusListener {
        void onError(int id, int msgid);

        void onError(int id, String msg);

        void onStart();

        void onComplete();

        void onSessionChange(int sessionId);
    }

    public void setStatusListener(Speak2MicStatusListener
                                          listener) {
        // Callbacks run on the audio thread; a null listener makes every callback a no-op.
        mSpeak2MicStatusListener = listener;
    }

    private void onStart() {
        if (mSpeak2MicStatusListener != null)
            mSpeak2MicStatusListener.onStart();
    }

    private void onSessionChange() {
        // The session id is looked up through EqualizerHelper only when a listener is set.
        if (mSpeak2MicStatusListener != null) {
            int sessionId = EqualizerHelper.getAudioSessionId(mATrack);
            mSpeak2MicStatusListener.onSessionChange(sessionId);
        }
    }

    private void onError(int id, String msg) {
        if (mSpeak2MicStatusListener != null)
            mSpeak2MicStatusListener.onError(id, msg);
    }

    private void onError(int id, int msgid) {
        if (mSpeak2MicStatusListener != null)
            mSpeak2MicStatusListener.onError(id, msgid);
    }

    private void onComplete() {
        if (mSpeak2MicStatusListener != null)
            mSpeak2MicStatusListener.onComplete();
    }
}
