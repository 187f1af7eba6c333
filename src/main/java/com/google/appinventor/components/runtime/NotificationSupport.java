/*
 * Wraps notification APIs that differ by API level so one code path can build notifications on old
 * and new devices. The helpers fit together in order: manager, then ensureChannel for the channel
 * id that builder or textBuilder take, then build to get the Notification; pendingFlags supplies
 * flags for any PendingIntent attached to it.
 */
package com.google.appinventor.components.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Compatibility helpers for building notifications across API levels.
 */
final class NotificationSupport {
    private NotificationSupport() {}

    static NotificationManager manager(Context context) {
        return (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void ensureChannel(NotificationManager nm, String id, String name,
                              int importance) {
        // Channels exist only from API 26; on older levels this does nothing, and a channel
        // already registered under the id is left as it is, so repeated calls create it once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    static Notification.Builder builder(Context context, String channelId) {
        // The channel id is used only from API 26; below that the builder has no channel.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
    }

    /**
     * Builds a text notification: title, text, auto-cancel, current time and a
     * reminder icon. On API 16+ it adds a big-text style and high priority;
     * before API 26 it also applies all default sound/vibration/light settings.
     */
    static Notification.Builder textBuilder(Context context, String channelId,
                                            String title, String text) {
        Notification.Builder b = builder(context, channelId);
        b.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.ic_popup_reminder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setStyle(new Notification.BigTextStyle().bigText(text));
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        // From API 26 sound, vibration and lights come from the channel, so defaults are applied
        // only below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        return b;
    }

    static Notification build(Notification.Builder b) {
        // build() exists from API 16; older levels use getNotification.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? b.build()
                : b.getNotification();
    }

    static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, so it is added only there; FLAG_UPDATE_CURRENT makes
        // a matching existing PendingIntent take the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
