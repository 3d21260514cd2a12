package de.valrovik.lib.app;

public class AppHolders {

	private static ActivityLifecycleListener activityListener;
	private static AppComponent injector;
	private static AppComponents appHolder;
	private static AppLifecycle lifecycleHolder;

	public static ActivityLifecycleListener getActivityListener() {
		return activityListener;
	}

	public static AppComponent getInjector() {
		return injector;
	}

	public static AppComponents getAppHolder() {
		return appHolder;
	}

	public static AppLifecycle getLifecycleHolder() {
		return lifecycleHolder;
	}

	public static void setActivityListener(final ActivityLifecycleListener activityListener) {
		AppHolders.activityListener = activityListener;
	}

	public static void setInjector(final AppComponent injector) {
		AppHolders.injector = injector;
	}

	public static void setAppHolder(final AppComponents appHolder) {
		AppHolders.appHolder = appHolder;
	}

	public static void setLifecycleHolder(final AppLifecycle lifecycleHolder) {
		AppHolders.lifecycleHolder = lifecycleHolder;
	}
}
