/*
 * A Permission that always counts as granted: isGranted returns true, and requesting, callback
 * handling, result handling and the settings call all do nothing. It can therefore be used
 * wherever a Permission is expected without ever prompting the user.
 */
package de.valrovik.lib.permission;

import android.app.Activity;
import android.content.Context;

public class GrantedPermission implements Permission{
    @Override
    public void requestPermission(Activity activity) {

    }

    @Override
    public void removeCallback(Callback callback) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void addCallback(Callback callback) {

    }

    @Override
    public boolean isGranted(Context context) {
        return true;
    }

    @Override
    public void showLocationSettings(Activity activity) {

    }
}
