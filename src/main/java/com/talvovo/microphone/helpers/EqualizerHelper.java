package com.talvovo.microphone.helpers;

import android.media.AudioTrack;
import android.media.audiofx.Equalizer;

import com.talvovo.microphone.bundle.EqualizerBand;
import com.talvovo.microphone.bundle.EqualizerBands;

import timber.log.Timber;

/**
 * Holds at most one Equalizer. Levels are in millibels, centre frequencies in milliHertz.
 */
public class EqualizerHelper {

    private Equalizer mEqualizer = null;

    public static int getAudioSessionId(AudioTrack track) {
        return track.getAudioSessionId();
    }

    public void init(AudioTrack track) {
        init(getAudioSessionId(track));
    }

    /**
     * Attaches an enabled equalizer to the session. A device without one leaves the helper
     * uninitialized.
     */
    public void init(int audioSessionId) {
        create(audioSessionId);
        if (mEqualizer != null) mEqualizer.setEnabled(true);
    }

    /**
     * A disabled equalizer on the output mix (session 0), only to read the band layout and the
     * presets.
     */
    public void initDefault() {
        create(0);
    }

    private void create(int audioSessionId) {
        release();
        try {
            mEqualizer = new Equalizer(0, audioSessionId);
        } catch (Exception e) {
            Timber.e(e, "no equalizer for session %d", audioSessionId);
            mEqualizer = null;
        }
    }

    public boolean isInitialized() {
        return mEqualizer != null;
    }

    public void release() {
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
    }

    public String[] getEqualizerPresets() {
        if (mEqualizer == null) return null;
        final String[] presets = new String[mEqualizer.getNumberOfPresets()];
        for (short preset = 0; preset < presets.length; preset++) {
            presets[preset] = mEqualizer.getPresetName(preset);
        }
        return presets;
    }

    public EqualizerBands getEqualizerBands(String title, String unit) {
        if (mEqualizer == null) return null;
        final short[] range = mEqualizer.getBandLevelRange();
        final EqualizerBands bands = new EqualizerBands(title, unit, range[0], range[1]);
        final short count = mEqualizer.getNumberOfBands();
        for (short band = 0; band < count; band++) {
            bands.add(new EqualizerBand(band, mEqualizer.getBandLevel(band), mEqualizer.getCenterFreq(band)));
        }
        return bands;
    }

    /**
     * Applies the preset and returns the levels it set, titled with its name.
     */
    public EqualizerBands setEqualizerPreset(String unit, short preset) {
        mEqualizer.usePreset(preset);
        return getEqualizerBands(mEqualizer.getPresetName(preset), unit);
    }

    public void setEqualizerBandLevel(short band, short level) {
        mEqualizer.setBandLevel(band, level);
    }

    public void setEqualizerBands(EqualizerBands bands) {
        if (bands == null) return;
        for (EqualizerBand band : bands.bands) {
            mEqualizer.setBandLevel(band.band, band.level);
        }
    }
}
