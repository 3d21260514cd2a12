package de.valrovik.lib.app;

public interface AppLifecycle {
	void start();

	void stop();

	boolean isRunning();

	void reset();

	InstallManager getInstallManager();
}
