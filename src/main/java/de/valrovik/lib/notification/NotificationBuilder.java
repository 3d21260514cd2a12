/*
 * Declares a chainable notification builder that hides whether the platform channel builder or the
 * AndroidX compat builder is doing the work. Each setter returns a builder for chaining, and build
 * produces the finished Notification.
 */
package de.valrovik.lib.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;

public interface NotificationBuilder {
    NotificationBuilder setNumber(int number);

    Notification build();

    NotificationBuilder setSmallIcon(int resId);

    NotificationBuilder setServiceCategory();

    NotificationBuilder setContentText(CharSequence text);

    NotificationBuilder setContentTitle(CharSequence title);

    NotificationBuilder setContentIntent(PendingIntent intent);

    NotificationBuilder setLargeIcon(Bitmap largeIcon);
}
