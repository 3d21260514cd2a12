/*
 * Foreground service that shows a notification on "channel_gps"; tapping the notification opens
 * ReturnToAppActivity. It cannot be bound, and when the app's task is removed it stops itself and
 * shuts down the app holder.
 */
package de.valrovik.lib.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.valrovik.lib.ui.activity.ReturnToAppActivity;
import app.nav.DrawableRes;
import app.nav.StringResources;

public class GPSKeepAliveService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Intent openMapIntent = new Intent(this, ReturnToAppActivity.class).setAction(Intent.ACTION_VIEW);
		// Request code 0 and no flags, so the same PendingIntent is reused on every start.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, openMapIntent, 0);
		  
		// Notification id 1 is passed to startForeground on each start command, so a repeated
		// start keeps a single notification.
		startForeground(1, AppHolders.getAppHolder().getNotificationChannels().createBuilder(this, "channel_gps")
			.setSmallIcon(DrawableRes.ic_app)
			.setContentTitle(getString(StringResources.titleGPSNotification))
			.setContentText(getString(StringResources.infoGPSServiceActive))
			.setContentIntent(contentPendingIntent)
			.build());
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		stopSelf();
		// Runs after stopSelf(), so the app holder is shut down once the user swipes the task
		// away.
		AppHolders.getAppHolder().shutdown();
	}

	
	
}
