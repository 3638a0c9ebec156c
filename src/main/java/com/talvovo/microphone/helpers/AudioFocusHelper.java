/*
 * Wraps AudioManager focus calls for the music stream. The same object is registered as the
 * listener in both the request and the abandon call, and it turns later focus changes into calls
 * on the MusicFocusable.
 */
package com.talvovo.microphone.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music stream's audio focus, and reports its changes to a
 * MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        // The result is true only when focus is granted at once; a failed request gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Full and transient losses both call onLostAudioFocus(false), only the can-duck loss
        // passes true, and any other code is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
