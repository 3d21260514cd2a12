/*
 * Broadcast receiver that, once registered on a context, forwards locale-change broadcasts to a
 * single LocaleListener.
 */
package de.valrovik.lib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocaleChangeReceiver extends BroadcastReceiver {

    private final LocaleListener listener;
    public interface LocaleListener {
        void onLocaleChanged();
    }

    public LocaleChangeReceiver(LocaleListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Registration uses the caller's context; only the locale-change action passes the filter.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action that reach onReceive are ignored.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
            listener.onLocaleChanged();
    }
}
