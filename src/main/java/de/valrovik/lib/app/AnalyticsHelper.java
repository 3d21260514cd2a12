package de.valrovik.lib.app;

import android.util.Log;

/**
 * Stand-in for the maker's usage analytics, which can't be had here: it writes the
 * events the app reports to the log.
 */
public class AnalyticsHelper {
    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    public void logCouponCompleted() {
        Log.i(TAG, "coupon completed");
    }
}
