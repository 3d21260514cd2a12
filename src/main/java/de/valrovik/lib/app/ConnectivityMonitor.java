package de.valrovik.lib.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.http.TransferStatus;
import app.nav.StringResources;
import de.valrovik.lib.PrefKeys;

/**
 * Wraps the various system facilities in a single API for monitoring connectivity
 */
public class ConnectivityMonitor extends BroadcastReceiver
		implements TransferStatus, SharedPreferences.OnSharedPreferenceChangeListener {

	private enum NetworkType {
		UNKNOWN, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, WIFI
	}

	private final ConnectivityManager connectivityManager;
	private final SharedPreferences preferences;
	private final String wlanPrefValue;
	private final boolean hasInternetPermission;
	private boolean roamingAllowed;
	private boolean wlanOnly;
	private boolean connected;

	/**
	 * public constructor
	 *
	 * @param preferences {@link SharedPreferences} for loading roaming and wlan settings
	 * @param context     {@link Context}
	 */
	public ConnectivityMonitor(final SharedPreferences preferences, final Context context) {
		this.preferences = preferences;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wlanPrefValue = context.getString(StringResources.prefNetworkTypeWLAN);
		hasInternetPermission = checkInternetPermission(context);

		this.preferences.registerOnSharedPreferenceChangeListener(this);

		loadRoamingPref();
		loadWlanPref();

		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, filter);
	}

	/**
	 * @param info {@link NetworkInfo} to be checked
	 * @return {@code true} iff {@code info} is suitable for use,
	 * considering user preference with regards to roaming
	 * (if the connection is roaming, roaming must be allowed)
	 */
	private boolean allowsRoaming(final NetworkInfo info) {
		return roamingAllowed || !info.isRoaming();
	}

	/**
	 * @param info {@link NetworkInfo} to be classified
	 * @return the {@link NetworkType} of {@code info}
	 */
	private NetworkType getNetworkType(final NetworkInfo info) {
		if (info.getType() == ConnectivityManager.TYPE_WIFI
				|| info.getType() == ConnectivityManager.TYPE_BLUETOOTH
				|| info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return NetworkType.WIFI;
		}

		if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
			return NetworkType.MOBILE_4G;
		}

		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GSM:
					return NetworkType.MOBILE_2G;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return NetworkType.MOBILE_3G;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_IWLAN:
					return NetworkType.MOBILE_4G;
				case TelephonyManager.NETWORK_TYPE_NR:
					return NetworkType.MOBILE_5G;
			}
		}

		return NetworkType.UNKNOWN;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean isPermissionGranted(final PackageInfo packageInfo, final int index) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| (packageInfo.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
	}

	private boolean checkInternetPermission(final Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			final String[] permissions = packageInfo.requestedPermissions;
			if (permissions != null) {
				for (int i = 0; i < permissions.length; i++) {
					if (Manifest.permission.INTERNET.equals(permissions[i]) && isPermissionGranted(packageInfo, i)) {
						return true;
					}
				}
			}
		} catch (final Throwable ignored) {
		}

		return false;
	}

	/**
	 * @param info {@link NetworkInfo} to be checked
	 * @return {@code true} iff {@code info} is suitable for use,
	 * considering user preference with regards to wlan-only
	 * (if wlan-only is selected, then the connection must be wifi)
	 */
	private boolean passesWlanFilter(final NetworkInfo info) {
		return !wlanOnly || getNetworkType(info) == NetworkType.WIFI;
	}

	/** Update network status based on the current settings, called by various settings events */
	private void updateConnected() {
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		connected = info != null && info.isConnected()
				&& allowsRoaming(info) && passesWlanFilter(info);
	}

	/** Loads the WLAN-only setting from {@link #preferences} */
	private void loadWlanPref() {
		wlanOnly = preferences.getString(PrefKeys.getWlanPrefKey(), PrefKeys.getWlanPrefDefault())
				.equals(wlanPrefValue);
		updateConnected();
	}

	/** Loads the roaming-allowed setting from {@link #preferences} */
	private void loadRoamingPref() {
		roamingAllowed = preferences.getBoolean(PrefKeys.getRoamingPrefKey(), PrefKeys.getRoamingPrefDefault());
		updateConnected();
	}

	@Override
	public boolean isOnWifi() {
		if (hasInternetPermission) {
			final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			return info != null && info.isConnected() && getNetworkType(info) == NetworkType.WIFI;
		}

		return false;
	}

	@Override
	public boolean isRoamingAllowed() {
		return roamingAllowed;
	}

	@Override
	public boolean isWifiAllowed() {
		return true;
	}

	@Override
	public boolean isOnline() {
		return hasInternetPermission && connected;
	}

	@Override
	public boolean isMobileAllowed() {
		return !wlanOnly;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		updateConnected();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (PrefKeys.getRoamingPrefKey().equals(key)) {
			loadRoamingPref();
		} else if (PrefKeys.getWlanPrefKey().equals(key)) {
			loadWlanPref();
		}
	}
}
