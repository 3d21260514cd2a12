package de.valrovik.lib.geofence;

import app.update.loader.Downloader;
import app.update.loader.Updater;

import de.valrovik.lib.track.TrackSource.TrackSourceListener;

class TrackGeofenceListener implements TrackSourceListener {
	private final GeofenceTrigger.ActivationListener activationListener;
	private final Downloader registry;
	private final Updater trigger;

	public TrackGeofenceListener(
			final Downloader registry,
			final Updater trigger,
			final GeofenceTrigger.ActivationListener activationListener) {
		this.registry = registry;
		this.trigger = trigger;
		this.activationListener = activationListener;
	}

	@Override
	public void onTrackCleared() {
	}

	@Override
	public void onTrackSelected(final long trackId) {
	}

	@Override
	public void onTrackUnloaded(final long trackId) {
		// make sure geofences are disabled, now that the current track is unloaded
		trigger.update(0, result -> activationListener.setActive(false));
	}

	@Override
	public void onTrackLoaded(final long trackId) {
		// define new track geofences
		registry.download(0, new Downloader.DownloadListener() {
			@Override
			public void onProgress(final int total, final int points) {
				// activate geofence tracking
				activationListener.setActive(true);
			}

			@Override
			public void onFinished(final int id) {
				// deactivate geofence tracking
				activationListener.setActive(false);
			}
		});
	}
}
