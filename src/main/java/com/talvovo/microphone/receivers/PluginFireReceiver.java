/*
 * Handles the plugin host's fire broadcast. It reads the saved state from the validated bundle and
 * passes it straight to MicrophoneService.start. The receiver keeps no state of its own.
 */
package com.talvovo.microphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvovo.microphone.bundle.PluginBundleManager;
import com.talvovo.microphone.services.MicrophoneService;

import timber.log.Timber;

/**
 * Locale FIRE_SETTING: applies the state saved by PluginEditSettingActivity (0 stop, 1 start,
 * 2 toggle).
 */
public final class PluginFireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle bundle = PluginBundleManager.getValidBundle(intent);
        // An intent whose bundle fails validation is dropped, and nothing is started.
        if (bundle != null) {
            final int state = bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_STATE);
            Timber.v("Fire: %d", state);
            MicrophoneService.start(context, state);
        }
    }
}
