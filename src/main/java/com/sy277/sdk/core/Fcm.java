/*
 * Lifecycle hooks: a login notice plus activity resume, pause and stop.
 */
package com.sy277.sdk.core;

import android.app.Activity;

public interface Fcm {
    void onLogin();

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);
}
