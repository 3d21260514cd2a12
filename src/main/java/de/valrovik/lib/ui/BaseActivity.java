/*
 * Reports each activity's start and stop to the activity listener from AppHolders and gives
 * subclasses the application's component container.
 */
package de.valrovik.lib.ui;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onStart() {
        super.onStart();
        AppHolders.getActivityListener().activityStarted(this);
    }

    @Override
    protected void onStop() {
        // Stop is reported before the superclass stop runs, while start is reported after the
        // superclass start.
        AppHolders.getActivityListener().activityStopped(this);
        super.onStop();
    }

    public AppComponents getAppComponent() {
        return AppHolders.getAppHolder();
    }
}
