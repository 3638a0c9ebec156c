package com.talvovo.microphone.bundle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvovo.microphone.My;

import timber.log.Timber;

public final class PluginBundleManager {
    /**
     * Contains the state of the plugin.
     */
    public static final String BUNDLE_EXTRA_STATE = My.KEYS.PLUGIN_SOURCE + ".extra.STATE";
    /**
     * The number of keys that the bundle is expected to have.
     */
    private static final int BUNDLE_EXTRAS_KEY_COUNT = 1;

    private PluginBundleManager() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @param bundle bundle to inspect.
     *
     * @return true if the bundle is not null, contains only the state key and the state is
     * within range 0..2.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        boolean valid = true;
        if (bundle == null) {
            Timber.w("bundle is null");
            valid = false;
        } else if (!bundle.containsKey(BUNDLE_EXTRA_STATE)) {
            Timber.w("bundle deoes not contain BUNDLE_EXTRA_STATE");
            valid = false;
        } else if (BUNDLE_EXTRAS_KEY_COUNT != bundle.keySet().size()) {
            Timber.w("bundle key count mismatch");
            valid = false;
        } else {
            // getInt returns 0 when the stored value is not an int, and 0 passes the range check
            // below.
            final int actionId = bundle.getInt(BUNDLE_EXTRA_STATE);
            // Accepted states are 0, 1 and 2 inclusive.
            if (actionId < 0 || actionId > 2) {
                Timber.w("bundle actionId out of range...");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * @param intent a Locale FIRE_SETTING or QUERY_CONDITION intent.
     *
     * @return its scrubbed bundle when isBundleValid accepts it, else null.
     */
    public static Bundle getValidBundle(final Intent intent) {
        if (!BundleScrubber.scrub(intent, true)) {
            return null;
        }

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);
        return isBundleValid(bundle) ? bundle : null;
    }

    /**
     * @param context    Application context.
     * @param actionId state to store in the bundle.
     *
     * @return the bundle.
     */
    public static Bundle generateBundle(final Context context, final int actionId) {
        final Bundle result = new Bundle();
        // actionId is stored unchecked; a value outside 0..2 yields a bundle that isBundleValid
        // rejects.
        result.putInt(BUNDLE_EXTRA_STATE, actionId);
        return result;
    }
}
