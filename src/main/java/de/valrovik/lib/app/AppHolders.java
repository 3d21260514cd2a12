package de.valrovik.lib.app;

public class AppHolders {

	private static ActivityLifecycleListener serviceHolder;
	private static AppComponent mapHolder;
	private static AppComponents appHolder;
	private static AppLifecycle lifecycleHolder;

	public static ActivityLifecycleListener getServiceHolder() {
		return serviceHolder;
	}

	public static AppComponent getMapHolder() {
		return mapHolder;
	}

	public static AppComponents getAppHolder() {
		return appHolder;
	}

	public static AppLifecycle getLifecycleHolder() {
		return lifecycleHolder;
	}

	public static void setServiceHolder(final ActivityLifecycleListener serviceHolder) {
		AppHolders.serviceHolder = serviceHolder;
	}

	public static void setMapHolder(final AppComponent mapHolder) {
		AppHolders.mapHolder = mapHolder;
	}

	public static void setAppHolder(final AppComponents appHolder) {
		AppHolders.appHolder = appHolder;
	}

	public static void setLifecycleHolder(final AppLifecycle lifecycleHolder) {
		AppHolders.lifecycleHolder = lifecycleHolder;
	}
}
