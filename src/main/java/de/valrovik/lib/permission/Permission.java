/*
 * Represents a runtime permission. requestPermission asks for it through an Activity,
 * onRequestPermissionsResult passes the system's answer back in, and registered Callbacks learn
 * through onResult whether it was granted. isGranted checks the current state without prompting
 * the user.
 */
package de.valrovik.lib.permission;

import android.app.Activity;
import android.content.Context;

public interface Permission {

    interface Callback {
        void onResult(Permission requester, boolean success);
    }

    void requestPermission(Activity activity);

    boolean isGranted(Context context);

    void removeCallback(Callback callback);

    void onRequestPermissionsResult(int requestCode,
                                                           String[] permissions,
                                                           int[] grantResults);

    void addCallback(Callback callback);

    void showLocationSettings(Activity activity);
}
