/*
 * Answers the host's condition query by comparing the saved state with MicrophoneService.onAir().
 * The answer goes back as the result code of the ordered broadcast.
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
 * Locale QUERY_CONDITION: satisfied when the state saved by PluginEditConditionActivity (0 off,
 * 1 on) is the microphone's.
 */
public final class PluginQueryReceiver extends BroadcastReceiver {

    /**
     * The host reads these values through setResultCode as the answer.
     */
    private static final int RESULT_CONDITION_SATISFIED = 16;
    private static final int RESULT_CONDITION_UNSATISFIED = 17;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle bundle = PluginBundleManager.getValidBundle(intent);
        // With an invalid bundle no result code is set, so the broadcast keeps whatever code it
        // already carried.
        if (bundle != null) {
            final int state = bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_STATE);
            // Saved 1 while on air gives 1 == 1, satisfied; saved 0 while on air gives 0 == 1,
            // unsatisfied. A saved value other than 0 or 1 never matches.
            final boolean satisfied = state == (MicrophoneService.onAir() ? 1 : 0);
            Timber.v("Query: %d, satisfied: %b", state, satisfied);
            setResultCode(satisfied ? RESULT_CONDITION_SATISFIED : RESULT_CONDITION_UNSATISFIED);
        }
    }
}
