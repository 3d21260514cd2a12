package de.valrovik.lib.app;

public interface AppLifecycle {
	void markInitialized();

	void initialize();

	boolean isInitialized();

	void reset();

	InstallManager getInstallManager();
}
