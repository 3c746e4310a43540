/*
 * Defines the schema of fusion.db through SQLiteOpenHelper, creating four tables together when no
 * database exists yet: passwords, appointments with recurrence columns and a time index, an
 * offline vault table, and security questions tied to password rows. The table names are public
 * constants so that other code can build queries against them. onCreate runs only when the
 * database is first created; existing files go to onUpgrade instead.
 */
package com.valnonix.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FusionDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fusion.db";

    /**
     * When this number is higher than the version stored in an existing file, SQLiteOpenHelper
     * calls onUpgrade rather than onCreate.
     */
    private static final int DATABASE_VERSION = 6;

    public static final String TABLE_PASSWORDS = "passwords";
    public static final String TABLE_APPOINTMENTS = "appointments";
    public static final String TABLE_OFFLINE = "offline_vault";
    public static final String TABLE_SECURITY_QUESTIONS = "account_security_questions";

    public FusionDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECK rejects a row unless username, email or account_number has non-blank text;
        // COALESCE turns null into an empty string, so a row with username "  " and the other two
        // null fails the insert.
        db.execSQL("CREATE TABLE " + TABLE_PASSWORDS + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "username TEXT, " +
                "email TEXT, " +
                "password TEXT, " +
                "pin TEXT, " +
                "notes TEXT, " +
                "account_number TEXT, " +
                "created_at INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL, " +
                "CHECK (LENGTH(TRIM(COALESCE(username, ''))) > 0 " +
                "OR LENGTH(TRIM(COALESCE(email, ''))) > 0 " +
                "OR LENGTH(TRIM(COALESCE(account_number, ''))) > 0)" +
                ")");

        // Omitted columns fall back to a 30-minute reminder, reminders on, repeat_type 'none', not
        // completed, interval 1 and series_id 0; flags are stored as 0 or 1 integers.
        db.execSQL("CREATE TABLE " + TABLE_APPOINTMENTS + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "appointment_time INTEGER NOT NULL, " +
                "location TEXT, " +
                "notes TEXT, " +
                "reminder_minutes INTEGER NOT NULL DEFAULT 30, " +
                "reminder_enabled INTEGER NOT NULL DEFAULT 1, " +
                "repeat_type TEXT NOT NULL DEFAULT 'none', " +
                "created_at INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL, " +
                "category TEXT, " +
                "completed INTEGER NOT NULL DEFAULT 0, " +
                // Recurrence settings.
                "is_recurring INTEGER NOT NULL DEFAULT 0, " +
                "repeat_interval INTEGER NOT NULL DEFAULT 1, " +
                "ends_type TEXT, " +
                "end_date INTEGER NOT NULL DEFAULT 0, " +
                "occurrences INTEGER NOT NULL DEFAULT 0, " +
                // Series grouping.
                "series_id INTEGER NOT NULL DEFAULT 0" +
                ")");
        // Indexing appointment_time supports ordering and range lookups by time without scanning
        // the whole table.
        db.execSQL("CREATE INDEX idx_appointments_time ON " + TABLE_APPOINTMENTS + "(appointment_time)");

        // The helpers use IF NOT EXISTS, so calling them again on a database that already has
        // these tables does not fail.
        createOfflineTable(db);
        createSecurityQuestionsTable(db);
    }

    private void createOfflineTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "account_number TEXT, " +
                "combination TEXT, " +
                "keycode TEXT, " +
                "serial_number TEXT, " +
                "notes TEXT, " +
                "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL" +
                ")");
    }

    private void createSecurityQuestionsTable(SQLiteDatabase db) {
        // ON DELETE CASCADE removes a password row's questions only on connections where SQLite
        // foreign key enforcement is on, and it is off by default.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SECURITY_QUESTIONS + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "account_id INTEGER NOT NULL, " +
                "question TEXT NOT NULL, " +
                "answer TEXT NOT NULL, " +
                "position INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY(account_id) REFERENCES " + TABLE_PASSWORDS + "(id) ON DELETE CASCADE" +
                ")");
        // Indexes account_id so an account's questions can be found without a full scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_account_security_questions_account ON " +
                TABLE_SECURITY_QUESTIONS + "(account_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing databases are left as they are on upgrade.
    }
}
