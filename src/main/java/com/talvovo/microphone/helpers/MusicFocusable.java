package com.talvovo.microphone.helpers;

/**
 * Told by AudioFocusHelper when the audio focus is lost or gained.
 */
public interface MusicFocusable {
    /**
     * @param canDuck true when playing on at a lower volume is allowed
     */
    void onLostAudioFocus(boolean canDuck);

    void onGainedAudioFocus();
}
