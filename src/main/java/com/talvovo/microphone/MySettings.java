/*
 * Wraps the app's default SharedPreferences in typed getters and setters keyed by constants in
 * My.KEYS, and every setter writes through one shared editor and applies at once. The preferences
 * and editor are obtained in onResume, which the constructor calls, so every accessor depends on
 * that having run first. Equalizer bands are stored as a pair of keys per band, a band marker plus
 * a level, so a read can tell a saved level from a missing one. Integer lists are stored as a
 * comma-joined string next to a separate count key. A few helpers at the end map the stored
 * channel setting to AudioFormat constants.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.talvovo.microphone.bundle.EqualizerBand;
import com.talvovo.microphone.bundle.EqualizerBands;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MySettings {
    /**
     * Editor taken from mPrefs in onResume and reused by every setter; commit applies whatever
     * puts have been staged on it since the last apply.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPrefs;

    /**
     * Writes false under the key that getCreditsShow reads with a default of true, so the flag
     * reads true until this runs once; the rate-it and resources pairs below follow the same
     * pattern.
     */
    public void setCreditsHide() {
        mEditor.putBoolean(My.KEYS.PARAM_SAW_CREDITS, false);
        commit();
    }

    public boolean getCreditsShow() {
        return mPrefs.getBoolean(My.KEYS.PARAM_SAW_CREDITS, true);
    }

    public void setRateItHide() {
        mEditor.putBoolean(My.KEYS.PARAM_SAW_RATE_IT, false);
        commit();
    }

    public boolean getRateItShow() {
        return mPrefs.getBoolean(My.KEYS.PARAM_SAW_RATE_IT, true);
    }

    public void setResourcesHide() {
        mEditor.putBoolean(My.KEYS.PARAM_SAW_RESOURCES, false);
        commit();
    }

    public boolean getResourcesShow() {
        return mPrefs.getBoolean(My.KEYS.PARAM_SAW_RESOURCES, true);
    }

    public void setVolume(int value) {
        mEditor.putInt(My.KEYS.PARAM_VOLUME, value);
        commit();
    }

    /**
     * The caller supplies the default, so a fresh install returns whatever value the caller passes
     * in.
     */
    public int getVolume(int defValue) {
        return mPrefs.getInt(My.KEYS.PARAM_VOLUME, defValue);
    }

    public void setEqualizerUnit(String unit) {
        mEditor.putString(My.KEYS.PARAM_EQUALIZER_UNIT, unit);
        commit();
    }

    public String getEqualizerUnit() {
        // Falls back to "db" when no unit was ever stored.
        return mPrefs.getString(My.KEYS.PARAM_EQUALIZER_UNIT, "db");
    }

    public String getEqualizerTitle(Context context) {
        String name = mPrefs.getString(My.KEYS.PARAM_EQUALIZER_TITLE, "");
        // A missing title and an explicitly stored empty title both resolve to the localized
        // custom-equalizer string.
        return name.length() == 0 ? context.getString(R.string.equalizer_custom) : name;
    }

    public void setEqualizerLevels(EqualizerBands bands) {
        // A null argument returns before anything is staged or applied.
        if (bands == null) {
            return;
        }

        // For each band, writes its id under BAND+id as a marker and its level under LEVEL+id; for
        // example, band 3 at level -150 stores BAND3=3 and LEVEL3=-150. The title is put inside
        // the loop, so an empty band list leaves the stored title unchanged.
        for (EqualizerBand band : bands.bands) {
            mEditor.putString(My.KEYS.PARAM_EQUALIZER_TITLE, bands.title);
            mEditor.putInt(My.KEYS.PARAM_EQUALIZER_BAND + band.band, band.band);
            mEditor.putInt(My.KEYS.PARAM_EQUALIZER_LEVEL + band.band, band.level);
        }

        commit();
    }

    /**
     * Fills the given object in place and returns that same instance; a null argument returns
     * null.
     */
    public EqualizerBands getEqualizerLevels(Context context, EqualizerBands bands) {
        if (bands == null) {
            return null;
        }

        bands.title = getEqualizerTitle(context);
        bands.unit = getEqualizerUnit();
        for (EqualizerBand band : bands.bands) {
            int level = getEqualizerLevel(band.band);
            // Overwrites a band's level only when a saved level was found; otherwise the band
            // keeps the level it already held. The stored int is narrowed to short.
            if (level > Integer.MIN_VALUE) {
                band.level = (short) level;
            }
        }

        return bands;
    }

    /**
     * Writes the same band marker as setEqualizerLevels, so getEqualizerLevel recognizes a
     * single-band save too.
     */
    public void setEqualizerLevel(String name, int band, int level) {
        mEditor.putString(My.KEYS.PARAM_EQUALIZER_TITLE, name);
        mEditor.putInt(My.KEYS.PARAM_EQUALIZER_BAND + band, band);
        mEditor.putInt(My.KEYS.PARAM_EQUALIZER_LEVEL + band, level);

        commit();
    }

    public int getEqualizerLevel(short band) {
        // Key example: band 2 reads PARAM_EQUALIZER_BAND + "2". The default of -1 never matches a
        // non-negative band, so a missing key counts as unsaved.
        int param = mPrefs.getInt(My.KEYS.PARAM_EQUALIZER_BAND + band, -1);
        if (param == band) {
            // When the marker is present but the level key is missing, this returns 0.
            return mPrefs.getInt(My.KEYS.PARAM_EQUALIZER_LEVEL + band, 0);
        }

        // Integer.MIN_VALUE is the sentinel that getEqualizerLevels checks with "level >
        // Integer.MIN_VALUE".
        return Integer.MIN_VALUE;   //invalid
    }

    public void setRecorderMode(int mode) {
        mEditor.putInt(My.KEYS.PARAM_RECORDER_MODE, mode);
        commit();
    }

    public int getRecorderMode() {
        return mPrefs.getInt(My.KEYS.PARAM_RECORDER_MODE, 0);
    }

    public void setMicMode(int mode) {
        mEditor.putInt(My.KEYS.PARAM_MIC_MODE, mode);
        commit();
    }

    public int getMicMode() {
        return mPrefs.getInt(My.KEYS.PARAM_MIC_MODE, 0);
    }

    public void setGain(int gain) {
        mEditor.putInt(My.KEYS.PARAM_GAIN, gain);
        commit();
    }

    public int getGain() {
        // Gain defaults to 100 when it has never been set.
        return mPrefs.getInt(My.KEYS.PARAM_GAIN, 100);
    }

    public void setAcousticsSwap(boolean value) {
        mEditor.putBoolean(My.KEYS.PARAM_ACOUSTICS_SWAP, value);
        commit();
    }

    public boolean getAcousticsSwap() {
        return mPrefs.getBoolean(My.KEYS.PARAM_ACOUSTICS_SWAP, false);
    }

    public void setVolumeLeft(float value) {
        mEditor.putFloat(My.KEYS.PARAM_ACOUSTICS_BALANCE_LEFT, value);
        commit();
    }

    public float getVolumeLeft() {
        // Both balance sides default to 1f, so an unset balance leaves the two sides equal.
        return mPrefs.getFloat(My.KEYS.PARAM_ACOUSTICS_BALANCE_LEFT, 1f);
    }

    public void setVolumeRight(float value) {
        mEditor.putFloat(My.KEYS.PARAM_ACOUSTICS_BALANCE_RIGHT, value);
        commit();
    }

    public float getVolumeRight() {
        return mPrefs.getFloat(My.KEYS.PARAM_ACOUSTICS_BALANCE_RIGHT, 1f);
    }

    public void setAudioBitRate(int value) {
        mEditor.putInt(My.KEYS.PARAM_AUDIO_BITRATE, value);
        commit();
    }

    public int getAudioBitRate() {
        // Defaults are 192000 for bit rate and 44100 for sample rate.
        return mPrefs.getInt(My.KEYS.PARAM_AUDIO_BITRATE, 192000);
    }

    public void setSampleRate(int value) {
        mEditor.putInt(My.KEYS.PARAM_SAMPLE_RATE, value);
        commit();
    }

    public int getSampleRate() {
        return mPrefs.getInt(My.KEYS.PARAM_SAMPLE_RATE, 44100);
    }

    public void setChannelIn(int value) {
        mEditor.putInt(My.KEYS.PARAM_CHANNEL_IN, value);
        commit();
    }

    public int getChannelIn() {
        // The default input is the VOICE_COMMUNICATION audio source, and the default output is the
        // STREAM_MUSIC stream below.
        return mPrefs.getInt(My.KEYS.PARAM_CHANNEL_IN, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    public void setChannelOut(int value) {
        mEditor.putInt(My.KEYS.PARAM_CHANNEL_OUT, value);
        commit();
    }

    public int getChannelOut() {
        return mPrefs.getInt(My.KEYS.PARAM_CHANNEL_OUT, AudioManager.STREAM_MUSIC);
    }

    public void setChannelConfig(int value) {
        mEditor.putInt(My.KEYS.PARAM_CHANNEL_CONFIG, value);
        commit();
    }

    public int getChannelConfig() {
        // The default of 1 maps to stereo in getChannelInConfig and getChannelOutConfig.
        return mPrefs.getInt(My.KEYS.PARAM_CHANNEL_CONFIG, 1);
    }

    public void setTunerValue(int value) {
        mEditor.putInt(My.KEYS.PARAM_TUNER_VALUE, value);
        commit();
    }

    public int getTunerValue() {
        return mPrefs.getInt(My.KEYS.PARAM_TUNER_VALUE, 0);
    }

    public void setFragAuto(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_FRAG_AUTO, value);
        commit();
    }

    public boolean getFragAuto() {
        return mPrefs.getBoolean(My.KEYS.PARAM_FRAG_AUTO, true);
    }

    public void setSupportedRates(List<Integer> list, int channels) {
        // A value of 1 selects the stereo key, matching the helpers below where config 1 means
        // stereo; any other value selects the mono key.
        if (channels == 1) {
            putIntList(My.KEYS.PARAM_SUPPORTED_RATES_STEREO, list);
        }
        else {
            putIntList(My.KEYS.PARAM_SUPPORTED_RATES_MONO, list);
        }

        commit();
    }

    /**
     * Returns null when no list was ever stored for that key.
     */
    public List<Integer> getSupportedRates(int channels) {
        if (channels == 1) {
            return getIntList(My.KEYS.PARAM_SUPPORTED_RATES_STEREO);
        }
        else {
            return getIntList(My.KEYS.PARAM_SUPPORTED_RATES_MONO);
        }
    }

    public boolean getFocusAudioCall(){
        return mPrefs.getBoolean(My.KEYS.PARAM_FOCUS_AUDIO_CALL, true);
    }

    public void setFocusAudioCall(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_FOCUS_AUDIO_CALL, value);
        commit();
    }

    public boolean getFocusAudioMedia(){
        return mPrefs.getBoolean(My.KEYS.PARAM_FOCUS_AUDIO_MEDIA, false);
    }

    public void setFocusAudioMedia(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_FOCUS_AUDIO_MEDIA, value);
        commit();
    }

    public boolean getFocusAudioHeadset(){
        return mPrefs.getBoolean(My.KEYS.PARAM_FOCUS_AUDIO_HEADSET, true);
    }

    public void setFocusAudioHeadset(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_FOCUS_AUDIO_HEADSET, value);
        commit();
    }

    public boolean getFocusAudioSpeaker(){
        return mPrefs.getBoolean(My.KEYS.PARAM_FOCUS_AUDIO_SPEAKER, false);
    }

    public void setFocusAudioSpeaker(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_FOCUS_AUDIO_SPEAKER, value);
        commit();
    }

    public void setAutoHideControls(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_AUTO_HIDE_CONTROLS, value);
        commit();
    }

    public boolean getAutoHideControls() {
        return mPrefs.getBoolean(My.KEYS.PARAM_AUTO_HIDE_CONTROLS, true);
    }

    public void setToolBoxRecording(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_RECORDING, value);
        commit();
    }

    public boolean getToolBoxRecorder(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_RECORDING, true);
    }

    public void setToolBoxPTTSwitch(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_PTT_SWITCH, value);
        commit();
    }

    public boolean getToolBoxPTTSwitch(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_PTT_SWITCH, true);
    }

    public void setToolBoxMicModes(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_MIC_MODES, value);
        commit();
    }

    public boolean getToolBoxMicModes(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_MIC_MODES, false);
    }

    public void setToolBoxGain(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_GAIN, value);
        commit();
    }

    public boolean getToolBoxGain(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_GAIN, true);
    }

    public void setToolBoxAcoustics(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_ACOUSTICS, value);
        commit();
    }

    public boolean getToolBoxAcoustics(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_ACOUSTICS, true);
    }

    public void setToolBoxEqualizer(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_EQUALIZER, value);
        commit();
    }

    public boolean getToolBoxEqualizer(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_EQUALIZER, false);
    }

    public void setToolBoxRate(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_RATE, value);
        commit();
    }

    public boolean getToolBoxRate(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_RATE, false);
    }

    public void setToolBoxChannelIn(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_CHANNEL_IN, value);
        commit();
    }

    public boolean getToolBoxChannelIn(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_CHANNEL_IN, false);
    }

    public void setToolBoxChannelOut(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_CHANNEL_OUT, value);
        commit();
    }

    public boolean getToolBoxChannelOut(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_CHANNEL_OUT, false);
    }

    public void setToolBoxTuner(boolean value){
        mEditor.putBoolean(My.KEYS.PARAM_TOOLBOX_TUNER, value);
        commit();
    }

    public boolean getToolBoxTuner(){
        return mPrefs.getBoolean(My.KEYS.PARAM_TOOLBOX_TUNER, true);
    }

    private void putIntList(String name, List<Integer> values) {
        // A null or empty list writes nothing, so any previously stored list stays in place.
        if (values == null || values.size() <= 0) {
            return;
        }

        // For example, [44100, 48000] stores a count of 2 and the string "44100,48000,"; the
        // tokenizer skips the empty piece after the trailing comma.
        mEditor.putInt(name + "Count", values.size());
        StringBuilder text = new StringBuilder();
        for (Integer value : values) {
            text.append(value).append(",");
        }
        mEditor.putString(name, text.toString());
        commit();
    }

    private List<Integer> getIntList(String name) {
        int length = mPrefs.getInt(name + "Count", 0);
        // A missing or non-positive count returns null rather than an empty list.
        if (length <= 0) {
            return null;
        }

        String list = mPrefs.getString(name, "");
        StringTokenizer st = new StringTokenizer(list, ",");
        List<Integer> values = new ArrayList<>();
        // Reads at most ten tokens, whatever count is stored. Once the tokens run out, nextToken
        // throws and the catch skips that slot, and a token that does not parse is skipped the
        // same way. So a stored list of two yields two values, and entries past the tenth are
        // dropped.
        for (int i = 0; i < 10; i++) {
            try {
                values.add(Integer.parseInt(st.nextToken()));
            }
            catch (Exception ignored) {
            }
        }
        return values;
    }

    public MySettings(Context context) {
        // Binds the preferences straight away so the object can be used as soon as it is
        // constructed.
        onResume(context);
    }

    public void onResume(Context context) {
        // Rebinds both fields from the given context and replaces the editor with a new one.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPrefs.edit();
    }

    public void commit() {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // getter called right after a setter already sees the new value.
        mEditor.apply();
    }


    /* ------------------------------------------------- *
     *               MONO / STEREO CHANNELS              *
     * ------------------------------------------------- */

    public int getAudioFormat() {
        // Always 16-bit PCM, whatever settings are stored.
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public static int getChannelInConfig(int channelConfig) {
        // Config 1 gives stereo; 0 and any other value give mono, and getChannelOutConfig below
        // maps its argument the same way.
        return channelConfig == 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    public static int getChannelOutConfig(int channelConfig) {
        return channelConfig == 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }

    public int getBufferSize(int channelCount) {
        // Scales linearly with the channel count; for example, 2 channels give 8 and 1 channel
        // gives 4.
        return channelCount * 4;
    }
}
