package com.talvovo.microphone.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions that the microphone service uses.
 */
public class PermissionHelper {

    private static final int REQUEST_PERMISSIONS = 0x4D1C;

    private final Activity mActivity;

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * The microphone and the phone state (the service's call listener) are needed to start; the
     * notifications (on-air notice) are asked for too.
     *
     * @param silent true checks only, without asking for what is missing
     * @return true when the microphone may start
     */
    public boolean assertPermissions(boolean silent) {
        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);

        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (!silent && !missing.isEmpty())
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return !missing.contains(Manifest.permission.RECORD_AUDIO) && !missing.contains(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * @return true when the result answers this helper's request
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return requestCode == REQUEST_PERMISSIONS;
    }
}
