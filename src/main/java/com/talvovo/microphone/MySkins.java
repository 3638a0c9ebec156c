/*
 * Stores the chosen skin, app-wide and per home-screen widget, in a private SharedPreferences
 * file, and turns it into tinted icons and microphone backgrounds. Setters only stage values on
 * one editor opened in the constructor, and nothing is saved until commit() calls apply(). Each
 * drawable getter loads a gray resource, looks up the current skin's color pair and tints the
 * drawable with a color state list built from that pair and a fixed gray. getMicIconForSkin maps
 * the same skin ids to prebuilt microphone background drawables instead of tinting.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.talvovo.utils.ColorUtils;

import java.util.Locale;

public class MySkins {

    /**
     * Skin ids 0 to 17 are what setSkinId stores and what getColorsForSkin and getMicIconForSkin
     * switch on; MIC_BLACK is the default when no id has been saved.
     */
    public static final int MIC_BLACK = 0;

    public static final int MIC_CHESS = 1;

    public static final int MIC_COCO = 2;

    public static final int MIC_COLOR = 3;

    public static final int MIC_DALMATIAN = 4;

    public static final int MIC_DENIM = 5;

    public static final int MIC_FANTA = 6;

    public static final int MIC_FIRE = 7;

    public static final int MIC_GRAY = 8;

    public static final int MIC_GREEN = 9;

    public static final int MIC_HUES = 10;

    public static final int MIC_JEAN = 11;

    public static final int MIC_LAVENDER = 12;

    public static final int MIC_PINK = 13;

    public static final int MIC_RED = 14;

    public static final int MIC_SKY = 15;

    public static final int MIC_TEAL = 16;

    public static final int MIC_YELLOW = 17;

    /**
     * Prefix shared by every preference key written here; the keys live in the file opened by
     * onResume.
     */
    private static final String PARAM = My.PACKAGE.NAME + ".SKIN_";

    private static final String WIDGET_ID = PARAM + "WIDGET_ID";

    private static final String ID = PARAM + "ID";

    private static final String PARAM_SEEK_VERTICAL = PARAM + "SEEK_VERTICAL";

    private static final String PARAM_SEEK_HORIZONTAL = PARAM + "SEEK_HORIZONTAL";

    /**
     * One editor reused by all setters; its pending puts reach the preferences only through
     * commit().
     */
    private SharedPreferences.Editor mEditor;

    private SharedPreferences mPrefs;

    /**
     * Dim gray passed as the third color of every tint list, whatever the skin.
     */
    private final int disabledColor = Color.rgb(105, 105, 105);


    /**
     * Opens the preferences and editor at once, so every other method can assume both are set.
     */
    public MySkins(Context context) {
        onResume(context);
    }

    /**
     * Stages the skin for one widget under its own key, separate from the app-wide id written by
     * setSkinId(int).
     */
    public void setSkinId(int widgetId, int skinId) {
        mEditor.putInt(getSkinKeyForWidget(widgetId), skinId);
    }

    /**
     * A widget with no saved skin falls back to MIC_BLACK, which getMicIconForSkin maps to
     * bg_mic_black.
     */
    public int getMicIconForWidget(int widgetId) {
        int skin = mPrefs.getInt(getSkinKeyForWidget(widgetId), MIC_BLACK);
        return getMicIconForSkin(skin);
    }

    /**
     * Locale.ENGLISH keeps the id in ASCII digits whatever the device locale, so a widget always
     * maps to the same key; widget 7 gives the prefix followed by WIDGET_ID_7.
     */
    private static String getSkinKeyForWidget(int widgetId) {
        return String.format(Locale.ENGLISH, "%s_%d", WIDGET_ID, widgetId);
    }

    public void setSkinId(int skinId) {
        mEditor.putInt(ID, skinId);
    }

    /**
     * App-wide skin read by every drawable getter; values staged on the editor are not seen here
     * until commit() runs.
     */
    public int getSkinId() {
        return mPrefs.getInt(ID, MIC_BLACK);
    }

    /**
     * Seek values are only written; getSeekVertical and getSeekHorizontal return fixed drawable
     * ids without reading them.
     */
    public void setSeekVertical(int value) {
        mEditor.putInt(PARAM_SEEK_VERTICAL, value);
    }

    public void setSeekHorizontal(int value) {
        mEditor.putInt(PARAM_SEEK_HORIZONTAL, value);
    }

    /**
     * The recorder and the push-to-talk switch use the check variant, whose fourth color is the
     * pair's second color rather than its first.
     */
    public Drawable getRecorder(Context context) {
        return getDynamicCheckDrawable(context, R.drawable.tape_drive);
    }

    public Drawable getPTTSwitch(Context context) {
        return getDynamicCheckDrawable(context, R.drawable.walkie_talkie_radio_gray, true);
    }

    public Drawable getGain(Context context) {
        return getDynamicDrawable(context, R.drawable.volume_gray);
    }

    public Drawable getAcoustics(Context context) {
        return getDynamicDrawable(context, R.drawable.bg_acoustics_gray);
    }

    public Drawable getEqualizer(Context context) {
        return getDynamicDrawable(context, R.drawable.equalizer_gray);
    }

    public Drawable getRate(Context context) {
        return getDynamicDrawable(context, R.drawable.wave_gray);
    }

    public Drawable getFrag(Context context) {
        return getDynamicDrawable(context, R.drawable.bg_tuner_gray);
    }

    /**
     * Default and system icons load the same phone_gray resource, so both are tinted identically.
     */
    public Drawable getDefault(Context context) {
        return getDynamicDrawable(context, R.drawable.phone_gray);
    }

    public Drawable getCam(Context context) {
        return getDynamicDrawable(context, R.drawable.video_gray);
    }

    public Drawable getVoiceIn(Context context) {
        return getDynamicDrawable(context, R.drawable.mic_wire_gray);
    }

    /**
     * Fetched with copying on, as the push-to-talk switch is (it shares getPTT's resource).
     * mutate() gives it its own state, so its tint does not spread to other drawables loaded from
     * the same resource.
     */
    public Drawable getMic(Context context) {
        return getDynamicDrawable(context, R.drawable.mic_wire_stand_gray, true);
    }

    public Drawable getPTT(Context context) {
        return getDynamicDrawable(context, R.drawable.walkie_talkie_radio_gray);
    }

    public Drawable getCall(Context context) {
        return getDynamicDrawable(context, R.drawable.phone_wire_gray);
    }

    public Drawable getSystem(Context context) {
        return getDynamicDrawable(context, R.drawable.phone_gray);
    }

    public Drawable getAlarm(Context context) {
        return getDynamicDrawable(context, R.drawable.time_gray);
    }

    public Drawable getMusic(Context context) {
        return getDynamicDrawable(context, R.drawable.audio_gray);
    }

    public Drawable getNotification(Context context) {
        return getDynamicDrawable(context, R.drawable.mobile_msg_gray);
    }

    public Drawable getRing(Context context) {
        return getDynamicDrawable(context, R.drawable.mobile_speaker_gray);
    }

    public Drawable getVoiceOut(Context context) {
        return getDynamicDrawable(context, R.drawable.phone_speaker_gray);
    }

    /**
     * Only COCO, GREEN, HUES and JEAN have their own pairs; every other case, MIC_BLACK and any
     * unknown id break out to the light gray and white pair. For MIC_JEAN, first is rgb(59, 92,
     * 131) and second rgb(85, 121, 161).
     */
    private Pair<Integer, Integer> getColorsForSkin(int skin) {
        switch (skin) {
            case MIC_CHESS:
                break;
            case MIC_COCO:
                return new Pair<>(Color.rgb(137, 83, 60), Color.rgb(145, 102, 84));
            case MIC_COLOR:
                break;
            case MIC_DALMATIAN:
                break;
            case MIC_DENIM:
                break;
            case MIC_FANTA:
                break;
            case MIC_FIRE:
                break;
            case MIC_GRAY:
                break;
            case MIC_GREEN:
                return new Pair<>(Color.rgb(17, 145, 54), Color.rgb(13, 81, 32));
            case MIC_HUES:
                return new Pair<>(Color.rgb(81, 173, 199), Color.rgb(120, 45, 118));
            case MIC_JEAN:
                return new Pair<>(Color.rgb(59, 92, 131), Color.rgb(85, 121, 161));
            case MIC_LAVENDER:
                break;
            case MIC_PINK:
                break;
            case MIC_RED:
                break;
            case MIC_SKY:
                break;
            case MIC_TEAL:
                break;
            case MIC_YELLOW:
                break;
            default:
                break;
        }
        return new Pair<>(Color.LTGRAY, Color.WHITE);
    }

    private Drawable getDynamicDrawable(Context context, int resId) {
        return getDynamicDrawable(context, resId, false);
    }

    /**
     * Plain variant: the skin's first color fills slots one and four, its second fills slot two
     * and the fixed gray slot three, handed in that order to ColorUtils.getColorStateList.
     */
    private Drawable getDynamicDrawable(Context context, int resId, boolean copyDrawable) {
        Pair<Integer, Integer> pair = getColorsForSkin(getSkinId());
        return getDynamicDrawable(context, resId, pair.first, pair.second, disabledColor, pair.first, copyDrawable);
    }

    private Drawable getDynamicCheckDrawable(Context context, int resId) {
        return getDynamicCheckDrawable(context, resId, false);
    }

    /**
     * Differs from the plain variant only in slot four, which takes the pair's second color; for
     * MIC_GREEN that is rgb(13, 81, 32) instead of rgb(17, 145, 54).
     */
    private Drawable getDynamicCheckDrawable(Context context, int resId, boolean copyDrawable) {
        Pair<Integer, Integer> pair = getColorsForSkin(getSkinId());
        return getDynamicDrawable(context, resId, pair.first, pair.second, disabledColor, pair.second, copyDrawable);
    }

    private static Drawable getDynamicDrawable(Context context, int resId, int color1, int color2, int color3, int color4) {
        return getDynamicDrawable(context, resId, color1, color2, color3, color4, false);
    }

    /**
     * Loads the resource with the context's theme, mutates it only when copyDrawable is set, then
     * sets the four-color tint list and returns that same instance.
     */
    private static Drawable getDynamicDrawable(Context context, int resId, int color1, int color2, int color3, int color4, boolean copyDrawable) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
        // Copying is opt-in; getMic and getPTTSwitch are the only callers that request it.
        if (drawable != null && copyDrawable)
            drawable = drawable.mutate();
        DrawableCompat.setTintList(drawable, ColorUtils.getColorStateList(color1, color2, color3, color4));
        return drawable;
    }

    /**
     * Opens the private THEME preferences file and a single editor over it; called only from the
     * constructor.
     */
    private void onResume(Context context) {
        mPrefs = context.getSharedPreferences(My.PACKAGE.NAME + ".THEME", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getters see the new values right after this call.
     */
    public void commit() {
        mEditor.apply();
    }

    /**
     * Unknown ids and MIC_BLACK both fall through to bg_mic_black, so an out-of-range stored id
     * still yields an icon.
     */
    public int getMicIconForSkin(int skin) {
        switch (skin) {
            case MIC_CHESS:
                return R.drawable.bg_mic_chess;
            case MIC_COCO:
                return R.drawable.bg_mic_coco;
            case MIC_COLOR:
                return R.drawable.bg_mic_color;
            case MIC_DALMATIAN:
                return R.drawable.bg_mic_dalmatian;
            case MIC_DENIM:
                return R.drawable.bg_mic_denim;
            case MIC_FANTA:
                return R.drawable.bg_mic_fanta;
            case MIC_FIRE:
                return R.drawable.bg_mic_fire;
            case MIC_GRAY:
                return R.drawable.bg_mic_gray;
            case MIC_GREEN:
                return R.drawable.bg_mic_green;
            case MIC_HUES:
                return R.drawable.bg_mic_hues;
            case MIC_JEAN:
                return R.drawable.bg_mic_jean;
            case MIC_LAVENDER:
                return R.drawable.bg_mic_lavender;
            case MIC_PINK:
                return R.drawable.bg_mic_pink;
            case MIC_RED:
                return R.drawable.bg_mic_red;
            case MIC_SKY:
                return R.drawable.bg_mic_sky;
            case MIC_TEAL:
                return R.drawable.bg_mic_teal;
            case MIC_YELLOW:
                return R.drawable.bg_mic_yellow;
        }
        return R.drawable.bg_mic_black;
    }

    /**
     * Returns the same drawable id for every skin.
     */
    public int getSeekHorizontal() {
        return R.drawable.progress_bar_horizontal_background_gray;
    }

    public int getSeekVertical() {
        return R.drawable.progress_bar_vertical_background_gray;
    }
}
