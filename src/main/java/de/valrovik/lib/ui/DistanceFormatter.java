/*
 * Formats distances as text with a Unicode hair space between number and unit, using the given
 * locale for the decimal separator. Below 1000 m the value is shown in whole metres; from 1000 m
 * up it is shown in kilometres, with the number of decimals picked by precisionPattern. The
 * Context overloads only resolve the locale and delegate.
 */
package de.valrovik.lib.ui;

import android.content.Context;

import de.valrovik.lib.FormatUtils;

import java.util.Locale;

public class DistanceFormatter {

    private final static String[] PATTERNS = {
        "%.0f%c%s", "%.1f%c%s", "%.2f%c%s"
    };

    /**
     * Always whole kilometres, e.g. 2.4 becomes 2 km.
     */
    private static String formatKilometers(double kilometers, Locale locale) {
        return String.format(locale, PATTERNS[0], kilometers, '\u200a', "km");
    }

    public static String formatMeters(double meters, Locale locale) {
        return String.format(locale, PATTERNS[0], meters, '\u200a', "m");
    }

    /**
     * Fewer decimals for larger values: below 10 gives two, below 30 one, otherwise none; e.g.
     * 12.345 formats as 12.3 km and 5 as 5.00 km.
     */
    private static String precisionPattern(final double distance) {
        return (distance < 10.0)
            ? PATTERNS[2]
            : ((distance < 30.0) ? PATTERNS[1] : PATTERNS[0]);
    }

    public static String formatKilometers(double kilometers, Context context) {
        return formatKilometers(kilometers, FormatUtils.getLocale(context.getResources()));
    }

    public static String formatMeters(double meters, Context context) {
        return formatMeters(meters, FormatUtils.getLocale(context.getResources()));
    }

    public static String formatDistance(double meters, Context context) {
        return formatDistance(meters, FormatUtils.getLocale(context.getResources()));
    }

    public static String formatDistance(double meters, Locale locale) {
        // The 1000 m test runs on the unrounded value, so 999.6 m prints as 1000 m rather than
        // 1.00 km.
        return (meters < 1000.0)
            ? formatMeters(meters, locale)
            : String.format(
                locale, precisionPattern(meters / 1000.0), meters / 1000.0, '\u200a', "km"
            );
    }

    public static String formatDistanceWithAccuracy(
        double meters, double accuracy, Locale locale) {
        // Decimals follow the accuracy, not the distance: 50000 m with 5000 m accuracy gives 5.0
        // km of accuracy, hence two decimals and 50.00 km.
        return meters < 1000.0
            ? formatMeters(meters, locale)
            : String.format(
                locale, precisionPattern(accuracy / 1000.0), meters / 1000.0, '\u200a', "km"
            );
    }
}
