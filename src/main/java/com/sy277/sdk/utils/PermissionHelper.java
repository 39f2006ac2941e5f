/*
 * Checks single runtime permissions and requests a fixed pair, external storage write and phone
 * state read, under request code 170, which the activity's permission result callback has to match
 * on to recognise the answer.
 */
package com.sy277.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 170;

    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public boolean isPermissionGranted(Context context, String pers) {
        if (context != null) {
            // A null context reports the permission as not granted rather than throwing.
            int checkResult = ContextCompat.checkSelfPermission(context, pers);
            return checkResult == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public void requestPermissions(Activity context) {
        if (context != null) {
            // A null activity means no request is made; the user's answer arrives later at the
            // activity, not here.
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    public void onPermissionResult() {
    }
}
