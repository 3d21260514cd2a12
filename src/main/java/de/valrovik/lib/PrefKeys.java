package de.valrovik.lib;

import android.content.res.Resources;

import app.nav.BoolResIds;
import app.nav.StringResources;

/**
 * Keys and default values of the preferences, read from the resources given to {@link #init(Resources)}.
 */
public class PrefKeys {
	private static final String TRACK_COLOR_KEY = "trackColor";
	private static final String TRACK_WIDTH_KEY = "trackWidth";

	private static Resources resources;

	public static void init(Resources resources) {
		PrefKeys.resources = resources;
	}

	/** The absolute path of the selected dataset. */
	public static String getMapFileKey() {
		return resources.getString(StringResources.keyDataset);
	}

	/** The dataset path parked while the dataset is replaced. */
	public static String parkedMapFileKey() {
		return resources.getString(StringResources.keyDatasetUpdating);
	}

	public static String getVolumeKey() {
		return resources.getString(StringResources.keyNotificationVolume);
	}

	public static String powerSaveKey() {
		return resources.getString(StringResources.keyPowerSave);
	}

	public static boolean powerSaveDefault() {
		return resources.getBoolean(BoolResIds.defPowerSave);
	}

	/** The level (0 off, 1 on, 2 mixed) of all POIs. */
	public static String getDefaultLevelKey() {
		return resources.getString(StringResources.keyPoiAll);
	}

	public static String categoryKey(String category) {
		return resources.getString(StringResources.keyPoiCat) + category;
	}

	public static String typeKey(String type) {
		return resources.getString(StringResources.keyPoiType) + type;
	}

	public static String defaultsAppliedKey() {
		return resources.getString(StringResources.keyPoiPrepared);
	}

	public static String profileSettingKey() {
		return resources.getString(StringResources.keyShowProfile);
	}

	public static boolean profileSettingDefault() {
		return resources.getBoolean(BoolResIds.defShowProfile);
	}

	public static String showRangeKey() {
		return resources.getString(StringResources.keyShowProfileRange);
	}

	public static boolean showRangeDefault() {
		return resources.getBoolean(BoolResIds.defShowProfileRange);
	}

	/** The plotter's first display option: MapView turns the compass with the heading when it is set. */
	public static String headUpKey() {
		return resources.getString(StringResources.keyHeadUp);
	}

	public static boolean headUpDefault() {
		return resources.getBoolean(BoolResIds.defHeadUp);
	}

	public static String allDetailsKey() {
		return resources.getString(StringResources.keyAllDetails);
	}

	public static boolean allDetailsDefault() {
		return resources.getBoolean(BoolResIds.defAllDetails);
	}

	/** The former on/off switch of all POIs, which MapSettings carries over into the POI levels. */
	public static String showPointsKey() {
		return resources.getString(StringResources.keyShowPOIs);
	}

	public static boolean showPointsDefault() {
		return resources.getBoolean(BoolResIds.defShowPOIs);
	}

	public static String autoZoomKey() {
		return resources.getString(StringResources.keyAutoZoom);
	}

	public static boolean autoZoomDefault() {
		return resources.getBoolean(BoolResIds.defAutoZoom);
	}

	public static String getWlanPrefKey() {
		return resources.getString(StringResources.keyNetworkType);
	}

	public static String getWlanPrefDefault() {
		return resources.getString(StringResources.defNetworkType);
	}

	public static String getRoamingPrefKey() {
		return resources.getString(StringResources.keyNetworkRoaming);
	}

	public static boolean getRoamingPrefDefault() {
		return resources.getBoolean(BoolResIds.defRoaming);
	}

	public static String getUpdateIntervalKey() {
		return resources.getString(StringResources.keyUpdateTimes);
	}

	public static String getUpdateIntervalDefault() {
		return resources.getString(StringResources.defUpdCheck);
	}

	public static String getUpdateNotifyKey() {
		return resources.getString(StringResources.keyUpdateNow);
	}

	public static String getTrackColorKey() {
		return TRACK_COLOR_KEY;
	}

	public static String getTrackWidthKey() {
		return TRACK_WIDTH_KEY;
	}

	public static String backgroundLocationKey() {
		return resources.getString(StringResources.keyInformedBackgroundLocation);
	}

	public static String radiusKey() {
		return resources.getString(StringResources.keySearchLastRadius);
	}

	public static String getFindCategoryKey() {
		return resources.getString(StringResources.keySearchLastCat);
	}

	public static String getFindCityKey() {
		return resources.getString(StringResources.keySearchLastCity);
	}

	public static String getFindNameKey() {
		return resources.getString(StringResources.keySearchLastName);
	}

	public static String getFindTrackCourseKey() {
		return resources.getString(StringResources.keySearchLastCourse);
	}
}
