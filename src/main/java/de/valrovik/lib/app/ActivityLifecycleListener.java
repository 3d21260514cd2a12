package de.valrovik.lib.app;

import android.app.Activity;

public interface ActivityLifecycleListener {

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);
}
