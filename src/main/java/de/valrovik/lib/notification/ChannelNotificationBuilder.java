/*
 * Wraps the platform Notification.Builder, which needs a channel id, behind the
 * NotificationBuilder interface so callers can chain the same setters on any API level. Each
 * setter passes its value to the wrapped builder and returns this for chaining, and build returns
 * the platform result.
 */
package de.valrovik.lib.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * The annotation only silences lint. NotificationChannels.createBuilder creates this class only
 * when SDK_INT is at least O, because the two-argument Builder constructor does not exist on
 * earlier systems.
 */
@TargetApi(Build.VERSION_CODES.O)
class ChannelNotificationBuilder implements NotificationBuilder {
    private final Notification.Builder builder;

    public ChannelNotificationBuilder(Context context, String channelId) {
        this.builder = new Notification.Builder(context, channelId);
    }

    @Override
    public NotificationBuilder setNumber(int number) {
        builder.setNumber(number);
        return this;
    }

    @Override
    public Notification build() {
        return builder.build();
    }

    @Override
    public NotificationBuilder setSmallIcon(int resId) {
        builder.setSmallIcon(resId);
        return this;
    }

    @Override
    public NotificationBuilder setServiceCategory() {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        return this;
    }

    @Override
    public NotificationBuilder setContentText(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    @Override
    public NotificationBuilder setContentTitle(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    @Override
    public NotificationBuilder setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    @Override
    public NotificationBuilder setLargeIcon(Bitmap largeIcon) {
        builder.setLargeIcon(largeIcon);
        return this;
    }
}
