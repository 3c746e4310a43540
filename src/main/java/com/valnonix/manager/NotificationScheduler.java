/*
 * Sets, snoozes and cancels one alarm per appointment that broadcasts to ReminderReceiver with the
 * appointment id. Each appointment's PendingIntent uses its id as the request code, so scheduling
 * first cancels the old alarm and a later cancel can find it. Exact alarm-clock alarms are used
 * when allowed, and inexact wake-up alarms otherwise.
 */
package com.valnonix.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public final class NotificationScheduler {
    private static final String TAG = "FusionReminders";

    private NotificationScheduler() {
    }

    /**
     * Scheduling and cancelling must build this intent the same way; PendingIntent matching
     * ignores extras, so the request code is what keeps appointments apart.
     */
    private static PendingIntent reminderIntent(Context context, int appointmentId, int extraFlags) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.valnonix.manager.REMIND");
        intent.putExtra("appointmentId", appointmentId);
        return PendingIntent.getBroadcast(
                context, appointmentId, intent,
                extraFlags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleReminder(
            Context context, int appointmentId, String title, long startMillis, int minutesBefore) {
        cancelReminder(context, appointmentId);
        if (minutesBefore <= 0) {
            return;
        }
        // Example: a start of 10:00 with minutesBefore 15 gives 15 × 60,000 = 900,000 ms earlier,
        // which is 9:45. If 9:45 has passed, nothing is set, though any older alarm was already
        // cancelled.
        long triggerAt = startMillis - minutesBefore * 60_000L;
        if (triggerAt <= System.currentTimeMillis()) {
            return;
        }
        scheduleAt(context, appointmentId, triggerAt);
    }

    public static void snoozeFiveMinutes(Context context, int appointmentId) {
        cancelReminder(context, appointmentId);
        // 300,000 ms is five minutes from now, regardless of the appointment's start.
        scheduleAt(context, appointmentId, System.currentTimeMillis() + 300_000L);
    }

    private static void scheduleAt(Context context, int appointmentId, long triggerAt) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent alarmIntent =
                reminderIntent(context, appointmentId, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // From Android S, exact alarms require permission; without it this alarm can fire late
            // but still wakes the device while idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
                Log.w(TAG, "Exact alarm access not granted; reminder timing may vary");
                return;
            }
            Intent showIntent = new Intent(context, AppointmentManager.class);
            showIntent.putExtra("appointmentId", appointmentId);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Alarm-clock info needs an activity to open from the system's alarm display; its
            // request code is offset by 300,000 from the appointment id.
            PendingIntent showPendingIntent = PendingIntent.getActivity(
                    context, appointmentId + 300_000, showIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager.AlarmClockInfo info =
                    new AlarmManager.AlarmClockInfo(triggerAt, showPendingIntent);
            alarmManager.setAlarmClock(info, alarmIntent);
        } catch (SecurityException error) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
            Log.w(TAG, "Exact scheduling denied; using inexact alarm", error);
        }
    }

    public static void cancelReminder(Context context, int appointmentId) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an unscheduled
        // appointment does nothing. Cancelling the PendingIntent as well makes later lookups miss.
        PendingIntent reminderIntent =
                reminderIntent(context, appointmentId, PendingIntent.FLAG_NO_CREATE);
        if (reminderIntent == null) {
            return;
        }
        if (alarmManager != null) {
            alarmManager.cancel(reminderIntent);
        }
        reminderIntent.cancel();
    }
}
