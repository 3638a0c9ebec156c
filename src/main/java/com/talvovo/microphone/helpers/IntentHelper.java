/*
 * Sends an ACTION_VIEW intent for a Uri and reports with a boolean whether any activity took it,
 * logging a warning when none did. launchWeb runs through launchUri unchanged, so store and web
 * addresses share one path.
 */
package com.talvovo.microphone.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

/**
 * Opens addresses in whatever activity views them (store, browser).
 */
public final class IntentHelper {

    private IntentHelper() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @return true when an activity took the address.
     */
    public static boolean launchUri(final Context context, final Uri uri) {
        try {
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "no activity for %s", uri);
            return false;
        }
    }

    public static boolean launchWeb(final Context context, final Uri uri) {
        return launchUri(context, uri);
    }
}
