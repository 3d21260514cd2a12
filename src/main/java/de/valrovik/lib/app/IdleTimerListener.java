package de.valrovik.lib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the user as idle while the screen is off and as active again once it is on.
 */
public class IdleTimerListener extends BroadcastReceiver {

    private final Callback callback;
    public interface Callback {
        void onUserActive();

        void onUserIdle();
    }

    public IdleTimerListener(Callback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            callback.onUserIdle();
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            callback.onUserActive();
    }
}
