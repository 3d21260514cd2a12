/*
 * Static, stateless helpers that turn values into display text: byte counts, filtered
 * resource-array labels, HTML, the active Locale and distances rounded to a nice value.
 * roundToBucket uses findScale to shift a number by powers of ten into the bucket range, then
 * floorBucket to pick a bucket, then undoes the shift.
 */
package de.valrovik.lib;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormatUtils {
	/**
	 * Multiplies by 10 until number*scale reaches low, then divides by 10 while it is at or above
	 * upper; for example, 0.37 with low 1 gives scale 10.
	 */
	private static double findScale(double number, int low, int upper) {
		double scale = 1;
		while (number*scale < low) scale *= 10;
		while (number*scale >= upper) scale /= 10;
		return scale;
	}
	
	public static CharSequence[] filterTextArray(Resources resources, int array, SparseBooleanArray filter, SparseIntArray valueMapping) {
		TypedArray intArray = resources.obtainTypedArray(array);
		List<CharSequence> filteredList = new ArrayList<>(intArray.length());
		int valueNumber = 0;
		for (int i = 0; i < intArray.length(); i++) {
			int value = intArray.getResourceId(i, -1);
			// An id missing from filter counts as allowed, so ids [A,B,C] with only B mapped to
			// false yield the texts of A and C and append 0→A, 1→C to the caller's valueMapping.
			if (value != -1 && filter.get(value, true)) {
				filteredList.add( intArray.getText(i) );
				
				valueMapping.append(valueNumber, value);
				valueNumber++;
			}
		}
		intArray.recycle();

		return filteredList.toArray(new CharSequence[filteredList.size()]);
	}
	
	public static String formatFileSize(long sizeInBytes, Locale locale) {
		if (sizeInBytes<1024)
			return String.format(locale, "%d Bytes", sizeInBytes);
		String unit="kB";
		if (sizeInBytes>=1024*1024*1024) {
			unit="GB";
			// Rounds to whole MB before the division by 1024 below, so 1.5 GiB becomes 1536 and
			// prints as 1.500 GB.
			sizeInBytes=(sizeInBytes+1024*512)/(1024*1024);
		} else if (sizeInBytes>=1024*1024) {
			unit="MB";
			sizeInBytes=(sizeInBytes+512)/(1024);
		}
		return String.format(locale, "%.3f %s", ((double) sizeInBytes)/1024d, unit);
	}

	//-----------------------------------------------------------------------------------------------  

	// On API 24+ the list tags (<ul>, <ol>, <li>) are renamed before parsing
	@TargetApi(Build.VERSION_CODES.N)
	public static Spanned fromHtmlCompat(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		Spanned result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Only bare tags match, so "<li>" becomes "<li_>" while "<li class=x>" is left alone;
			// the renamed tags are unknown to Html and are passed to tagHandler.
			String fixedHtml = html.replaceAll("(</?(ul|ol|li))>", "$1_>");
			result = Html.fromHtml(fixedHtml, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
		} else {
			result = Html.fromHtml(html, imageGetter, tagHandler);
		}
		return result;
	}

	//-----------------------------------------------------------------------------------------------
	// Locale object, currently selected by the user (or the system)

	@TargetApi(Build.VERSION_CODES.N)
	public static Locale getLocale(Resources resources) {
		Locale preferredLocale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			preferredLocale = resources.getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales());
		else
			preferredLocale = resources.getConfiguration().locale;
		return preferredLocale;
	}

	//-----------------------------------------------------------------------------------------------

	private static int floorBucket(double number, int[] bucketSizes) {
		// Walks down from the largest bucket to the first one not above number; buckets must
		// ascend, and a number below all of them yields bucketSizes[0].
		int i=bucketSizes.length-1;
		while (i>0 && number<bucketSizes[i]) i--;

		return bucketSizes[i];
	}

	public static double roundToBucket(double distance, int[] bucketSizes) {
		// floor to nice bucket
		double scale = findScale(distance, bucketSizes[0], bucketSizes[bucketSizes.length-1]);
		// With buckets {1,2,5,10} and distance 37, scale is 0.1, 3.7 floors to 2, and dividing
		// back gives 20.
		distance = floorBucket(distance*scale, bucketSizes);
		distance /= scale;
		
		return distance;
	}
}
