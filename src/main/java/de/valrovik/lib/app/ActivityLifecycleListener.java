/*
 * Callback pair telling a listener that an activity has started or stopped.
 */
package de.valrovik.lib.app;

import android.app.Activity;

public interface ActivityLifecycleListener {

	void activityStopped(Activity activity);

	void activityStarted(Activity activity);
}
