package de.valrovik.lib.app;

import android.util.Log;

/**
 * The app's usage analytics: writes the events the app reports to the log.
 */
public class AnalyticsHelper {
    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    public void logCouponCompleted() {
        Log.i(TAG, "coupon completed");
    }
}
