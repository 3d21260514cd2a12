/*
 * Registers the app's notification channels and hands out a NotificationBuilder that suits the
 * running API level. On Android O and later, createChannels should run before notifications are
 * posted on these channel ids. Below O, both public methods skip channel work, and createBuilder
 * returns the compat builder, which ignores the channel id.
 */
package de.valrovik.lib.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.nav.StringResources;

import de.valrovik.lib.app.AppHolders;

public class NotificationChannels {

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String id, String name, String descriptionText) {
        // The runtime check is needed because the TargetApi annotation does not stop the call on
        // older systems. IMPORTANCE_LOW makes the channel's notifications appear without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AppHolders.getAppHolder().getContext();
            NotificationChannel channel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(descriptionText);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public NotificationBuilder createBuilder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ChannelNotificationBuilder(context, channelId);
        } else {
            return new CompatNotificationBuilder(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AppHolders.getAppHolder().getContext();
            String name = context.getString(StringResources.titleUpdateNotification);
            String description = context.getString(StringResources.infoUpdateNotification);
            // These ids must match the channelId later passed to createBuilder for notifications
            // to land in these channels. Creating a channel that already exists only updates its
            // name and description, and the user's settings stay as they are.
            createChannel("channel_update", name, description);
            String gpsName = context.getString(StringResources.titleGPSNotification);
            String gpsDescription = context.getString(StringResources.infoGPSNotification);
            createChannel("channel_gps", gpsName, gpsDescription);
        }
    }
}
