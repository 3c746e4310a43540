/*
 * Drives appointment reminders under Robolectric: an appointment saved on the AppointmentManager
 * screen leaves an alarm, and firing that alarm posts a reminder notification only once
 * POST_NOTIFICATIONS is granted. The notification's actions, and the AlarmScreen opened from its
 * content intent, are then triggered and checked against the shadow NotificationManager,
 * AlarmManager and MediaPlayer. Each trigger is followed by draining the main looper so the app
 * has acted before the asserts. registerTone runs before each test so the tone can play and each
 * player is captured.
 */
package com.valnonix.manager;

import static com.valnonix.manager.AppointmentTest.add;
import static com.valnonix.manager.AppointmentTest.alarms;
import static com.valnonix.manager.AppointmentTest.at;
import static com.valnonix.manager.Screens.byText;
import static com.valnonix.manager.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Calendar start;

    /**
     * Its size() counts notifications still posted, so a cancelled one drops out, which the snooze
     * and dismiss asserts rely on.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Saves an appointment with a 15-minute reminder through its screen and fires the alarm. */
    private void saveAndFire() {
        AppointmentManager screen = Robolectric.buildActivity(AppointmentManager.class).setup().get();
        // Kept in the field so the notification test can format it into the expected text.
        start = at(1, 10, 0);
        add(screen, "Checkup", 0, start, 2, "Bring the card");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        // Drains the main looper so whatever the alarm's PendingIntent reaches has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filled by registerTone's create listener in creation order, so index 0 is the first player a
     * test opens and index 1 the second; JUnit makes a new instance per test, so it starts empty.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void registerTone() {
        // The 500 ms length given here is what lets the AlarmScreen test prove looping by idling 2
        // s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valnonix.manager/" + R.raw.alarmtone),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void alarmPostsNotificationOnlyWithPermission() {
        saveAndFire();
        assertEquals(0, notifications().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        saveAndFire();
        assertEquals(1, notifications().size());
        Notification posted = notifications().getAllNotifications().get(0);
        // The expected text formats the start time with this pattern in the default locale: day
        // name, month, day, year, 'at', then a 12-hour time with AM or PM.
        String time = new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm a", Locale.getDefault()).format(start.getTime());
        assertEquals("Appointment: Checkup", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(time, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(time + "\nCategory: Doctor\nNotes: Bring the card", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Dismiss", posted.actions[0].title.toString());
        assertEquals("Remind Me Later (5 min)", posted.actions[1].title.toString());
    }

    @Test
    public void snoozeSetsTheAlarmFiveMinutesOnAndDismissCancelsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        saveAndFire();
        Notification posted = notifications().getAllNotifications().get(0);
        send(posted.actions[1]);
        assertEquals(0, notifications().size());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms().peekNextScheduledAlarm();
        // Snooze must trigger 300,000 ms (5 min) after now; the 5,000 ms slack covers time passing
        // between the app's clock read and this one.
        assertTrue(Math.abs(snoozed.triggerAtTime - (System.currentTimeMillis() + 300_000L)) < 5_000L);

        snoozed.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        // The first notification's Dismiss still works after the re-post, cancelling the
        // notification and leaving no alarm.
        send(posted.actions[0]);
        assertEquals(0, notifications().size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmScreenPlaysUntilDismissOrSnooze() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        saveAndFire();
        // The saved Intent is what tapping the notification would start.
        Intent content = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        AlarmScreen screen = Robolectric.buildActivity(AlarmScreen.class, content).setup().get();
        assertTrue(Screens.shows(screen, "Checkup"));
        ShadowMediaPlayer tone = players.get(0);
        assertTrue(tone.isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the tone loops past its length", tone.isReallyPlaying());
        click(byText(screen, Button.class, "Remind Me Later (5 min)"));
        // END is the state after release(), so snoozing frees the player rather than only stopping
        // it.
        assertEquals(ShadowMediaPlayer.State.END, tone.getState());
        assertTrue(screen.isFinishing());
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, notifications().size());

        // The same intent again makes a second player, index 1, which Dismiss releases.
        AlarmScreen again = Robolectric.buildActivity(AlarmScreen.class, content).setup().get();
        click(byText(again, Button.class, "Dismiss"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertTrue(again.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
