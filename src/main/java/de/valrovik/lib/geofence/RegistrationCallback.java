package de.valrovik.lib.geofence;

import app.update.loader.Downloader;

class RegistrationCallback implements Downloader.DownloadListener {
	final GeofenceStarter owner;

	RegistrationCallback(final GeofenceStarter owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress(final int total, final int points) {
		// activate geofence tracking
		owner.activationListener.setActive(true);
	}

	@Override
	public void onFinished(final int id) {

	}
}
