/*
 * Full-screen reminder activity that reads an appointment id and title from its launching intent,
 * builds its layout in code, and loops a tone until the user chooses Dismiss or Snooze. Both
 * buttons go through finishReminder, which stops the sound, clears the notification posted under
 * the appointment id and hands the id to NotificationScheduler before closing. stopSound runs
 * again from onDestroy after that finish, so it must tolerate a second call; it does because it
 * nulls the player once released.
 */
package com.valnonix.manager;

import android.app.NotificationManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmScreen extends AppCompatActivity {
    /**
     * -1 marks an intent without an id; finishReminder skips all notification and scheduler work
     * unless the id is 0 or more.
     */
    private int appointmentId = -1;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Both window flags are set before the layout is built, so the screen is allowed over the
        // lock screen and turns the display on.
        AlarmScreenWindowHelper.showWhenLocked(this, true);
        AlarmScreenWindowHelper.turnScreenOn(this, true);

        appointmentId = getIntent().getIntExtra("appointmentId", -1);
        String title = getIntent().getStringExtra("title");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(0xFF101B38);

        TextView heading = new TextView(this);
        heading.setText("Appointment Reminder");
        heading.setTextColor(0xFF58DBFF);
        heading.setTextSize(24);
        heading.setGravity(Gravity.CENTER);
        layout.addView(heading);

        TextView message = new TextView(this);
        // A missing title extra falls back to a generic label instead of showing an empty line.
        message.setText(title == null ? "Appointment" : title);
        message.setTextColor(Color.WHITE);
        message.setTextSize(20);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, 30, 0, 30);
        layout.addView(message);

        Button dismiss = new Button(this);
        dismiss.setText("Dismiss");
        layout.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button snooze = new Button(this);
        snooze.setText("Remind Me Later (5 min)");
        layout.addView(snooze, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);

        // Listeners are attached after setContentView; both share one exit path and differ only in
        // the snooze flag.
        dismiss.setOnClickListener(v -> finishReminder(false));
        snooze.setOnClickListener(v -> finishReminder(true));

        startSound();
    }

    private void startSound() {
        try {
            // Loads res/raw/alarmtone; if it cannot be played, the error is
            // logged and the reminder screen stays open without sound.
            player = MediaPlayer.create(this, R.raw.alarmtone);
            if (player == null) {
                // MediaPlayer.create returns null rather than throwing when it cannot prepare the
                // resource, so null is turned into an exception to reach the same logging path as
                // other failures.
                throw new IllegalStateException("Could not decode alarmtone.wav");
            }
            // The tone repeats until stopSound ends it, so an untouched screen keeps sounding.
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            Log.e("FusionReminders", "Could not play alarmtone", e);
        }
    }

    private void finishReminder(boolean snooze) {
        stopSound();
        if (appointmentId >= 0) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The notification is cancelled by the appointment id, so that id must match the one
            // it was posted with.
            if (nm != null) nm.cancel(appointmentId);
            // Snooze hands the same id back for a five-minute repeat; Dismiss cancels the reminder
            // outright.
            if (snooze) NotificationScheduler.snoozeFiveMinutes(this, appointmentId);
            else NotificationScheduler.cancelReminder(this, appointmentId);
        }
        finish();
    }

    private void stopSound() {
        if (player != null) {
            try {
                // isPlaying can throw when the player is in an error state; the exception is
                // ignored so release still runs.
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            // Nulling the field makes the later call from onDestroy a no-op instead of releasing
            // twice.
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopSound();
        super.onDestroy();
    }
}
