/*
 * Stores the app's user settings in one private SharedPreferences file, with a getter and setter
 * per key that return fixed defaults when nothing is saved. Writes go through apply, so they
 * return before the value reaches disk. The login method and default dashboard tab are limited to
 * fixed string constants. Their setters throw on anything else, and their getters map any other
 * stored value back to the default, so callers can compare results directly against the constants.
 */
package com.valnonix.manager;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsManager {

    public static final String KEY_FIRST_DAY = "firstDay";
    public static final String KEY_SHOW_COMPLETED = "showCompleted";
    public static final String KEY_LOGIN_METHOD = "loginMethod";
    public static final String LOGIN_PIN = "pin";
    public static final String LOGIN_FINGERPRINT = "fingerprint";
    private final SharedPreferences prefs;
    /**
     * Every instance uses this one file name, so all SettingsManager objects read and write the
     * same values.
     */
    private static final String PREFS = "FusionAppointmentSettings";
    public static final String KEY_THEME = "theme";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_DEFAULT_REMINDER = "defaultReminder";
    private static final String KEY_DEFAULT_DASHBOARD_TAB = "defaultDashboardTab";
    public static final String TAB_APPOINTMENTS = "appointments";
    public static final String TAB_ACCOUNTS = "accounts";
    public static final String TAB_OFFLINE_VAULT = "offline_vault";

    public SettingsManager(Context context) {
        // Uses the application context so that holding this object does not keep a caller's
        // activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void applyTheme() {
        // No-op: the stored theme value is not applied here.
    }
    public void setTheme(String theme) {
        prefs.edit().putString(KEY_THEME, theme).apply();
    }

    public String getTheme() {
        return prefs.getString(KEY_THEME, "Light");
    }

    public void setSound(String sound) {
        prefs.edit().putString(KEY_SOUND, sound).apply();
    }

    public String getSound() {
        return prefs.getString(KEY_SOUND, "System Default");
    }
    public void setVibrate(boolean vibrate) {
        prefs.edit().putBoolean(KEY_VIBRATE, vibrate).apply();
    }
    public boolean getVibrate() {
        return prefs.getBoolean(KEY_VIBRATE, true);
    }
    /**
     * Aliases of setVibrate and getVibrate that share the same key.
     */
    public void setVibrateEnabled(boolean v) {
        setVibrate(v);
    }
    public boolean isVibrateEnabled() {
        return getVibrate();
    }
    /**
     * Minutes are stored as given, and the default of 15 matches the "15 Minutes" choice in
     * ReminderManager.
     */
    public void setDefaultReminder(int minutes) {
        prefs.edit().putInt(KEY_DEFAULT_REMINDER, minutes).apply();
    }
    public int getDefaultReminder() {
        return prefs.getInt(KEY_DEFAULT_REMINDER, 15);
    }

    public void setFirstDay(String day) {
        prefs.edit().putString(KEY_FIRST_DAY, day).apply();
    }

    public String getFirstDay() {
        return prefs.getString(KEY_FIRST_DAY, "Sunday");
    }

    public void setShowCompleted(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_COMPLETED, show).apply();
    }

    public boolean getShowCompleted() {
        return prefs.getBoolean(KEY_SHOW_COMPLETED, true);
    }
    public void setLoginMethod(String method) {
        if (!LOGIN_PIN.equals(method) && !LOGIN_FINGERPRINT.equals(method)) {
            // Rejecting unknown methods keeps anything other than "pin" or "fingerprint" out of
            // storage.
            throw new IllegalArgumentException("Unknown login method: " + method);
        }
        prefs.edit().putString(KEY_LOGIN_METHOD, method).apply();
    }
    public String getLoginMethod() {
        String method = prefs.getString(KEY_LOGIN_METHOD, LOGIN_PIN);
        // Normalises whatever is stored, so a missing or unexpected value reads as LOGIN_PIN.
        return LOGIN_FINGERPRINT.equals(method) ? LOGIN_FINGERPRINT : LOGIN_PIN;
    }
    public boolean isFingerprintPreferred() {
        return LOGIN_FINGERPRINT.equals(getLoginMethod());
    }
    public void setDefaultDashboardTab(String tab) {
        if (!TAB_APPOINTMENTS.equals(tab) && !TAB_ACCOUNTS.equals(tab) && !TAB_OFFLINE_VAULT.equals(tab)) {
            throw new IllegalArgumentException("Unknown dashboard tab: " + tab);
        }
        prefs.edit().putString(KEY_DEFAULT_DASHBOARD_TAB, tab).apply();
    }

    public String getDefaultDashboardTab() {
        // A stored value that matches neither accounts nor offline_vault, or no stored value at
        // all, falls through to appointments.
        String tab = prefs.getString(KEY_DEFAULT_DASHBOARD_TAB, TAB_APPOINTMENTS);
        if (TAB_ACCOUNTS.equals(tab)) return TAB_ACCOUNTS;
        if (TAB_OFFLINE_VAULT.equals(tab)) return TAB_OFFLINE_VAULT;
        return TAB_APPOINTMENTS;
    }
}
