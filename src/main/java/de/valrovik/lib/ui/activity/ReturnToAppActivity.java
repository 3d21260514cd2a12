package de.valrovik.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the GPS notification: brings the running app to the front, or starts it
 * when its task is gone.
 */
public class ReturnToAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launch);
        }
        finish();
    }
}
