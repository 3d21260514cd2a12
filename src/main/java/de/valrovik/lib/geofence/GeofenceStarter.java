package de.valrovik.lib.geofence;

import app.update.loader.Downloader;
import app.update.loader.Updater;

import de.valrovik.lib.app.AppComponents;

class GeofenceStarter implements AppComponents.ReadyListener {
	private final Downloader registry;
	private final Updater trigger;
	final GeofenceTrigger.ActivationListener activationListener;

	public GeofenceStarter(
			final Downloader registry,
			final Updater trigger,
			final GeofenceTrigger.ActivationListener activationListener) {
		this.registry = registry;
		this.trigger = trigger;
		this.activationListener = activationListener;
	}

	@Override
	public void onReady() {
		trigger.update(0, result -> {
			// make sure geofences are disabled
			activationListener.setActive(false);

			// define new geofences
			registry.download(1, new RegistrationCallback(GeofenceStarter.this));
		});
	}
}
