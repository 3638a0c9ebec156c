/*
 * Covers the plugin side of the app: the edit screens a host opens to choose a microphone state,
 * and the fire and query receivers that act on the bundle they return. edit() builds an edit
 * activity from a host action, picks a list row, finishes and hands back the result intent holding
 * the bundle and its blurb. The setting test feeds that bundle to the fire receiver and checks the
 * service start it causes. The condition test sends it to the query receiver with an ordered
 * broadcast, before and after the service is started. A last test drives DialogActivity's alert
 * through each button, through Back, and with no dialog id.
 */
package com.talvovo.microphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovo.microphone.My;
import com.talvovo.microphone.bundle.PluginBundleManager;
import com.talvovo.microphone.receivers.PluginFireReceiver;
import com.talvovo.microphone.receivers.PluginQueryReceiver;
import com.talvovo.microphone.services.MicrophoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * Intent extra keys defined by the host's plugin protocol; the bundle carries the chosen state
     * and the blurb is its readable text.
     */
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the edit activity as the host does, checks a state, leaves and returns the result. */
    private static Intent edit(final Class<? extends PluginAbstractActivity> type, final String action, final int state) {
        // setup() takes the activity through create, start and resume, so its list is filled
        // before the click.
        final PluginAbstractActivity activity = Robolectric.buildActivity(type, new Intent(action)).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        // Without populating, the ListView has no child views and the item click would find
        // nothing to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(state);
        // Back finishes the activity (Robolectric's onBackPressed skips an overridden finish()).
        activity.finish();
        // The result intent is read after finish(), so it holds what the activity set while
        // finishing.
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void settingIsSavedReopenedAndFired() {
        final Intent result = edit(PluginEditSettingActivity.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", 2);
        final Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(PluginBundleManager.isBundleValid(bundle));
        // Row 2 of the fire list gives a blurb equal to entry 2 of mic_states_fire, so rows and
        // blurbs share one order.
        assertEquals(app.getResources().getStringArray(com.talvovo.microphone.R.array.mic_states_fire)[2], result.getStringExtra(EXTRA_BLURB));

        // Reopened with that bundle, the state shows checked; the cancel item leaves without a result.
        final Intent reopen = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(EXTRA_BUNDLE, bundle);
        final PluginEditSettingActivity activity = Robolectric.buildActivity(PluginEditSettingActivity.class, reopen).setup().get();
        // The checked row comes from the bundle alone, since the list is not touched here.
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getCheckedItemPosition());
        // Item 0 of the options menu is the cancel item: the activity finishes with no result
        // intent, so the host keeps its old setting.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        // The host fires the bundle: the service gets that action; an invalid bundle does nothing.
        fire(bundle);
        // getNextStartedService removes the intent it returns, so the null check below sees only
        // starts caused by the second fire.
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MicrophoneService.class.getName(), service.getComponent().getClassName());
        // The default 0 would not match, so a missing extra fails here instead of passing.
        assertEquals(2, service.getIntExtra(My.KEYS.MICROPHONE_ACTION, 0));
        fire(PluginBundleManager.generateBundle(app, 5));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void fire(final Bundle bundle) {
        // An explicit class sends the broadcast to the fire receiver alone; idling the main looper
        // then delivers it before the caller asserts.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, PluginFireReceiver.class).putExtra(EXTRA_BUNDLE, bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conditionIsSavedAndQueried() {
        final Intent result = edit(PluginEditConditionActivity.class, "com.twofortyfouram.locale.intent.action.EDIT_CONDITION", 1);
        final Bundle on = result.getBundleExtra(EXTRA_BUNDLE);
        assertEquals(app.getResources().getStringArray(com.talvovo.microphone.R.array.mic_states_query)[1], result.getStringExtra(EXTRA_BLURB));

        // Queried while the service is off, the "on" condition gives 17.
        assertEquals(17, query(on));
        // A fired "on" setting puts the microphone on air (a headset plugged in).
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK);
        // The fire only records a start intent; the service is then built from that intent so
        // startCommand receives the fired action.
        fire(PluginBundleManager.generateBundle(app, 1));
        final ServiceController<MicrophoneService> service =
                Robolectric.buildService(MicrophoneService.class, shadowOf(app).getNextStartedService()).create();
        // The plug broadcast comes after create and before startCommand, so the running service
        // has seen a headset when the action arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        service.startCommand(0, 1);
        try {
            // On air, the "on" condition now gives 16, while the "off" bundle gives 17, the code
            // the "on" bundle got while off.
            assertEquals(16, query(on));
            assertEquals(17, query(PluginBundleManager.generateBundle(app, 0)));
        } finally {
            // Destroying the service in finally keeps its audio loop from running into later tests
            // even when an assertion fails.
            service.destroy();
        }
    }

    private int query(final Bundle bundle) {
        // A one-element array, because the anonymous receiver can only write to an effectively
        // final local.
        final int[] code = {0};
        // An ordered broadcast lets the query receiver set a result code, and the final receiver
        // reads it after all others ran; the initial code 18 is returned only if the query
        // receiver never sets one.
        app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                        .setClass(app, PluginQueryReceiver.class).putExtra(EXTRA_BUNDLE, bundle), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        code[0] = getResultCode();
                    }
                }, null, 18, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void dialogShowsItsTextAndReturnsTheButtonPressed() {
        // The three arrays line up by index: a button, the result code it must give, and the title
        // set for it in the intent below.
        final int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        final int[] results = {DialogActivity.DIALOG_RESULT_BUTTON_CANCEL, DialogActivity.DIALOG_RESULT_BUTTON_OK, DialogActivity.DIALOG_RESULT_BUTTON_DONE};
        final String[] titles = {"No", "Yes", "Later"};
        for (int i = 0; i < buttons.length; i++) {
            final Intent intent = new Intent(app, DialogActivity.class)
                    .putExtra(DialogActivity.PARAM_DIALOG_ID, DialogActivity.DIALOG_ALERT)
                    .putExtra(DialogActivity.PARAM_DIALOG_MESSAGE, "Stop the microphone?")
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_CANCEL_TITLE, "No")
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_CANCEL_RESPONSE, true)
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_OK_TITLE, "Yes")
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_OK_RESPONSE, true)
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_DONE_TITLE, "Later")
                    .putExtra(DialogActivity.PARAM_DIALOG_BUTTON_DONE_RESPONSE, true);
            // A fresh activity each round, since a pressed button finishes the one before.
            final DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
            // Robolectric's showDialog calls the one-argument onCreateDialog only; Android's own runs here.
            reflector(ActivityReflector.class, activity).showDialog(DialogActivity.DIALOG_ALERT, intent.getExtras());
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            final TextView message = dialog.findViewById(android.R.id.message);
            // isShown checks the message and the button are actually visible, not just present in
            // the layout.
            assertTrue(message.isShown());
            assertEquals("Stop the microphone?", message.getText().toString());
            final Button button = dialog.getButton(buttons[i]);
            assertTrue(button.isShown());
            assertEquals(titles[i], button.getText().toString());
            // The click is handled through the main looper, so idling is needed before the
            // activity is finishing and its result code is set.
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertEquals(results[i], shadowOf(activity).getResultCode());
        }

        // A cancellable dialog closed with Back ends the activity, as its cancel button does.
        final Intent cancellable = new Intent(app, DialogActivity.class)
                .putExtra(DialogActivity.PARAM_DIALOG_ID, DialogActivity.DIALOG_ALERT)
                .putExtra(DialogActivity.PARAM_DIALOG_CANCELLABLE, true);
        final DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, cancellable).setup().get();
        reflector(ActivityReflector.class, activity).showDialog(DialogActivity.DIALOG_ALERT, cancellable.getExtras());
        // Back on a cancellable dialog cancels it, and the activity must finish with the same
        // result code as the cancel button.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(DialogActivity.DIALOG_RESULT_BUTTON_CANCEL, shadowOf(activity).getResultCode());

        // With only a message and no dialog id the activity finishes during create, so only
        // create() is run.
        final Activity empty = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra(DialogActivity.PARAM_DIALOG_MESSAGE, "x")).create().get();
        assertTrue(empty.isFinishing());
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
