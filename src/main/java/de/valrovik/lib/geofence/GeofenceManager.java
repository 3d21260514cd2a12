package de.valrovik.lib.geofence;

import android.location.Location;

import app.map.callback.MapListener;
import app.update.model.Revision;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.update.loader.Downloader;
import app.update.loader.PlaceLoader;
import app.update.loader.Updater;
import app.update.loader.impl.ThreadedDownloader;
import app.update.loader.impl.ThreadedPlaceLoader;
import app.update.loader.impl.ThreadedUpdater;
import app.geofence.GeofenceStatusClassifier;
import app.geofence.GeofenceStore;
import app.geofence.TrackGeofenceStore;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.nmea.NmeaLocationTracker;
import de.valrovik.lib.track.TrackSource;
import de.valrovik.lib.track.TrackStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeofenceManager implements GeofenceUpdates, GeofenceTrigger, GeofenceTrigger.ActivationListener, NmeaLocationTracker.FixListener {

	private final List<GeofenceUpdateListener> listeners = new CopyOnWriteArrayList<>();
	private final List<ActivationListener> activationListeners = new CopyOnWriteArrayList<>();
	private final PlaceLoader entryTracker;
	private final Coord lastPosition = new Coord(0.0, 0.0);
	private final NmeaLocationTracker locationSource;
	private final Downloader geofenceChecker;
	private final Updater insideChecker;
	private boolean active = false;
	private List<Revision> enteringFences = null;
	private List<Revision> leavingFences = null;
	private List<Revision> insideFences = null;

	private GeofenceManager(
			final GeofenceRepository geofences,
			final AppComponents mapApp,
			final MapListener tileSource,
			final TaskExecutor executor,
			final MainThreadPoster poster) {
		this(geofences, mapApp.getGpsManager(), tileSource, executor, poster);
		mapApp.addListener(new GeofenceStarter(geofenceChecker, insideChecker, this));
	}

	private GeofenceManager(
			final GeofenceRepository geofences,
			final AppComponents mapApp,
			final MapListener tileSource,
			final TaskExecutor executor,
			final MainThreadPoster poster,
			final TrackSource tracks) {
		this(geofences, mapApp.getGpsManager(), tileSource, executor, poster);
		tracks.addListener(new TrackGeofenceListener(geofenceChecker, insideChecker, this));
	}

	private GeofenceManager(
			final GeofenceRepository geofences,
			final NmeaLocationTracker locationSource,
			final MapListener tileSource,
			final TaskExecutor executor,
			final MainThreadPoster poster) {
		this.locationSource = locationSource;
		entryTracker = new ThreadedPlaceLoader(executor, poster, new GeofenceStatusClassifier(geofences));
		geofenceChecker = new ThreadedDownloader(executor, poster, tileSource);
		insideChecker = new ThreadedUpdater(executor, poster, tileSource);
	}

	public static GeofenceManager create(
			final GeofenceRepository geofences,
			final AppComponents mapApp,
			final TaskExecutor executor,
			final MainThreadPoster poster) {
		return new GeofenceManager(
				geofences,
				mapApp,
				new GeofenceStore(geofences),
				executor,
				poster);
	}

	public static GeofenceManager createWithTracks(
			final GeofenceRepository geofences,
			final AppComponents mapApp,
			final TaskExecutor executor,
			final MainThreadPoster poster,
			final TrackSource trackSource, TrackStatus status) {
		return new GeofenceManager(
				geofences,
				mapApp,
				new TrackGeofenceStore(geofences, status),
				executor,
				poster,
				trackSource);
	}

	private void updateLocation(final Coord position) {
		entryTracker.load(position, (checkedPosition, entering, leaving, inside) -> {
			enteringFences = entering;
			leavingFences = leaving;
			insideFences = inside;

			for (final GeofenceUpdateListener listener : listeners) {
				listener.onGeofencesChanged(entering, leaving, inside);
			}
		});
	}

	@Override
	public void removeListener(final GeofenceUpdateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addListener(final GeofenceUpdateListener listener) {
		listeners.add(listener);

		if (active && enteringFences != null) {
			listener.onGeofencesChanged(enteringFences, leavingFences, insideFences);
		}
	}

	@Override
	public void onFix(final Location location) {
		if (active) {
			lastPosition.set(location.getLatitude(), location.getLongitude());
			updateLocation(lastPosition);
		}
	}

	@Override
	public void setActive(final boolean active) {
		if (active != this.active) {
			this.active = active;
			for (final ActivationListener listener : activationListeners) {
				listener.setActive(this.active);
			}

			if (this.active) {
				locationSource.addListener(this);
			} else {
				locationSource.removeListener(this);
				enteringFences = null;
				leavingFences = null;
				insideFences = null;
			}
		}
	}

	@Override
	public void addActivationListener(final ActivationListener activationListener) {
		activationListeners.add(activationListener);
		activationListener.setActive(active);
	}
}
