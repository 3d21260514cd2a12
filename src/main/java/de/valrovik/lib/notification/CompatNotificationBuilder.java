/*
 * Wraps the AndroidX NotificationCompat.Builder behind the NotificationBuilder interface for
 * systems below Android O, where NotificationChannels.createBuilder chooses it. Every setter
 * passes its value to the wrapped builder and returns this, so calls chain the same way as with
 * the channel-based builder.
 */
package de.valrovik.lib.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

class CompatNotificationBuilder implements NotificationBuilder {
    private final NotificationCompat.Builder builder;

    /**
     * No channel id is passed, so notifications built here belong to no channel. This matches
     * systems below O, which have no channels.
     */
    public CompatNotificationBuilder(Context context) {
        this.builder = new NotificationCompat.Builder(context);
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
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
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
