/*
 * Holds the seeding and query helpers that the other test classes share, plus the dashboard tests.
 * Rows are written straight into the tables with FusionDatabase, then MainActivity is built and
 * its tab labels, summary line and the rows inside dashboardTabItems are read back. The tests
 * cover counts, ordering, search, opening a record through an intent extra, long-press delete,
 * where each button navigates, and the default tab read from SettingsManager on creation and after
 * a restart.
 */
package com.valnonix.manager;

import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.nextStarted;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Milliseconds in one hour: 60 × 60 × 1000.
     */
    static final long HOUR = 3_600_000L;

    /** A row with its title and the timestamps every table requires. */
    static ContentValues row(String title) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("created_at", 0);
        v.put("updated_at", 0);
        return v;
    }

    /**
     * Returns the new row id; insertOrThrow throws on a constraint failure instead of returning
     * -1.
     */
    static long appointment(SQLiteDatabase db, String title, long time) {
        ContentValues v = row(title);
        v.put("appointment_time", time);
        v.put("category", "Doctor");
        return db.insertOrThrow("appointments", null, v);
    }

    static long account(SQLiteDatabase db, String title, String username) {
        ContentValues v = row(title);
        v.put("username", username);
        return db.insertOrThrow("passwords", null, v);
    }

    static long offline(SQLiteDatabase db, String title, String serial) {
        ContentValues v = row(title);
        v.put("serial_number", serial);
        return db.insertOrThrow("offline_vault", null, v);
    }

    static String query(Context context, String sql) {
        // Opens and closes a fresh helper for each call, so it reads whatever the screen
        // committed. It returns the first column of the first row, and stringForQuery throws if
        // there is no row.
        try (FusionDatabase database = new FusionDatabase(context)) {
            return DatabaseUtils.stringForQuery(database.getReadableDatabase(), sql, null);
        }
    }

    static long count(Context context, String table) {
        try (FusionDatabase database = new FusionDatabase(context)) {
            // queryNumEntries counts every row in the table.
            return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), table);
        }
    }

    /** Opens the app's database for seeding; close it when done. */
    static FusionDatabase database() {
        return new FusionDatabase(RuntimeEnvironment.getApplication());
    }

    private static List<String> rowTitles(MainActivity main) {
        // A ViewGroup child is a record row whose title is the first child of its second child; a
        // plain TextView child is the empty-state message. The list therefore holds either titles
        // or that single message.
        ViewGroup items = main.findViewById(R.id.dashboardTabItems);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            titles.add(row instanceof ViewGroup
                    ? ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString()
                    : ((TextView) row).getText().toString());
        }
        return titles;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardListsCountsSearchesAndOpensRecords() {
        // now is taken once, so the hour offsets below decide upcoming versus past relative to the
        // same instant.
        long now = System.currentTimeMillis(), soon, bank, safe;
        try (FusionDatabase database = database()) {
            SQLiteDatabase db = database.getWritableDatabase();
            // Minus 48 h is past, and plus 2 h and plus 24 h are upcoming, which gives the summary
            // "2 upcoming  •  1 past".
            appointment(db, "Old checkup", now - 48 * HOUR);
            soon = appointment(db, "Dentist visit", now + 2 * HOUR);
            appointment(db, "Later meeting", now + 24 * HOUR);
            bank = account(db, "Bank", "alice");
            account(db, "anime site", "bob");
            safe = offline(db, "Home safe", "SN-1");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Version 1.0", text(main, R.id.txtFusionVersion));
        assertEquals("Appointments (3)", text(main, R.id.tabAppointments));
        assertEquals("Accounts (2)", text(main, R.id.tabAccounts));
        assertEquals("Offline Vault (1)", text(main, R.id.tabOfflineVault));
        assertEquals("2 upcoming  •  1 past", text(main, R.id.tabSummary));
        // Upcoming rows come first, soonest first, followed by past rows.
        assertEquals(List.of("Dentist visit", "Later meeting", "Old checkup"), rowTitles(main));

        ((EditText) main.findViewById(R.id.mainSearchInput)).setText("  LATER ");
        assertEquals(List.of("Later meeting"), rowTitles(main));
        ((EditText) main.findViewById(R.id.mainSearchInput)).setText("nothing like it");
        assertEquals(List.of("No matching appointments"), rowTitles(main));
        ((EditText) main.findViewById(R.id.mainSearchInput)).setText("");

        click(((ViewGroup) main.findViewById(R.id.dashboardTabItems)).getChildAt(0));
        // The row id is a long but is read back as an int extra, hence the cast.
        assertEquals((int) soon, nextStarted(main).getIntExtra("VIEW_APPOINTMENT_ID", -1));

        click(main.findViewById(R.id.tabAccounts));
        // "anime site" sorts before "Bank", so accounts are ordered ignoring case; a plain ASCII
        // sort would put the uppercase B first.
        assertEquals(List.of("anime site", "Bank"), rowTitles(main));
        click(((ViewGroup) main.findViewById(R.id.dashboardTabItems)).getChildAt(1));
        Intent open = nextStarted(main);
        assertEquals(PasswordManager.class.getName(), open.getComponent().getClassName());
        assertEquals((int) bank, open.getIntExtra("VIEW_ACCOUNT_ID", -1));

        click(main.findViewById(R.id.tabOfflineVault));
        assertEquals(List.of("Home safe"), rowTitles(main));
        click(((ViewGroup) main.findViewById(R.id.dashboardTabItems)).getChildAt(0));
        assertEquals((int) safe, nextStarted(main).getIntExtra("VIEW_OFFLINE_ID", -1));

        // A long press asks first; Delete removes the row and updates the count.
        ((ViewGroup) main.findViewById(R.id.dashboardTabItems)).getChildAt(0).performLongClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "Permanently delete \"Home safe\"?"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The tab count and the empty-state row update in place, with no restart.
        assertEquals("Offline Vault (0)", text(main, R.id.tabOfflineVault));
        assertEquals(List.of("No offline records yet"), rowTitles(main));
    }

    @Test
    public void buttonsOpenTheirScreensAndTheDefaultTabComesFromSettings() {
        try (FusionDatabase database = database()) {
            account(database.getWritableDatabase(), "Mail", "carol");
        }
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        // Stored before setup so that creation reads it, which is why the accounts summary shows
        // first.
        settings.setDefaultDashboardTab("accounts");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertEquals("1 saved account", text(main, R.id.tabSummary));
        assertEquals(List.of("Mail"), rowTitles(main));

        // Each entry is the button id, the expected activity class and the expected "action"
        // extra, with null where none is sent.
        Object[][] buttons = {
                {R.id.btnPasswordManager, PasswordManager.class, null},
                {R.id.btnAppointmentManager, AppointmentManager.class, null},
                {R.id.btnAddPassword, PasswordManager.class, "add"},
                {R.id.btnAddAppointment, AppointmentManager.class, "add"},
                {R.id.btnAddOffline, OfflineVault.class, "add"},
                {R.id.btnNavPasswords, PasswordManager.class, null},
                {R.id.btnNavAppointments, AppointmentManager.class, null},
                {R.id.btnNavMore, Settings.class, null},
                {R.id.btnMenu, Settings.class, null},
                {R.id.btnViewAllTab, PasswordManager.class, null},
        };
        for (Object[] button : buttons) {
            click(main.findViewById((Integer) button[0]));
            Intent started = nextStarted(main);
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            // getStringExtra returns null for a missing extra, which matches the null entries.
            assertEquals(button[2], started.getStringExtra("action"));
        }
        click(main.findViewById(R.id.btnNavHome));
        // Home shows the appointments tab, whose summary is empty because only an account was
        // seeded.
        assertEquals("0 upcoming  •  0 past", text(main, R.id.tabSummary));

        // The picked tab stays on return; a default changed meanwhile in Settings is applied.
        screen.pause().stop().restart().start().resume();
        // The setting is unchanged, so the appointments tab picked by Home survives the restart.
        assertEquals("0 upcoming  •  0 past", text(main, R.id.tabSummary));
        settings.setDefaultDashboardTab("offline_vault");
        screen.pause().stop().restart().start().resume();
        assertEquals("0 offline records", text(main, R.id.tabSummary));
    }

    @Test
    public void secureNotesOpensWithItsTitle() {
        SecureNotes notes = Robolectric.buildActivity(SecureNotes.class).setup().get();
        assertTrue(shows(notes, "Secure Notes"));
        assertTrue(shows(notes, "A private space for your important notes."));
    }
}
