/*
 * Robolectric tests that drive MicActivity's menu, SkinActivity, SettingsActivity,
 * DynamicListActivity and the home-screen widget. They check what each one hands on: started
 * intents, stored settings, drawables and result codes. setUp grants permissions and registers a
 * created MicrophoneService's binder, so activities that bind that service get it in every test.
 * Tests replay pause and resume wherever the main screen must pick up settings changed elsewhere.
 * Shared helpers pop started activities, click a preference by key and read the resource a widget
 * image came from.
 */
package com.talvovo.microphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvovo.microphone.My;
import com.talvovo.microphone.MySettings;
import com.talvovo.microphone.MySkins;
import com.talvovo.microphone.R;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.widgets.MicrophoneWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so permission checks for these succeed in every
        // activity built afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The service is created but never started. onBind(null) supplies the binder that a
        // bindService call for this component receives.
        final MicrophoneService service = Robolectric.buildService(MicrophoneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.onBind(null));
    }

    private static String nextActivity(final Activity activity) {
        // Each call pops the next started intent, so calls return launches in order. With nothing
        // started it throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuOpensItsScreensAndCreditsRowOpensItsLink() {
        final MicActivity mic = Robolectric.buildActivity(MicActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(mic);

        // Each click is checked at once, before the next one, because started intents are popped
        // in order.
        shadow.clickMenuItem(R.id.menu_skins);
        assertEquals(SkinActivity.class.getName(), nextActivity(mic));
        shadow.clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity(mic));

        // The rate item must open the store link and also turn off the rate reminder kept in
        // MySettings.
        shadow.clickMenuItem(R.id.menu_rate_me);
        final Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(My.Default.URL_PLAY_STORE_MICROPHONE), store.getData());
        assertFalse(new MySettings(app).getRateItShow());

        shadow.clickMenuItem(R.id.menu_credits);
        final Intent credits = shadow.getNextStartedActivity();
        assertFalse(new MySettings(app).getCreditsShow());

        // Replays the exact intent the credits item built. populateItems makes the list create its
        // rows, so the click at position 0 hits the first credit, whose link must be the first
        // entry of credit_urls.
        final DynamicListActivity list = Robolectric.buildActivity(DynamicListActivity.class, credits).setup().get();
        shadowOf(list.getListView()).populateItems();
        shadowOf(list.getListView()).performItemClick(0);
        final Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(app.getResources().getStringArray(R.array.credit_urls)[0]), web.getData());
    }

    @Test
    public void afterTheCreditsTheRateItemIsPromotedWithoutAMenuRebuildAtEachReturn() {
        new MySettings(app).setCreditsHide();
        final ActivityController<MicActivity> mic = Robolectric.buildActivity(MicActivity.class).setup();
        // Reads the private mMenu field and compares item identity: if the resume rebuilt the
        // menu, findItem would return a different MenuItem and assertSame would fail.
        final Menu menu = ReflectionHelpers.getField(mic.get(), "mMenu");
        final MenuItem rate = menu.findItem(R.id.menu_rate_me);
        mic.pause().resume();
        // Runs whatever the resume posted to the main looper before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rate, menu.findItem(R.id.menu_rate_me));
    }

    @Test
    public void pickedSkinIsTakenByTheSpeakButton() {
        final ActivityController<MicActivity> mic = Robolectric.buildActivity(MicActivity.class).setup();

        final SkinActivity skins = Robolectric.buildActivity(SkinActivity.class).setup().get();
        final GridView grid = skins.findViewById(android.R.id.list);
        // The grid position is used as the skin id, so the item at position MIC_DENIM must be that
        // skin. Picking must both finish SkinActivity and store the id.
        grid.performItemClick(null, MySkins.MIC_DENIM, 0);
        assertTrue(skins.isFinishing());
        assertEquals(MySkins.MIC_DENIM, new MySkins(app).getSkinId());

        // MicActivity was set up before the pick, so only the resume can make the speak button
        // take the stored skin. getCreatedFromResId gives the drawable resource it was loaded
        // from.
        mic.pause().resume();
        final ImageView speak = mic.get().findViewById(R.id.button_speak);
        assertEquals(R.drawable.bg_mic_denim, shadowOf(speak.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsReachTheMainScreen() {
        final ActivityController<MicActivity> mic = Robolectric.buildActivity(MicActivity.class).setup();
        // With default settings the gain button starts visible.
        assertEquals(View.VISIBLE, mic.get().findViewById(R.id.button_gain).getVisibility());

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One click on each toolbox key must leave its button GONE on the main screen after the
        // resume.
        clickPreference(settings, My.KEYS.PARAM_TOOLBOX_GAIN);
        clickPreference(settings, My.KEYS.PARAM_TOOLBOX_TUNER);
        mic.pause().resume();
        assertEquals(View.GONE, mic.get().findViewById(R.id.button_gain).getVisibility());
        assertEquals(View.GONE, mic.get().findViewById(R.id.button_tuner).getVisibility());

        final ListPreference unit = (ListPreference) settings.findPreference(My.KEYS.PARAM_EQUALIZER_UNIT);
        // The unit summary starts as the first entry. Picking position 1 must change both the
        // summary and the stored unit, which becomes "mb".
        assertEquals(unit.getEntries()[0], unit.getSummary());
        clickPreference(settings, My.KEYS.PARAM_EQUALIZER_UNIT);
        // The first idle lets the list dialog show before it is fetched; the second lets the
        // choice be applied.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unit.getEntries()[1], unit.getSummary());
        assertEquals("mb", new MySettings(app).getEqualizerUnit());
    }

    private static void clickPreference(final SettingsActivity settings, final String key) {
        final ListView list = settings.getListView();
        final ListAdapter adapter = list.getAdapter();
        // Searches adapter positions, not visible children, and clicks by that position. A key
        // that is not found throws AssertionError with the key as its message.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void configuredWidgetTogglesTheMicrophoneAndShowsItsSkin() {
        // A configure step started with no extras at all ends cancelled.
        final SkinActivity bare = Robolectric.buildActivity(SkinActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        // With no widget id the configure step must finish at once and report cancelled.
        assertTrue(bare.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).getResultCode());

        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Binds widget id 7 to the provider in the shadow manager, so that getViewFor(7) can later
        // return the views drawn for it.
        widgets.bindAppWidgetId(7, new ComponentName(app, MicrophoneWidgetProvider.class));

        final Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        final SkinActivity skins = Robolectric.buildActivity(SkinActivity.class, configure).setup().get();
        ((GridView) skins.findViewById(android.R.id.list)).performItemClick(null, MySkins.MIC_DENIM, 0);
        // The result must be OK and carry the same id 7 back.
        assertEquals(Activity.RESULT_OK, shadowOf(skins).getResultCode());
        assertEquals(7, shadowOf(skins).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The configure activity draws the widget first: it shows off and a tap toggles.
        final View widget = widgets.getViewFor(7);
        assertNotNull(widget);
        assertEquals(R.drawable.mic_off, imageOf(widget));
        widget.findViewById(R.id.layout_widget).performClick();
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MicrophoneService.class.getName(), service.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing extra fails this check instead of passing.
        assertEquals(2, service.getIntExtra(My.KEYS.MICROPHONE_ACTION, 0));

        // After updateWidgets(app, true), the same widget must show the denim skin picked during
        // configuration.
        MicrophoneWidgetProvider.updateWidgets(app, true);
        assertEquals(R.drawable.bg_mic_denim, imageOf(widgets.getViewFor(7)));
    }

    /** The drawable resource the widget's button image was decoded from. */
    private static int imageOf(final View widget) {
        final ImageView image = widget.findViewById(R.id.img_speak);
        // The widget's image arrives as a BitmapDrawable, so the source resource is read from the
        // bitmap's shadow, not from the drawable's.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }
}
