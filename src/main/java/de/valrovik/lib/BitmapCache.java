/*
 * Decodes the point-of-interest bitmap file of every type that DatasetUtils lists, once, at
 * construction, and keeps the results by type ID for lookup. With no dataset the cache stays
 * empty. A type whose file fails to decode is logged and left out, so hasBitmap reports false and
 * getBitmap returns null for it.
 */
package de.valrovik.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;

public class BitmapCache {
	private static final String LOG_TAG = BitmapCache.class.getSimpleName();
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	public BitmapCache(int density) {
           if (DatasetUtils.hasDataset()) {
           HashMap<String, Bitmap> loadedBitmaps = new HashMap<String, Bitmap>();

           SparseArray<String> bitmapFiles = DatasetUtils.getPoiBitmapFiles();

           BitmapFactory.Options options = new BitmapFactory.Options();
           // Files are treated as low-density art and scaled to the given density, e.g. a target
           // of 240 decodes at twice the size; RGB_565 has no alpha channel.
           options.inDensity = DisplayMetrics.DENSITY_LOW;
           options.inTargetDensity = density;
           options.inPreferredConfig = Bitmap.Config.RGB_565;
           for (int i = 0; i < bitmapFiles.size(); ++i) {
               int type = bitmapFiles.keyAt(i);
               String file = bitmapFiles.valueAt(i);
               Bitmap bitmap = null;
               // Several types may share one file; that file is decoded once and the same Bitmap
               // is reused for each of them.
               if (loadedBitmaps.containsKey(file)) {
                   bitmap = loadedBitmaps.get(file);
               } else {
                       bitmap = BitmapFactory.decodeFile(file, options);
                       if (bitmap != null)
                           loadedBitmaps.put(file, bitmap);
               }
               if (bitmap != null)
                   bitmaps.put(type, bitmap);
               else
                   Log.w(LOG_TAG, "Failed to load bitmap file '" + file + "'");
               }
           }
       }

	public Bitmap getBitmap(int type) {
               return bitmaps.get(type);
	}

	public boolean hasBitmap(int type) {
		return bitmaps.indexOfKey(type) >= 0;
	}
}
