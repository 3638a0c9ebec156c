/*
 * Holds string constants built on the package name (a store link, intent actions and extras, and
 * setting keys) plus a builder for the main screen's QuickAction popups. The popup code comes in
 * init/update pairs. Init builds a popup once, either as action items taken from parallel id,
 * title and icon arrays, or as a vertical content view of check boxes, seek bars, a number picker
 * and buttons. Update later revisits that same popup to swap in skin drawables or push new values,
 * finding views by the ids that init set, so each pair must stay in step. Seek bars are wrapped so
 * their listeners see values in the caller's range rather than counted from zero.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.bundle.EqualizerBand;
import com.talvovo.microphone.bundle.EqualizerBands;
import com.talvovo.views.QuickAction;

import java.util.List;

import net.simonvt.widget.NumberPicker;

/**
 * The app's constants: its package, default addresses, and the keys of its intents and settings.
 */
public class My {

    public static class PACKAGE {
        public static final String NAME = "com.talvovo.microphone";
    }

    public static class Default {
        /**
         * Built from PACKAGE.NAME, so the link always points at this app's own store listing and
         * follows any change to that name.
         */
        public static final String URL_PLAY_STORE_MICROPHONE = "market://details?id=" + PACKAGE.NAME;
    }

    public static class KEYS {
        // Intents
        public static final String ACTION_MICROPHONE_UPDATE = PACKAGE.NAME + ".ACTION_MICROPHONE_UPDATE";
        public static final String PARAM_UPDATE_STATUS = PACKAGE.NAME + ".PARAM_UPDATE_STATUS";
        public static final String ACTION_SOURCE = PACKAGE.NAME + ".ACTION_SOURCE";
        public static final String MICROPHONE_ACTION = PACKAGE.NAME + ".MICROPHONE_ACTION";
        /**
         * Unlike the other intent keys, this one ends in an underscore and so reads as a prefix
         * rather than a whole key.
         */
        public static final String ACTION_PARAM = PACKAGE.NAME + ".PARAM_";
        public static final String PLUGIN_SOURCE = PACKAGE.NAME + ".PLUGIN";

        // Settings kept by the app
        public static final String PARAM_SAW_CREDITS = "sawCredits";
        /**
         * Setting keys carry no package prefix; changing one of these strings leaves any value
         * already stored under the old name behind.
         */
        public static final String PARAM_SAW_RATE_IT = "sawRateIt";
        public static final String PARAM_SAW_RESOURCES = "sawResources";
        public static final String PARAM_VOLUME = "volume";
        public static final String PARAM_EQUALIZER_TITLE = "equalizerTitle";
        public static final String PARAM_EQUALIZER_BAND = "equalizerBand";
        public static final String PARAM_EQUALIZER_LEVEL = "equalizerLevel";
        public static final String PARAM_RECORDER_MODE = "recorderMode";
        public static final String PARAM_MIC_MODE = "micMode";
        public static final String PARAM_GAIN = "gain";
        public static final String PARAM_ACOUSTICS_SWAP = "acousticsSwap";
        public static final String PARAM_ACOUSTICS_BALANCE_LEFT = "acousticsBalanceLeft";
        public static final String PARAM_ACOUSTICS_BALANCE_RIGHT = "acousticsBalanceRight";
        public static final String PARAM_AUDIO_BITRATE = "audioBitRate";
        public static final String PARAM_SAMPLE_RATE = "sampleRate";
        public static final String PARAM_CHANNEL_IN = "channelIn";
        public static final String PARAM_CHANNEL_OUT = "channelOut";
        public static final String PARAM_CHANNEL_CONFIG = "channelConfig";
        public static final String PARAM_TUNER_VALUE = "tunerValue";
        public static final String PARAM_FRAG_AUTO = "fragAuto";
        public static final String PARAM_SUPPORTED_RATES_MONO = "supportedRatesMono";
        public static final String PARAM_SUPPORTED_RATES_STEREO = "supportedRatesStereo";

        // Settings edited on the settings screen (res/xml/settings_mic.xml)
        public static final String PARAM_EQUALIZER_UNIT = "prefEqualizerUnit";
        /**
         * These strings must match the keys used in the settings XML; renaming only one side
         * detaches the setting from its entry on the settings screen.
         */
        public static final String PARAM_FOCUS_AUDIO_CALL = "prefFocusAudioCall";
        public static final String PARAM_FOCUS_AUDIO_MEDIA = "prefFocusAudioMedia";
        public static final String PARAM_FOCUS_AUDIO_HEADSET = "prefFocusAudioHeadset";
        public static final String PARAM_FOCUS_AUDIO_SPEAKER = "prefFocusAudioSpeaker";
        public static final String PARAM_AUTO_HIDE_CONTROLS = "prefAutoHideControls";
        public static final String PARAM_TOOLBOX_RECORDING = "prefToolBoxRecording";
        public static final String PARAM_TOOLBOX_PTT_SWITCH = "prefToolBoxPTTSwitch";
        public static final String PARAM_TOOLBOX_MIC_MODES = "prefToolBoxMicModes";
        public static final String PARAM_TOOLBOX_GAIN = "prefToolBoxGain";
        public static final String PARAM_TOOLBOX_ACOUSTICS = "prefToolBoxAcoustics";
        public static final String PARAM_TOOLBOX_EQUALIZER = "prefToolBoxEqualizer";
        public static final String PARAM_TOOLBOX_RATE = "prefToolBoxRate";
        public static final String PARAM_TOOLBOX_CHANNEL_IN = "prefToolBoxChannelIn";
        public static final String PARAM_TOOLBOX_CHANNEL_OUT = "prefToolBoxChannelOut";
        public static final String PARAM_TOOLBOX_TUNER = "prefToolBoxTuner";
    }

    /**
     * Builds the main screen's popups; each update refreshes one that exists (skin colours,
     * values). Item popups tell their listener the picked action id; content popups report
     * through the listeners given.
     */
    public static class QAction {
        /**
         * Each ids array pairs by position with its titles array and with the icons from the
         * matching icons method. initItems indexes all three by the ids' length, so a shorter
         * titles or icons array throws, and entries out of order put the wrong title or icon on an
         * id.
         */
        private static final int[] CHANNEL_IN_IDS = {R.id.line_in_mic, R.id.line_in_camcorder, R.id.line_in_voice, R.id.line_in_default};
        private static final int[] CHANNEL_IN_TITLES = {R.string.line_in_mic, R.string.line_in_camcorder, R.string.line_in_voice, R.string.line_in_default};
        private static final int[] CHANNEL_OUT_IDS = {R.id.line_out_alarm, R.id.line_out_music, R.id.line_out_ring, R.id.line_out_system};
        private static final int[] CHANNEL_OUT_TITLES = {R.string.line_out_alarm, R.string.line_out_music, R.string.line_out_ring, R.string.line_out_system};
        private static final int[] MIC_MODES_IDS = {R.id.mic_modes_mic, R.id.mic_modes_ptt};
        private static final int[] MIC_MODES_TITLES = {R.string.mic_modes_mic, R.string.mic_modes_ptt};
        // Balance bars count tenths: 10 is a level of 1.0.
        private static final int ACOUSTICS_MAX = 10;

        public static QuickAction initChannelIn(Context context, MySkins skins) {
            return initItems(context, CHANNEL_IN_IDS, CHANNEL_IN_TITLES, channelInIcons(context, skins));
        }

        /**
         * Icons are rebuilt from the current skin and set by position, relying on the items still
         * standing in the order init added them.
         */
        public static void updateChannelIn(Context context, QuickAction qa, MySkins skins) {
            updateIcons(qa, channelInIcons(context, skins));
        }

        /**
         * The order must follow CHANNEL_IN_IDS (mic, camcorder, voice, default), since both init
         * and update place these icons by index.
         */
        private static Drawable[] channelInIcons(Context context, MySkins skins) {
            return new Drawable[] {skins.getMic(context), skins.getCam(context), skins.getVoiceIn(context), skins.getDefault(context)};
        }

        public static QuickAction initChannelOut(Context context, MySkins skins) {
            return initItems(context, CHANNEL_OUT_IDS, CHANNEL_OUT_TITLES, channelOutIcons(context, skins));
        }

        public static void updateChannelOut(Context context, QuickAction qa, MySkins skins) {
            updateIcons(qa, channelOutIcons(context, skins));
        }

        /**
         * The order must follow CHANNEL_OUT_IDS (alarm, music, ring, system) for the same
         * index-based placement.
         */
        private static Drawable[] channelOutIcons(Context context, MySkins skins) {
            return new Drawable[] {skins.getAlarm(context), skins.getMusic(context), skins.getRing(context), skins.getSystem(context)};
        }

        public static QuickAction initMicModes(Context context, MySkins skins) {
            return initItems(context, MIC_MODES_IDS, MIC_MODES_TITLES, micModesIcons(context, skins));
        }

        public static void updateMicModes(Context context, QuickAction qa, MySkins skins) {
            updateIcons(qa, micModesIcons(context, skins));
        }

        /**
         * The mic icon is shared with the first channel-in item; the second icon belongs to
         * push-to-talk.
         */
        private static Drawable[] micModesIcons(Context context, MySkins skins) {
            return new Drawable[] {skins.getMic(context), skins.getPTT(context)};
        }

        /**
         * One item a rate; its action id is the rate itself.
         */
        public static QuickAction initRate(Context context, List<Integer> rates, MySkins skins) {
            final QuickAction qa = new QuickAction(context);
            // An empty list gives a popup with no items, and duplicate rates add items with the
            // same action id.
            for (int rate : rates) {
                // Integer division truncates the label: 44100 shows "44KHz", 22050 shows "22KHz"
                // and 8000 shows "8KHz". Two rates in the same thousand, such as 11025 and 11000,
                // get the same label but keep distinct ids.
                qa.addActionItem(rate, (rate / 1000) + "KHz", skins.getRate(context));
            }
            return qa;
        }

        public static void updateRate(Context context, QuickAction qa, MySkins skins) {
            // The loop runs to the popup's own item count because the number of rates varies,
            // unlike the fixed arrays of the other item popups.
            for (int pos = 0; pos < qa.getActionItemCount(); pos++) {
                qa.setActionItemIcon(pos, skins.getRate(context));
            }
        }

        public static QuickAction initGain(Context context, int gainMax, int gain,
                                           SeekBar.OnSeekBarChangeListener listener, MySkins skins) {
            final LinearLayout content = content(context);
            // The bar needs no id because updateGain reaches it by walking the view tree. With a
            // minimum of 0 the offset is zero, so the bar's progress equals the gain.
            addSeekBar(content, skins, context.getString(R.string.title_gain), View.NO_ID, 0, gainMax, gain, listener);
            return popup(context, content);
        }

        public static void updateGain(Context context, QuickAction qa, MySkins skins) {
            updateSeekBars(context, qa.getContentView(), skins);
        }

        public static QuickAction initAcoustics(Context context, boolean stereo, View.OnClickListener balanceListener,
                                                boolean swapped, View.OnClickListener swapListener,
                                                float left, float right,
                                                SeekBar.OnSeekBarChangeListener leftListener,
                                                SeekBar.OnSeekBarChangeListener rightListener, MySkins skins) {
            final LinearLayout content = content(context);
            // The on/off box gets no id and is never read or set again by the update methods; only
            // the swap box and the two bars can be found later.
            addCheckBox(content, View.NO_ID, R.string.acoustics_on, stereo, balanceListener);
            addCheckBox(content, R.id.popup_acoustics_swap, R.string.popup_swap, swapped, swapListener);
            // Levels are floats scaled to tenths and rounded: 0.75 becomes round(7.5) = 8. A level
            // above 1.0, such as 1.5, gives 15, which the SeekBar clamps to its maximum of 10.
            addSeekBar(content, skins, context.getString(R.string.popup_left), R.id.popup_acoustics_left,
                0, ACOUSTICS_MAX, Math.round(left * 10f), leftListener);
            addSeekBar(content, skins, context.getString(R.string.popup_right), R.id.popup_acoustics_right,
                0, ACOUSTICS_MAX, Math.round(right * 10f), rightListener);
            return popup(context, content);
        }

        public static void updateAcoustics(Context context, QuickAction qa, float left, float right, MySkins skins) {
            // Only skins and bar positions are refreshed here; the swap box keeps its state, which
            // only updateSeekAcoustics sets.
            updateSeekBars(context, qa.getContentView(), skins);
            setAcousticsLevels(qa, left, right);
        }

        /**
         * setChecked does not perform a click, so the swap box's OnClickListener is not called
         * when its state is pushed from code.
         */
        public static void updateSeekAcoustics(Context context, QuickAction qa, boolean swapped, float left, float right) {
            ((CheckBox) qa.getContentView().findViewById(R.id.popup_acoustics_swap)).setChecked(swapped);
            setAcousticsLevels(qa, left, right);
        }

        /**
         * setProgress from code still calls the wrapped listener's onProgressChanged with fromUser
         * false, so a listener that writes values back should check that flag to avoid echoing.
         */
        private static void setAcousticsLevels(QuickAction qa, float left, float right) {
            ((SeekBar) qa.getContentView().findViewById(R.id.popup_acoustics_left)).setProgress(Math.round(left * 10f));
            ((SeekBar) qa.getContentView().findViewById(R.id.popup_acoustics_right)).setProgress(Math.round(right * 10f));
        }

        /**
         * A bar a band, its view id the band index + 1 and its progress the level; a button a
         * preset, its tag the preset index as text; a reset button last.
         */
        public static QuickAction initEqualizer(Context context, EqualizerBands bands,
                                                 SeekBar.OnSeekBarChangeListener listener,
                                                 String[] presets, View.OnClickListener presetListener,
                                                 View.OnClickListener resetListener, MySkins skins) {
            // The range label comes first and gets an id so updateEqualizer can rewrite its text
            // without rebuilding the popup.
            final LinearLayout content = content(context);
            final TextView range = new TextView(context);
            range.setId(R.id.popup_equalizer_range);
            range.setText(rangeText(bands));
            content.addView(range);
            for (EqualizerBand band : bands.bands) {
                // View ids should be positive, so band 0 gets id 1, and updateEqualizerLevels
                // looks bars up with the same +1. With min -1500 and level 300, the bar holds
                // 1800, and its listener receives 300 back.
                addSeekBar(content, skins, band.toString(), band.band + 1, bands.min, bands.max, band.level, listener);
            }
            // A LinearLayout without an orientation lays out horizontally, which puts the preset
            // buttons side by side.
            final LinearLayout buttons = new LinearLayout(context);
            for (int preset = 0; preset < presets.length; preset++) {
                addButton(buttons, presets[preset], String.valueOf(preset), presetListener);
            }
            // Added after the loop, the off button always sits last; its tag is null, unlike the
            // presets' index tags.
            addButton(buttons, context.getString(R.string.off), null, resetListener);
            // The scroll view keeps a long preset list reachable instead of squeezing the buttons
            // into the popup's width.
            final HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.addView(buttons);
            content.addView(scroll);
            return popup(context, content);
        }

        public static void updateEqualizer(Context context, QuickAction qa, EqualizerBands bands,
                                           SeekBar.OnSeekBarChangeListener listener, String[] presets, MySkins skins) {
            ((TextView) qa.getContentView().findViewById(R.id.popup_equalizer_range)).setText(rangeText(bands));
            // Bar count and range stay as init set them; only the range label, the skins and the
            // positions are refreshed here.
            updateSeekBars(context, qa.getContentView(), skins);
            updateEqualizerLevels(context, qa, bands);
        }

        public static void updateEqualizerLevels(Context context, QuickAction qa, EqualizerBands bands) {
            // Each band must already have a bar from initEqualizer; a band index without one finds
            // no view, and the call on it throws.
            for (EqualizerBand band : bands.bands) {
                ((SeekBar) qa.getContentView().findViewById(band.band + 1)).setProgress(band.level - bands.min);
            }
        }

        private static String rangeText(EqualizerBands bands) {
            // With min -1500, max 1500 and unit "db", the text is "-15 db .. 15 db"; with any
            // other unit the raw numbers are shown, as "-1500 .. 1500" followed by that unit.
            return level(bands.min, bands.unit) + " .. " + level(bands.max, bands.unit);
        }

        /**
         * Only the exact string "db" converts, so "dB" would show millibels. Integer division
         * truncates toward zero, so -1250 shows as -12.
         */
        private static String level(int millibels, String unit) {
            // Equalizer levels are millibels: 100 mB make 1 dB.
            return ("db".equals(unit) ? millibels / 100 : millibels) + " " + unit;
        }

        /**
         * The tuner: "auto" and the fragment size, up to the size the service starts with.
         */
        public static QuickAction initFrag(MicActivity activity, int tunerValue, boolean fragAuto,
                                           View.OnClickListener autoListener,
                                           NumberPicker.OnValueChangeListener pickerListener) {
            final LinearLayout content = content(activity);
            addCheckBox(content, View.NO_ID, R.string.tuner_on, fragAuto, autoListener);
            final NumberPicker picker = new NumberPicker(activity);
            picker.setId(R.id.popup_tuner_value);
            picker.setMinValue(0);
            // The maximum is the larger of the service's initial fragment size and the saved
            // value, so the saved value is never above it: an initial size of 4 and a saved value
            // of 6 give a maximum of 6.
            picker.setMaxValue(Math.max(activity.getFragmentInitialSize(), tunerValue));
            picker.setValue(tunerValue);
            picker.setOnValueChangedListener(pickerListener);
            content.addView(picker);
            return popup(activity, content);
        }

        /**
         * Only the maximum is recomputed, never dropping below the picker's current value; the
         * auto box and the value itself are left unchanged.
         */
        public static void updateFrag(MicActivity activity, QuickAction qa) {
            final NumberPicker picker = qa.getContentView().findViewById(R.id.popup_tuner_value);
            picker.setMaxValue(Math.max(activity.getFragmentInitialSize(), picker.getValue()));
        }

        /**
         * Items are added in array order, and that order is the position updateIcons later uses.
         */
        private static QuickAction initItems(Context context, int[] ids, int[] titles, Drawable[] icons) {
            final QuickAction qa = new QuickAction(context);
            for (int pos = 0; pos < ids.length; pos++) {
                qa.addActionItem(ids[pos], context.getString(titles[pos]), icons[pos]);
            }
            return qa;
        }

        private static void updateIcons(QuickAction qa, Drawable[] icons) {
            for (int pos = 0; pos < icons.length; pos++) {
                qa.setActionItemIcon(pos, icons[pos]);
            }
        }

        private static LinearLayout content(Context context) {
            final LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            final int padding = dp(context, 8);
            content.setPadding(padding, padding, padding, padding);
            return content;
        }

        /**
         * Content popups carry no action items, so they report only through the listeners attached
         * to their views.
         */
        private static QuickAction popup(Context context, View content) {
            final QuickAction qa = new QuickAction(context);
            qa.setContentView(content);
            return qa;
        }

        private static void addCheckBox(LinearLayout parent, int id, int title, boolean checked,
                                        View.OnClickListener listener) {
            final CheckBox box = new CheckBox(parent.getContext());
            box.setId(id);
            box.setText(title);
            box.setChecked(checked);
            box.setOnClickListener(listener);
            parent.addView(box);
        }

        private static void addButton(LinearLayout parent, String title, String tag, View.OnClickListener listener) {
            final Button button = new Button(parent.getContext());
            button.setText(title);
            button.setTag(tag);
            button.setOnClickListener(listener);
            parent.addView(button);
        }

        /**
         * A labelled bar from min to max. SeekBar starts at 0, so the bar holds value - min and
         * tells its listener the value itself.
         */
        private static void addSeekBar(LinearLayout parent, MySkins skins, String label, int id,
                                       final int min, int max, int value,
                                       final SeekBar.OnSeekBarChangeListener listener) {
            final Context context = parent.getContext();
            final LinearLayout row = new LinearLayout(context);
            // The label's minimum width of 64dp lines up bars across rows whose labels are shorter
            // than that.
            row.setGravity(Gravity.CENTER_VERTICAL);
            final TextView text = new TextView(context);
            text.setMinWidth(dp(context, 64));
            text.setText(label);
            row.addView(text);
            final SeekBar bar = new SeekBar(context);
            bar.setId(id);
            // The same skin drawable is applied again by updateSeekBars whenever the skin changes.
            bar.setProgressDrawable(context.getDrawable(skins.getSeekHorizontal()));
            // The bar runs from 0 to max - min: an equalizer range of -1500..1500 gives a bar
            // maximum of 3000, and a value of 0 sits at progress 1500.
            bar.setMax(max - min);
            bar.setProgress(value - min);
            // The wrapper adds min back before passing progress on and forwards touch start and
            // stop unchanged. It calls the listener without a null check, so a listener must be
            // given.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    listener.onProgressChanged(seekBar, progress + min, fromUser);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    listener.onStartTrackingTouch(seekBar);
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    listener.onStopTrackingTouch(seekBar);
                }
            });
            // The bar has a fixed width of 200dp, while the row's height follows its content.
            row.addView(bar, new LinearLayout.LayoutParams(dp(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(row);
        }

        /**
         * The walk is depth-first, so it reaches bars inside rows and bars without ids, such as
         * the gain bar. Each bar gets its own drawable object, which a progress drawable needs,
         * since its level follows that bar's progress.
         */
        private static void updateSeekBars(Context context, View view, MySkins skins) {
            if (view instanceof SeekBar) {
                ((SeekBar) view).setProgressDrawable(context.getDrawable(skins.getSeekHorizontal()));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    updateSeekBars(context, ((ViewGroup) view).getChildAt(i), skins);
                }
            }
        }

        /**
         * The cast truncates: 8dp at density 1.75 gives 14px, and at density 1.33 gives 10.64,
         * which truncates to 10px.
         */
        private static int dp(Context context, int value) {
            return (int) (value * context.getResources().getDisplayMetrics().density);
        }
    }
}
