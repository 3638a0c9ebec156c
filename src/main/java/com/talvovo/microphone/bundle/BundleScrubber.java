package com.talvovo.microphone.bundle;

import android.content.Intent;
import android.os.Bundle;

import timber.log.Timber;

public final class BundleScrubber {

    /**
     * Scrub {@link android.os.Bundle}.
     *
     * @param intent        {@link android.content.Intent} to scrub.
     * @param bundleScrubExtras    indicates whether the {@link android.os.Bundle} extras of the
     * intent needs scrubbed.
     *
     * @return true   if the {@link android.os.Bundle} does not contain serializable that is not part
     * of android.
     *
     * @return false  if the intent is null, or the {@link android.os.Bundle} is null or does contain
     * serializable that is not part of android.
     */
    public static boolean scrub(final Intent intent, final boolean bundleScrubExtras) {
        boolean ok = true;

        if (intent == null) {
            Timber.e("intent is null!");
            ok = false;
        } else {
            if (bundleScrubExtras) {
                final Bundle extras = intent.getExtras();
                ok = scrub(extras);
            }
        }

        return ok;
    }

    public static boolean scrub(final Bundle bundle) {
        boolean ok = true;

        // Returns false for a null bundle or one whose contents cannot be read; in the latter case
        // the bundle is also emptied.
        if (bundle == null) {
            Timber.w("bundle is null!");
            ok = false;
        } else {
            try {
                // Any key lookup makes the Bundle unparcel its contents, so a Serializable whose
                // class this app cannot load throws here rather than later in the caller.
                bundle.containsKey(null);
            } catch (Exception exception) {
                Timber.w("bundle contains private serializable!");
                // Clearing leaves an empty, readable bundle for any caller that keeps using it.
                bundle.clear();
                ok = false;
            }
        }

        return ok;
    }
}
