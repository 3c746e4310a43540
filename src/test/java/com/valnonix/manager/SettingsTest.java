/*
 * Exercises the Settings screen against what other screens then do. A login method is stored only
 * when the shadow BiometricManager reports fingerprint as usable, and each new Login screen shows
 * or hides its fingerprint button to match. A chosen default tab decides where MainActivity opens.
 * Each clear action, confirmed in its dialog, removes only the tables it names, with row counts
 * read back as a digit string.
 */
package com.valnonix.manager;

import static com.valnonix.manager.BackupTest.openCard;
import static com.valnonix.manager.DashboardTest.account;
import static com.valnonix.manager.DashboardTest.count;
import static com.valnonix.manager.DashboardTest.offline;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh SettingsManager on the application context reads back what the Settings screen
     * saved.
     */
    private static SettingsManager stored() {
        return new SettingsManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginMethodIsStoredOnlyWhereBiometricsWorkAndLoginFollowsIt() {
        // A PIN exists first, and the refused fingerprint choice below leaves the method at pin.
        LoginTest.createPin("112233");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The shadow decides what BiometricManager reports, so the test can switch fingerprint
        // availability off and on.
        ShadowBiometricManager biometrics = Shadow.extract(settings.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        openCard(settings, "Login with Fingerprint");
        assertEquals("Fingerprint is not available or enrolled on this phone", ShadowToast.getTextOfLatestToast());
        assertEquals("pin", stored().getLoginMethod());

        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        openCard(settings, "Login with Fingerprint");
        assertEquals("fingerprint", stored().getLoginMethod());
        // The chosen card's label gains two spaces and a check mark with "Selected".
        assertTrue(Screens.shows(settings, "Login with Fingerprint  ✓ Selected"));
        // Each new Login reads the stored method on creation: its fingerprint button is VISIBLE
        // for fingerprint and GONE for pin.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnFingerprint).getVisibility());

        openCard(settings, "Login with PIN");
        assertEquals("pin", stored().getLoginMethod());
        login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.btnFingerprint).getVisibility());
    }

    @Test
    public void defaultDashboardTabChosenHereIsTheOneTheDashboardOpensOn() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        openCard(settings, "Offline Vault");
        assertEquals("offline_vault", stored().getDefaultDashboardTab());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The summary reads 0 because this test stored no offline records.
        assertEquals("0 offline records", ((TextView) main.findViewById(R.id.tabSummary)).getText().toString());
    }

    /**
     * Row counts joined in this fixed order, so "0011" means no passwords, no security questions,
     * one appointment and one offline record; this reads right only while each count is a single
     * digit.
     */
    private static String counts(Settings settings) {
        StringBuilder out = new StringBuilder();
        for (String table : new String[]{"passwords", "account_security_questions", "appointments", "offline_vault"}) {
            out.append(count(settings, table));
        }
        return out.toString();
    }

    /**
     * Adds one row to each counted table, the question tied to the new account's id, and schedules
     * a reminder for the appointment two hours ahead so a clear can be seen cancelling it.
     */
    private static void seed(Settings settings) {
        try (FusionDatabase database = new FusionDatabase(settings)) {
            SQLiteDatabase db = database.getWritableDatabase();
            long id = account(db, "Bank", "alice");
            ContentValues question = new ContentValues();
            question.put("account_id", id);
            question.put("question", "q");
            question.put("answer", "a");
            db.insertOrThrow("account_security_questions", null, question);
            offline(db, "Safe", "S1");
            long start = System.currentTimeMillis() + 2 * DashboardTest.HOUR;
            int appointment = (int) DashboardTest.appointment(db, "Visit", start);
            NotificationScheduler.scheduleReminder(settings, appointment, "Visit", start, 30);
        }
    }

    /**
     * Seeds before every clear, so rows pile up between clears; waitForToast matches the start of
     * the toast and then resets toasts.
     */
    private static void clear(Settings settings, String card, String done) {
        seed(settings);
        openCard(settings, card);
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitForToast(done);
    }

    @Test
    public void eachClearActionDeletesWhatItNamesAndNothingElse() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Seeding gives 1111; clearing passwords also takes their questions, leaving 0011 and the
        // reminder alarm.
        clear(settings, "Clear Passwords", "Selected data cleared");
        assertEquals("0011", counts(settings));
        assertEquals(1, AppointmentTest.alarms().getScheduledAlarms().size());

        // Seeding gives 1122; only appointments go, and every alarm is cancelled.
        clear(settings, "Clear Appointments", "Selected data cleared");
        assertEquals("1102", counts(settings));
        assertTrue(AppointmentTest.alarms().getScheduledAlarms().isEmpty());

        // Seeding gives 2213; only offline_vault goes.
        clear(settings, "Clear Offline Vault", "Offline Vault cleared");
        assertEquals("2210", counts(settings));

        // Seeding gives 3321; Clear Both takes passwords, questions and appointments but keeps the
        // offline record.
        clear(settings, "Clear Both", "Selected data cleared");
        assertEquals("0001", counts(settings));
        assertTrue(AppointmentTest.alarms().getScheduledAlarms().isEmpty());

        // Seeding gives 1112; every table is emptied.
        clear(settings, "Clear All Records", "All saved records cleared");
        assertEquals("0000", counts(settings));
        assertTrue(AppointmentTest.alarms().getScheduledAlarms().isEmpty());
    }
}
