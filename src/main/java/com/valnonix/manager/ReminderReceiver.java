/*
 * Handles three broadcast actions for one appointment, chosen by the "appointmentId" extra.
 * Dismiss cancels the scheduled reminder and removes its notification. Snooze removes the
 * notification and reschedules five minutes ahead through NotificationScheduler. Remind reads the
 * appointment row from FusionDatabase and posts a notification whose tap opens AlarmScreen and
 * whose two buttons broadcast back to this receiver with the dismiss and snooze actions. The
 * notification id is the appointment id, so each later action cancels the notification it came
 * from.
 */
package com.valnonix.manager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReminderReceiver extends BroadcastReceiver {

    public static final String ACTION_REMIND = "com.valnonix.manager.REMIND";
    private static final String ACTION_DISMISS = "com.valnonix.manager.DISMISS_REMINDER";
    private static final String ACTION_SNOOZE = "com.valnonix.manager.SNOOZE_REMINDER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        int appointmentId = intent.getIntExtra("appointmentId", -1);
        // A missing extra yields -1, so broadcasts without an appointment are ignored.
        if (appointmentId < 0) return;
        String action = intent.getAction();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (ACTION_DISMISS.equals(action)) {
            NotificationScheduler.cancelReminder(context, appointmentId);
            if (manager != null) manager.cancel(appointmentId);
            return;
        }
        if (ACTION_SNOOZE.equals(action)) {
            if (manager != null) manager.cancel(appointmentId);
            NotificationScheduler.snoozeFiveMinutes(context, appointmentId);
            return;
        }
        if (!ACTION_REMIND.equals(action)) return;
        // On API 33 and later, posting needs POST_NOTIFICATIONS, and without it the reminder is
        // dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String title = "Appointment";
        long appointmentTime = 0L;
        String category = "";
        String notes = "";
        boolean enabled = false;
        // The defaults stand if no row matches, and enabled then stays false, so a deleted
        // appointment posts nothing.
        try (FusionDatabase db = new FusionDatabase(context);
             Cursor cursor = db.getReadableDatabase().query("appointments", new String[]{"title", "appointment_time", "category", "notes", "reminder_enabled"}, "id=?", new String[]{String.valueOf(appointmentId)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
                appointmentTime = cursor.getLong(1);
                category = cursor.getString(2);
                notes = cursor.getString(3);
                enabled = cursor.getInt(4) != 0;
            }
        } catch (Exception exception) {
            Log.e("FusionReminders", "Unable to read appointment", exception);
            return;
        }
        // Skips appointments whose reminder flag is off in the database, even though the alarm
        // still fired.
        if (!enabled) return;

        // Formats the weekday, month, day, year and 12-hour time in the device locale. The result
        // is used both as the short text and as the first line of the expanded details.
        String time = new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm a", Locale.getDefault()).format(new Date(appointmentTime));
        StringBuilder details = new StringBuilder(time);
        if (category != null && !category.trim().isEmpty()) details.append("\nCategory: ").append(category);
        if (notes != null && !notes.trim().isEmpty()) details.append("\nNotes: ").append(notes);

        Intent screenIntent = new Intent(context, AlarmScreen.class);
        screenIntent.putExtra("appointmentId", appointmentId);
        screenIntent.putExtra("title", title);
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 300000 plus the id keeps this activity intent apart from the action
        // broadcasts. For appointment 42 the codes are 100042 for dismiss, 200042 for snooze and
        // 300042 for the content intent.
        PendingIntent contentPending = PendingIntent.getActivity(context, 300000 + appointmentId, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent dismissPending = actionPending(context, appointmentId, ACTION_DISMISS, 100000);
        PendingIntent snoozePending = actionPending(context, appointmentId, ACTION_SNOOZE, 200000);
        NotificationHelper.createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.getChannelId(context))
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Appointment: " + title)
                .setContentText(time)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details.toString()))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setContentIntent(contentPending)
                .setFullScreenIntent(contentPending, true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", dismissPending)
                .addAction(android.R.drawable.ic_popup_reminder, "Remind Me Later (5 min)", snoozePending);

        // Using the appointment id as the notification id means a new reminder for the same
        // appointment replaces the old one.
        if (manager != null) manager.notify(appointmentId, builder.build());
    }

    // The offset keeps each action's request code distinct per appointment.
    private static PendingIntent actionPending(Context context, int appointmentId, String action, int requestOffset) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(action);
        intent.putExtra("appointmentId", appointmentId);
        // FLAG_UPDATE_CURRENT refreshes the extras on a matching existing PendingIntent instead of
        // keeping the old ones.
        return PendingIntent.getBroadcast(context, appointmentId + requestOffset, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
