package de.valrovik.lib.app;

import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.BuildVersionHolder;

/**
 * Provides access to the url paths used for updates; paths are based on build version
 */
public class UpdateUrlBuilder {
	private final BuildVersionHolder versionProvider;
	private final String product;
	private final boolean release;

	/**
	 * @param product product name of this app
	 */
	public UpdateUrlBuilder(final String product) {
		this.product = product;
		versionProvider = new BuildVersionHolder();
		release = versionProvider.getBuildVersion().isRelease();
	}

	public String getApkUrl(final String type) {
		return getFileUrl(type, "apk.xml");
	}

	public String getDatasetUrl(final String type) {
		return getFileUrl(type, "dataset.xml");
	}

	public String getProduct() {
		return product;
	}

	/**
	 * @param v value to be reduced to the last seven digits
	 * @return {@code v} reduced to the last seven digits
	 */
	public int trimToSevenDigits(final int v) {
		return v % 10_000_000;
	}

	/** @return the https URL, or the base set in the system property {@code update.base} */
	public String getBaseUrl(final String type) {
		return System.getProperty("update.base", "https://mapupdates.example/update/")
				+ (release ? "" : "test/") + type;
	}

	/** @return {@link #getBaseUrl(String)} + {@code "/" + basename} */
	public String getFileUrl(final String type, final String basename) {
		return getBaseUrl(type) + '/' + basename;
	}

	/** @return {@code version + "/" + classifier} */
	public String getVersionPath() {
		final BuildVersion bv = versionProvider.getBuildVersion();
		return versionProvider.getVersion() + (release ? "/" + bv.getReleaseTag() : "/dev-" + bv.getDevTag());
	}
}
