/*
 * Drives the appointment screen under Robolectric the way a user would, then checks the database
 * row count, the card list and the alarms recorded by the shadow AlarmManager. The helpers build
 * on one another: add opens the form through addForm, sets the title, notes and spinner positions,
 * picks the date and time through pickWhen, saves, and asserts that the form closed. The single
 * test walks through two rejected forms, adding a past and a future appointment, searching, moving
 * the future one, viewing it and deleting it. After each change it checks that exactly one
 * reminder alarm tracks the future appointment.
 */
package com.valnonix.manager;

import static com.valnonix.manager.DashboardTest.count;
import static com.valnonix.manager.Screens.byText;
import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.shows;
import static com.valnonix.manager.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
    /**
     * Returns the Robolectric shadow of the app's AlarmManager, so the test can read scheduled
     * alarms without them firing.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds a local time daysFromNow days from today at hour:minute, with seconds and
     * milliseconds zeroed so its millis compare exactly with an alarm trigger; at(1, 10, 0) is
     * tomorrow at 10:00:00.000, and a negative day count gives a past date.
     */
    static Calendar at(int daysFromNow, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, daysFromNow);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    /** Sets date and time through the form's pickers, as a person would. */
    static void pickWhen(AlertDialog form, Calendar when) {
        // The date label is found by its "Date: " prefix, and clicking it must open a
        // DatePickerDialog. Each picker is confirmed before the next label is clicked, because
        // latestDialog only returns the newest dialog.
        click(views(form.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().startsWith("Date: ")).get(0));
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes through
        // unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        press(date, DatePickerDialog.BUTTON_POSITIVE);
        click(views(form.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().startsWith("Time: ")).get(0));
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        press(time, TimePickerDialog.BUTTON_POSITIVE);
    }

    /** Category, Reminder, Repeat and Ends, in the form's order. */
    static List<Spinner> spinners(AlertDialog form) {
        // Indexes follow the traversal order of the view tree, so the callers' positions 0, 1 and
        // 3 depend on the form's layout order.
        return views(form.getWindow().getDecorView(), Spinner.class, s -> true);
    }

    static AlertDialog addForm(AppointmentManager screen) {
        click(byText(screen, Button.class, "+ Add Appointment"));
        return (AlertDialog) latestDialog();
    }

    static void add(AppointmentManager screen, String title, int category, Calendar when, int reminder) {
        add(screen, title, category, when, reminder, "");
    }

    /**
     * Category and reminder are chosen by spinner position, not by label; later assertions show
     * category 0 is Doctor, category 1 is Dentist and reminder 2 is 15 minutes before.
     */
    static void add(AppointmentManager screen, String title, int category, Calendar when, int reminder, String notes) {
        AlertDialog form = addForm(screen);
        byText(form, EditText.class, "Appointment title").setText(title);
        byText(form, EditText.class, "Notes").setText(notes);
        spinners(form).get(0).setSelection(category);
        spinners(form).get(1).setSelection(reminder);
        pickWhen(form, when);
        press(form, AlertDialog.BUTTON_POSITIVE);
        // A closed form means validation accepted the input; a rejected form stays open.
        assertFalse(form.isShowing());
    }

    private static List<TextView> cardTitles(AppointmentManager screen) {
        // Matches only the two titles this test uses, so the list order is the order of the cards
        // on screen.
        return views(screen.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().equals("Checkup") || v.getText().toString().equals("Old visit"));
    }

    @Test
    public void appointmentsAreAddedListedEditedViewedAndDeletedWithTheirReminders() {
        AppointmentManager screen = Robolectric.buildActivity(AppointmentManager.class).setup().get();
        AlertDialog blank = addForm(screen);
        // Saving an empty form must keep the dialog open and put the error on the title field.
        press(blank, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Title required", byText(blank, EditText.class, "Appointment title").getError().toString());
        blank.dismiss();

        AlertDialog recurring = addForm(screen);
        byText(recurring, EditText.class, "Appointment title").setText("Weekly class");
        // Recurring is on and the Ends spinner is at position 1 with no end date picked, which
        // must be refused with a toast and leave the table empty.
        click(byText(recurring, android.widget.CheckBox.class, "Recurring appointment"));
        spinners(recurring).get(3).setSelection(1);
        press(recurring, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Choose an end date on or after the appointment", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(screen, "appointments"));
        recurring.dismiss();

        // Reminder position 0 on a past appointment adds no alarm, so the single alarm checked
        // below belongs to Checkup.
        add(screen, "Old visit", 1, at(-2, 9, 0), 0);
        Calendar start = at(1, 10, 0);
        add(screen, "Checkup", 0, start, 2);
        assertEquals(2, count(screen, "appointments"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Fifteen minutes is 15 × 60,000 = 900,000 ms, so a 10:00 start gives a 09:45 trigger.
        assertEquals(start.getTimeInMillis() - 15 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Checkup was added second but is listed first, so upcoming cards come before past ones.
        assertEquals("Checkup", cardTitles(screen).get(0).getText().toString());
        assertTrue(shows(screen, "Upcoming  •  Doctor"));
        assertTrue(shows(screen, "Past  •  Dentist"));
        EditText search = byText(screen, EditText.class, "Search title, category, notes");
        // Lowercase "dentist" finds Old visit through its Dentist category.
        search.setText("dentist");
        assertEquals(1, cardTitles(screen).size());
        assertEquals("Old visit", cardTitles(screen).get(0).getText().toString());
        // Clearing the search restores both cards, so the first Edit, View and Delete buttons
        // below belong to Checkup.
        search.setText("");

        click(byText(screen, Button.class, "Edit"));
        AlertDialog edit = (AlertDialog) latestDialog();
        assertEquals("Checkup", byText(edit, EditText.class, "Appointment title").getText().toString());
        Calendar moved = at(1, 11, 30);
        pickWhen(edit, moved);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // Still one alarm after the edit, now at 11:15, so the 09:45 alarm was replaced rather
        // than kept.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(moved.getTimeInMillis() - 15 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        click(byText(screen, Button.class, "View"));
        AlertDialog details = (AlertDialog) latestDialog();
        assertTrue(shows(details.getWindow().getDecorView(), "Category: Doctor\nReminder: 15 minutes before"));
        details.dismiss();

        click(byText(screen, Button.class, "Delete"));
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count(screen, "appointments"));
        // Deleting the appointment also cancels its alarm, and Old visit is the only card left.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("Old visit", cardTitles(screen).get(0).getText().toString());
    }
}
