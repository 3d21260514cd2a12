package de.valrovik.lib.app;

import android.content.Context;

import app.http.TransferStatus;
import de.valrovik.lib.BitmapCache;
import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.SettingsStore;
import de.valrovik.lib.audio.AudioPlayer;
import de.valrovik.lib.audio.Chime;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.nmea.NmeaLocationTracker;
import de.valrovik.lib.notification.NotificationChannels;
import de.valrovik.lib.permission.Permission;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.stamp.PoiStateSource;
import de.valrovik.lib.track.TrackDescriptionLoader;
import de.valrovik.lib.track.TrackManager;

import java.io.File;
import java.util.List;

/**
 * Abstracts access to common app-wide resources
 */
public interface AppComponents {
	Context getContext();

	MapFileManager getMapFileManager();

	PositionManager getPositionManager();

	List<File> getMapFiles();

	NmeaLocationTracker getGpsManager();

	BitmapCache getBitmapCache();

	TransferStatus getTransferStatus();

	UpdateUrlBuilder getUpdateUrls();

	TrackDescriptionLoader getTrackDescriptionLoader();

	AudioPlayer getAudioPlayer();

	PlotRenderer getPlotRenderer();

	Permission getStoragePermission();

	Chime getChime();

	PoiStateSource getPoiStateSource();

	NotificationChannels getNotificationChannels();

	SettingsStore getSettingsStore();

	TrackManager getTrackManager();

	ChangeNotifier getNotifier();

	SearchManager getSearchManager();

	void shutdown();

	void addListener(ReadyListener listener);

	void removeListener(ReadyListener listener);

	DownloadItem getAppInfo();

	PoiInfoController getPoiInfoController();

	Permission getBackgroundPermission();

	Permission getLocationPermission();

	void clearBitmapCache();

	AnalyticsHelper getAnalyticsHelper();

	interface ReadyListener {
		void onReady();
	}
}
