/*
 * Source of point-of-interest data keyed by category or type ID; the methods taking a locale
 * string return localized names, and MapSettings gets its instance from JNIGlue.
 */
package de.valrovik.lib;

import android.util.SparseArray;

import de.valrovik.lib.info.Image;

import java.util.Map;

public interface PoiProvider {
    SparseArray<String> poiCategoryKeys();

    SparseArray<String> poiTypeKeys();

    SparseArray<String> poiCategories(String locale);

    SparseArray<String> poiTypes(String locale);

    SparseArray<int[]> poiCategoryMembers();

    SparseArray<String> poiBitmapFiles();

    Image poiPrimaryImage(int typeId);

    String poiShortDescription(int typeId);

    Map<String,String> poiProperties(int typeId);

    String specialPOIInfo(int typeId, String locale);
}
