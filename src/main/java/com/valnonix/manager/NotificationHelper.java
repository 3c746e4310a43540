/*
 * Registers the single high-importance channel used for appointment alerts, with sound and
 * vibration turned off at the channel level. Before Android O it does nothing.
 */
package com.valnonix.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "fusion_appointment_loop_v1";
    public static final String CHANNEL_NAME = "Appointment Alerts";

    private NotificationHelper() {
    }

    /**
     * Re-registering an existing id does not change that channel's importance, sound or vibration,
     * so edits here only reach channels that do not exist yet.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Appointment alerts with repeating sound until dismissed or snoozed");
        // The channel itself plays no sound and does not vibrate.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Ensures the channel exists before returning its id, so callers need no separate setup call.
     */
    public static String getChannelId(Context context) {
        createNotificationChannel(context);
        return CHANNEL_ID;
    }
}
