/*
 * Builds the home dashboard. It shows one of three record lists (appointments, saved accounts or
 * offline records) read from the FusionDatabase tables, filters it with the search box, and opens
 * other screens when buttons and rows are tapped. onCreate opens the database and calls
 * setupDashboard, which wires the buttons and picks the first list from SettingsManager. showTab
 * and showOfflineVault set two mode flags, then call refreshTabAppearance and refreshTabs.
 * refreshTabs reloads the three tab counts, clears the shared row container and runs one loader,
 * which adds rows through addItem or addEmpty. Typing in the search box, resuming the screen and
 * confirming a delete all rebuild the list through refreshTabs.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the list rows and is emptied on every refresh. It is assigned late in setupDashboard,
     * after the search listener is attached, so the null checks before refreshTabs stop a refresh
     * from running before the tab views exist.
     */
    private LinearLayout tabItems;

    private TextView tabSummary, tabAppointments, tabAccounts, tabOfflineVault, viewAllTab;
    private EditText mainSearchInput;
    /**
     * Together with showingOfflineVault this encodes three modes. When showingOfflineVault is true
     * it wins, and this flag keeps its old value until showTab sets it again.
     */
    private boolean showingAppointments = true;
    private boolean showingOfflineVault = false;
    /** The default tab setting as last applied, so onResume applies it again only after a change. */
    private String appliedDefaultTab;
    /**
     * Created in onCreate and closed in onDestroy; every query asks it for a fresh readable or
     * writable handle.
     */
    private FusionDatabase database;

    private static final int CYAN = 0xFF55DFFF;
    private static final int GREEN = 0xFF53D68A;
    private static final int MUTED = 0xFFB7C5E0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        FusionAnimatedBackground fusionBackground = findViewById(R.id.fusionAnimatedBackground);
        if (fusionBackground != null) fusionBackground.setWaveCount(3);
        database = new FusionDatabase(this);
        // The returned handle is discarded; the call only opens the database once during creation.
        database.getWritableDatabase();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> { Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(b.left,b.top,b.right,b.bottom); return insets; });
        setupDashboard();
        // If the version lookup throws, the label falls back to a fixed text instead of failing
        // onCreate.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView)findViewById(R.id.txtFusionVersion)).setText("Version " + packageInfo.versionName);
        } catch (Exception e) {
            ((TextView)findViewById(R.id.txtFusionVersion)).setText("Version unavailable");
        }
        // Runs from onCreate only, so the update check happens once per activity creation, not on
        // every resume.
        FusionUpdater.checkOnLaunch(this);
    }
    @Override protected void onResume() {
        super.onResume();
        // Brings counts and rows up to date with changes made in other screens, before a changed
        // default tab is applied below.
        if (tabItems != null) refreshTabs();
        SettingsManager settings = new SettingsManager(this);
        // The configured default tab is applied again only when the setting changed since it was
        // last applied, so a tab the user picked stays on return. Any value other than
        // "appointments" or "offline_vault", including null, selects accounts, because the literal
        // is the receiver of equals.
        String defaultTab = settings.getDefaultDashboardTab();
        if (Objects.equals(appliedDefaultTab, defaultTab)) return;
        appliedDefaultTab = defaultTab;
        boolean openAppointments = "appointments".equals(defaultTab);

        if ("offline_vault".equals(defaultTab)) {
            showOfflineVault();
        } else {
            showTab(openAppointments);
        }
    }

    @Override protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }

    private void setupDashboard() {
        findViewById(R.id.btnPasswordManager).setOnClickListener(v -> openScreen(PasswordManager.class));
        findViewById(R.id.btnAppointmentManager).setOnClickListener(v -> openScreen(AppointmentManager.class));
        findViewById(R.id.btnAddPassword).setOnClickListener(v -> openAdd(PasswordManager.class));
        findViewById(R.id.btnAddAppointment).setOnClickListener(v -> openAdd(AppointmentManager.class));
        findViewById(R.id.btnAddOffline).setOnClickListener(v -> openAdd(OfflineVault.class));
        findViewById(R.id.btnNavHome).setOnClickListener(v -> showTab(true));
        findViewById(R.id.btnNavPasswords).setOnClickListener(v -> openScreen(PasswordManager.class));
        findViewById(R.id.btnNavAppointments).setOnClickListener(v -> openScreen(AppointmentManager.class));
        findViewById(R.id.btnNavMore).setOnClickListener(v -> openScreen(Settings.class));
        findViewById(R.id.btnMenu).setOnClickListener(v -> openScreen(Settings.class));

        mainSearchInput = findViewById(R.id.mainSearchInput);
        // Each keystroke rebuilds the whole list with new queries. No results are cached between
        // refreshes.
        mainSearchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tabItems != null) refreshTabs();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        tabItems = findViewById(R.id.dashboardTabItems); tabSummary = findViewById(R.id.tabSummary);
        tabAppointments = findViewById(R.id.tabAppointments); tabAccounts = findViewById(R.id.tabAccounts);
        tabOfflineVault = findViewById(R.id.tabOfflineVault);
        viewAllTab = findViewById(R.id.btnViewAllTab);
        tabAppointments.setOnClickListener(v -> showTab(true));
        tabAccounts.setOnClickListener(v -> showTab(false));
        tabOfflineVault.setOnClickListener(v -> showOfflineVault());
        // The target screen follows the mode flags, with offline vault checked first, matching the
        // label set in refreshTabAppearance.
        viewAllTab.setOnClickListener(v -> {
            if (showingOfflineVault) openScreen(OfflineVault.class);
            else openScreen(showingAppointments ? AppointmentManager.class : PasswordManager.class);
        });
        // Same default-tab choice as in onResume; this picks the first list when the screen is
        // created.
        SettingsManager settings = new SettingsManager(this);
        appliedDefaultTab = settings.getDefaultDashboardTab();
        boolean openAppointments = "appointments".equals(appliedDefaultTab);

        if ("offline_vault".equals(appliedDefaultTab)) {
            showOfflineVault();
        } else {
            showTab(openAppointments);
        }
    }
    /**
     * Clears the offline flag so the chosen flag value takes effect; both appearance and rows are
     * refreshed together.
     */
    private void showTab(boolean appointments) { showingAppointments = appointments; showingOfflineVault = false; refreshTabAppearance(); refreshTabs(); }
    /**
     * Leaves showingAppointments untouched; only the offline flag decides the mode until showTab
     * is called.
     */
    private void showOfflineVault() { showingOfflineVault = true; refreshTabAppearance(); refreshTabs(); }

    /**
     * Highlights exactly one tab. For example, offline=false and appointments=false makes only
     * Accounts full-colour, while the other two are muted at 0.75 alpha.
     */
    private void refreshTabAppearance() {
        if (tabItems == null) return;
        boolean appointmentsActive = !showingOfflineVault && showingAppointments;
        boolean accountsActive = !showingOfflineVault && !showingAppointments;
        tabAppointments.setTextColor(appointmentsActive ? CYAN : MUTED);
        tabAccounts.setTextColor(accountsActive ? CYAN : MUTED);
        tabOfflineVault.setTextColor(showingOfflineVault ? CYAN : MUTED);
        tabAppointments.setAlpha(appointmentsActive ? 1f : .75f);
        tabAccounts.setAlpha(accountsActive ? 1f : .75f);
        tabOfflineVault.setAlpha(showingOfflineVault ? 1f : .75f);
        viewAllTab.setVisibility(View.VISIBLE);
        viewAllTab.setText(showingOfflineVault ? "View All Offline Records  ›" : (showingAppointments ? "View All Appointments  ›" : "View All Accounts  ›"));
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT, so "  Bank " becomes "bank". It is empty when the
     * field is not yet bound, which disables filtering.
     */
    private String searchQuery() {
        return mainSearchInput == null ? "" : mainSearchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive substring test across any non-null value. An empty query matches
     * everything; for example, "bank" matches a title of "My Bank Card".
     */
    private boolean matchesSearch(String... values) {
        String query = searchQuery();
        if (query.isEmpty()) return true;
        for (String value : values) if (value != null && value.toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    /**
     * Counts are refreshed before the container is cleared. The offline loader catches its own
     * errors; failures in the other two loaders land here, after clearing, so the error row is the
     * only one shown.
     */
    private void refreshTabs() {
        updateAccountCount(); updateAppointmentCount(); updateOfflineCount(); tabItems.removeAllViews();
        if (showingOfflineVault) { loadOfflineRecords(); return; }
        try { if (showingAppointments) loadAppointments(); else loadAccounts(); }
        catch (Exception e) { tabSummary.setText("Unable to load saved records"); addEmpty("Check the database table and try again."); }
    }

    /**
     * If the count query fails, the tab shows its label without a number.
     */
    private void updateOfflineCount() { try (Cursor c=database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM offline_vault",null)) { tabOfflineVault.setText("Offline Vault (" + (c.moveToFirst()?c.getInt(0):0) + ")"); } catch (Exception ignored) { tabOfflineVault.setText("Offline Vault"); } }

    private void loadOfflineRecords() {
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT id, title FROM offline_vault ORDER BY title COLLATE NOCASE", null)) {
            // total counts every offline row, ignoring the search, so the summary and tab count
            // stay the same while filtering.
            int total = c.getCount(); tabOfflineVault.setText("Offline Vault (" + total + ")"); tabSummary.setText(total + (total == 1 ? " offline record" : " offline records"));
            // Shows the empty message only when the table has no rows at all; the message for rows
            // filtered out by the search comes after the loop.
            if (total == 0) { addEmpty("No offline records yet"); return; }
            int visible = 0;
            while (c.moveToNext()) {
                int id = c.getInt(0); String title = c.getString(1);
                if (!matchesSearch(title)) continue;
                visible++;
                // The delete confirmation removes the row by id and rebuilds the list, which also
                // updates the tab count.
                addItem("◆", 0xFFFFC857, title, "Offline record", () -> { Intent intent = new Intent(this, OfflineVault.class); intent.putExtra("VIEW_OFFLINE_ID", id); startActivity(intent); }, () -> new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete offline record?").setMessage("Permanently delete \"" + title + "\"?").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d,w)->{ SQLiteDatabase writable = database.getWritableDatabase(); writable.delete("offline_vault","id=?",new String[]{String.valueOf(id)}); refreshTabs(); }).show());
            }
            if (visible == 0) addEmpty("No matching offline records");
        } catch (Exception e) { tabSummary.setText("Unable to load offline records"); addEmpty("Check the Offline Vault database table."); }
    }

    /**
     * Same pattern as the other count helpers: one COUNT(*) query, with a plain label if it fails.
     */
    private void updateAccountCount() { try (Cursor c=database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM passwords",null)) { int total=c.moveToFirst()?c.getInt(0):0; tabAccounts.setText("Accounts (" + total + ")"); } catch (Exception e) { tabAccounts.setText("Accounts"); } }

    /**
     * The list refreshes and the toast appears only when a row was actually removed; a failed
     * delete shows a long error toast instead.
     */
    private void confirmDeletePassword(int id, String title) { new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete saved account?").setMessage("Permanently delete \"" + title + "\"?").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> { try { int rows=database.getWritableDatabase().delete("passwords","id=?",new String[]{String.valueOf(id)}); if(rows>0){refreshTabs();Toast.makeText(this,"Account deleted",Toast.LENGTH_SHORT).show();} } catch(Exception e){Toast.makeText(this,"Unable to delete account",Toast.LENGTH_LONG).show();} }).show(); }

    private void updateAppointmentCount() { try (Cursor c=database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM appointments",null)) { int total=c.moveToFirst()?c.getInt(0):0; tabAppointments.setText("Appointments (" + total + ")"); } catch (Exception e) { tabAppointments.setText("Appointments"); } }

    private void confirmDeleteAppointment(int id, String title) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Delete appointment?")
                .setMessage("Permanently delete \"" + title + "\" and cancel its reminder?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    try {
                        SQLiteDatabase db = database.getWritableDatabase();
                        int rows = db.delete("appointments", "id=?", new String[]{String.valueOf(id)});
                        // The reminder is cancelled with the same id, and only after the database
                        // row is gone.
                        if (rows > 0) { NotificationScheduler.cancelReminder(this, id); refreshTabs(); Toast.makeText(this, "Appointment deleted", Toast.LENGTH_SHORT).show(); }
                    } catch (Exception e) { Toast.makeText(this, "Unable to delete appointment", Toast.LENGTH_LONG).show(); }
                }).show();
    }

    /**
     * now is captured once, so the counts, the sort order and the past/upcoming label all use the
     * same cutoff. A time exactly equal to now counts as upcoming, because of ">=" here and
     * "time<now" below.
     */
    private void loadAppointments() {
        SQLiteDatabase db = database.getReadableDatabase();
        long now = System.currentTimeMillis(); int total=0, upcomingCount=0;
        // COALESCE turns the NULL sum of an empty table into 0. With rows at 500, 900, 1200 and
        // 1500 and now=1000, the summary reads "2 upcoming  •  2 past".
        try (Cursor counts = db.rawQuery("SELECT COUNT(*), COALESCE(SUM(CASE WHEN appointment_time >= ? THEN 1 ELSE 0 END),0) FROM appointments", new String[]{String.valueOf(now)})) {
            if (counts.moveToFirst()) { total=counts.getInt(0); upcomingCount=counts.getInt(1); }
        }
        tabSummary.setText(upcomingCount + " upcoming  •  " + (total-upcomingCount) + " past");
        // Upcoming appointments first (soonest first), then past ones (most recent first)
        try (Cursor c = db.rawQuery("SELECT id, title, appointment_time FROM appointments ORDER BY CASE WHEN appointment_time >= ? THEN 0 ELSE 1 END, CASE WHEN appointment_time >= ? THEN appointment_time END ASC, CASE WHEN appointment_time < ? THEN appointment_time END DESC", new String[]{String.valueOf(now), String.valueOf(now), String.valueOf(now)})) {
            // Checks the unfiltered row count. Using the sample times above, the query returns
            // 1200, 1500, 900, 500.
            if (c.getCount() == 0) { addEmpty("No appointments saved yet"); return; }
            int visible = 0;
            while (c.moveToNext()) {
                int id = c.getInt(0); String title = c.getString(1);
                if (!matchesSearch(title)) continue;
                visible++;
                long time = c.getLong(2); boolean past=time<now;
                // The date uses the device's default locale format with a medium date and a short
                // time.
                addItem(past?"•":"▣", past?GREEN:CYAN, title, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time))+(past?"  •  Past":"  •  Upcoming"), () -> openAppointmentDetails(id), () -> confirmDeleteAppointment(id, title));
            }
            if (visible == 0) addEmpty("No matching appointments");
        }
    }

    /**
     * Rows are sorted by title, ignoring case. Only title, username and email take part in the
     * search; the account number does not.
     */
    private void loadAccounts() {
        SQLiteDatabase db = database.getReadableDatabase();
        int total;
        try (Cursor counts = db.rawQuery("SELECT COUNT(*) FROM passwords", null)) {
            total = counts.moveToFirst() ? counts.getInt(0) : 0;
        }
        tabSummary.setText(total + (total == 1 ? " saved account" : " saved accounts"));

        try (Cursor c = db.rawQuery("SELECT id, title, username, email, account_number FROM passwords ORDER BY title COLLATE NOCASE", null)) {
            if (c.getCount() == 0) { addEmpty("No accounts saved yet"); return; }
            int visible = 0;
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String title = c.getString(1);
                String username = c.getString(2);
                String email = c.getString(3);
                String encryptedAccountNumber = c.getString(4);
                if (!matchesSearch(title, username, email)) continue;
                visible++;
                String subtitle;
                // Subtitle priority is username, then email, then the decrypted account number,
                // then an empty string.
                if (hasAccountDisplayValue(username)) {
                    subtitle = username.trim();
                } else if (hasAccountDisplayValue(email)) {
                    subtitle = email.trim();
                } else if (encryptedAccountNumber != null && !encryptedAccountNumber.isEmpty()) {
                    try {
                        // If decryption fails, the error is logged with the row id and the row
                        // still appears with a fallback subtitle.
                        subtitle = FusionCrypto.decrypt(encryptedAccountNumber);
                    } catch (Exception decryptProblem) {
                        Log.e("FusionAccounts", "Cannot decrypt account number for ID " + id, decryptProblem);
                        subtitle = "Account number unavailable";
                    }
                } else {
                    subtitle = "";
                }
                addItem("◈", CYAN, title, subtitle, () -> openPasswordDetails(id), () -> confirmDeletePassword(id, title));
            }
            if (visible == 0) addEmpty("No matching accounts");
        }
    }

    /**
     * Treats null, blank and the placeholders "na" and "n/a" (any case, surrounding spaces
     * ignored) as having no value; for example, " N/A " returns false.
     */
    private boolean hasAccountDisplayValue(String value) {
        if (value == null) return false;
        String cleaned = value.trim();
        return !cleaned.isEmpty()
                && !cleaned.equalsIgnoreCase("na")
                && !cleaned.equalsIgnoreCase("n/a");
    }

    /**
     * Adds a centred muted message as a row in the container; used for empty, no-match and error
     * states.
     */
    private void addEmpty(String text) { TextView t=new TextView(this); t.setText(text); t.setTextColor(MUTED); t.setTextSize(14); t.setGravity(Gravity.CENTER); t.setPadding(dp(8),dp(24),dp(8),dp(24)); tabItems.addView(t); }

    /**
     * Each row has a fixed-size icon badge, a title and subtitle column and a chevron. The column
     * has width 0 and weight 1, so it takes all remaining space and pushes the chevron to the end.
     */
    private void addItem(String icon,int iconColor,String title,String subtitle,Runnable onClick,Runnable onLongClick){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(12), dp(10), dp(12)); row.setBackgroundColor(0x330B2346);
        LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rowParams.bottomMargin=dp(5); tabItems.addView(row,rowParams);
        TextView badge=new TextView(this); badge.setText(icon); badge.setTextSize(23); badge.setTextColor(iconColor); badge.setGravity(Gravity.CENTER); row.addView(badge,new LinearLayout.LayoutParams(dp(42),dp(44)));
        LinearLayout copy=new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams copyParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); copyParams.leftMargin=dp(8); row.addView(copy,copyParams);
        TextView t=new TextView(this); t.setText(title); t.setTextColor(Color.WHITE); t.setTextSize(15); t.setTypeface(null,Typeface.BOLD); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); copy.addView(t);
        TextView s=new TextView(this); s.setText(subtitle); s.setTextColor(MUTED); s.setTextSize(12); s.setMaxLines(1); s.setEllipsize(TextUtils.TruncateAt.END); copy.addView(s);
        TextView chevron=new TextView(this); chevron.setText("›"); chevron.setTextColor(CYAN); chevron.setTextSize(26); row.addView(chevron);
        // A long-click listener is set only when a handler is given. It returns true to consume
        // the long press, so the tap action does not also fire.
        row.setClickable(true); row.setFocusable(true); row.setOnClickListener(v->onClick.run()); if(onLongClick!=null) row.setOnLongClickListener(v->{onLongClick.run();return true;});
    }
    /**
     * Converts dp to pixels and rounds; for example, at density 2.75, dp(12) gives 33.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Passes the tapped row's id under a different extra key for each target screen.
     */
    private void openAppointmentDetails(int id) { Intent intent = new Intent(this, AppointmentManager.class); intent.putExtra("VIEW_APPOINTMENT_ID", id); startActivity(intent); }
    private void openPasswordDetails(int id) { Intent intent = new Intent(this, PasswordManager.class); intent.putExtra("VIEW_ACCOUNT_ID", id); startActivity(intent); }
    private void openAppointmentEditor(int id) { Intent intent = new Intent(this, AppointmentManager.class); intent.putExtra("APPOINTMENT_ID", id); startActivity(intent); }
    /**
     * Sends "add" under the "action" extra; openScreen starts the same screens with no extras.
     */
    private void openAdd(Class<?> target) { Intent intent = new Intent(this, target); intent.putExtra("action", "add"); startActivity(intent); }
    private void openScreen(Class<?> target) { startActivity(new Intent(this, target)); }
}
