package de.valrovik.lib;

/**
 * Describes the product the library runs in: its name and variant, its sponsor,
 * the provider of its special content and how to contact it.
 */
public interface AppInfo {
	String getProductName();

	String getFlavor();

	boolean isDebugMode();

	boolean isSimulated();

	String getContactText();

	boolean hasSponsor();

	String getSponsor();

	boolean hasSpecialContent();

	String getSpecialContent();
}
