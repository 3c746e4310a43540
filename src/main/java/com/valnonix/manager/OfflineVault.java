/*
 * Shows a searchable list of offline records from the offline_vault table in FusionDatabase, with
 * dialogs to view, add, edit and delete them. onCreate builds the list screen, then either fills
 * it through refreshRecords or, when the launching intent asks for an add, edit or view action,
 * hides the list and opens that dialog at once. The three direct flags are shared by every dialog:
 * while any is set, closing or saving a dialog finishes the activity instead of returning to the
 * list. Every successful change to the table is followed by refreshRecords, so the cards match the
 * stored rows.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class OfflineVault extends FusionSectionScreen {
    /**
     * Colors are packed ARGB ints, and the leading ff byte makes each one fully opaque.
     */
    private static final int WHITE = 0xffffffff, CYAN = 0xff58dbff, MUTED = 0xffb7c7e6;
    private FusionDatabase database;
    private LinearLayout vaultList;
    private EditText search;
    private TextView recordCount;
    /**
     * Set once in onCreate from the intent; directEdit can also be set later by the Edit button of
     * a directly opened details dialog.
     */
    private boolean directAdd, directEdit, directView;

    @Override protected String screenTitle() { return "Offline Vault"; }
    @Override protected String screenDescription() { return "Manage your offline records."; }
    @Override protected String primaryAction() { return "Add Offline"; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new FusionDatabase(this);
        buildVaultList();
        directAdd = "add".equals(getIntent().getStringExtra("action"));
        // A missing extra yields the default -1, so any id of zero or more counts as a request;
        // VIEW_OFFLINE_ID follows the same rule.
        directEdit = getIntent().getIntExtra("OFFLINE_ID", -1) >= 0;
        directView = getIntent().getIntExtra("VIEW_OFFLINE_ID", -1) >= 0;
        if (directAdd || directEdit || directView) {
            // Opened straight into a dialog: hide the list screen behind it.
            View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            // buildVaultList has already called setContentView, so the first child is its main
            // column; only that list is hidden, not the dialog drawn over it.
            if (root != null) root.setVisibility(View.INVISIBLE);
            // View wins when both view and edit extras are present; edit passes OFFLINE_ID, while
            // add passes -1 to open an empty form.
            if (directView) showDetailsById(getIntent().getIntExtra("VIEW_OFFLINE_ID", -1));
            else showVaultDialog(directEdit ? getIntent().getIntExtra("OFFLINE_ID", -1) : -1);
        } else refreshRecords();
    }

    @Override protected void onPrimaryAction() { showVaultDialog(-1); }
    /**
     * Skipped in direct mode so the hidden list is not rebuilt behind a dialog; on a normal launch
     * this repeats the query so changes made elsewhere appear on return.
     */
    @Override protected void onResume() { super.onResume(); if (vaultList != null && !directAdd && !directEdit && !directView) refreshRecords(); }
    /**
     * Converts dp to pixels, rounded to nearest: at density 2.75, dp(15) is (int)(41.25 + 0.5) =
     * 41.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Shared rounded background with 15dp corners and a 1dp outline, used by cards, buttons and
     * fields.
     */
    private GradientDrawable bg(int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(15)); d.setStroke(dp(1), stroke); return d; }
    private TextView label(String s, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD); return t; }
    private Button listButton(String s) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(13); b.setBackground(bg(0xff18345d, 0xff3b6a9c)); return b; }

    private void buildVaultList() {
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(0xff050b21);
        main.setPadding(dp(16), dp(14), dp(16), dp(8));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = label("‹  Dashboard", 16, CYAN, true); back.setPadding(dp(4), dp(12), dp(8), dp(12));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(0, dp(50), 1));
        Button add = listButton("+ Add Offline"); top.addView(add, new LinearLayout.LayoutParams(dp(160), dp(48)));
        add.setOnClickListener(v -> showVaultDialog(-1));
        main.addView(top);
        TextView title = label("Offline Vault", 27, WHITE, true); title.setPadding(0, dp(14), 0, dp(6)); main.addView(title);
        recordCount = label("", 13, MUTED, false); main.addView(recordCount);
        search = new EditText(this); search.setSingleLine(true); search.setHint("Search offline records");
        search.setHintTextColor(MUTED); search.setTextColor(WHITE); search.setTextSize(15); search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setPadding(dp(14), 0, dp(14), 0); search.setBackground(bg(0xff111c3a, 0xff304e79));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); sp.topMargin = dp(18); main.addView(search, sp);
        // Each text change reruns refreshRecords, which queries the whole table again and rebuilds
        // every card.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ refreshRecords(); } public void afterTextChanged(Editable s){} });
        ScrollView scroll = new ScrollView(this); vaultList = new LinearLayout(this); vaultList.setOrientation(LinearLayout.VERTICAL); vaultList.setPadding(0, dp(16), 0, dp(24));
        // Height 0 with weight 1 makes the scroll view take all space left below the search field.
        scroll.addView(vaultList); main.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(main);
    }

    /**
     * Clears the list, reads every row sorted by title ignoring case, filters the rows in Java and
     * adds one card per row that is kept.
     */
    private void refreshRecords() {
        if (vaultList == null) return;
        vaultList.removeAllViews();
        // The filter and each value are both lowercased with Locale.ROOT, so a search for "  Safe
        // " becomes "safe" and matches the title "Home SAFE".
        String filter = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int count = 0;
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT id,title,account_number,combination,keycode,serial_number,notes FROM offline_vault ORDER BY title COLLATE NOCASE", null)) {
            while (c.moveToNext()) {
                int id = c.getInt(0); String title = c.getString(1), acct = c.getString(2), combo = c.getString(3), key = c.getString(4), serial = c.getString(5), notes = c.getString(6);
                // An empty filter keeps every row; otherwise a row stays if any of the six text
                // columns contains it, so the combination and keycode are searchable even though
                // cards never show them.
                if (!filter.isEmpty() && !(matches(title, filter) || matches(acct, filter) || matches(combo, filter) || matches(key, filter) || matches(serial, filter) || matches(notes, filter))) continue;
                count++;
                LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(14), dp(16), dp(14));
                card.setBackground(bg(0xff111d3b, 0xff31598c)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cp.bottomMargin = dp(12); vaultList.addView(card, cp);
                card.addView(label(title, 19, WHITE, true));
                TextView meta = label("Offline record", 14, MUTED, false); meta.setPadding(0, dp(5), 0, dp(9)); card.addView(meta);
                LinearLayout row = new LinearLayout(this); Button view = listButton("View"), edit = listButton("Edit"), delete = listButton("Delete");
                for (Button b : new Button[]{view, edit, delete}) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.setMargins(dp(2), 0, dp(2), 0); row.addView(b, lp); }
                // id and title are per-row locals, so each listener keeps its own record; a long
                // press on the card opens the same delete prompt as the Delete button.
                card.addView(row); view.setOnClickListener(v -> showDetailsById(id)); edit.setOnClickListener(v -> showVaultDialog(id)); delete.setOnClickListener(v -> confirmDelete(id, title)); card.setOnLongClickListener(v -> { confirmDelete(id, title); return true; });
            }
        } catch (Exception e) { Toast.makeText(this, "Unable to load offline records: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        // Chooses the singular only for exactly one: 1 gives "1 saved offline record", while 0 or
        // 2 give "records".
        recordCount.setText(count + (count == 1 ? " saved offline record" : " saved offline records"));
        // The empty message depends on whether a filter is active, telling "nothing saved" apart
        // from "nothing matched".
        if (count == 0) { TextView empty = label(filter.isEmpty() ? "No offline records saved yet.\nTap Add Offline to create one." : "No offline records found.", 16, MUTED, false); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(8), dp(60), dp(8), dp(60)); vaultList.addView(empty); }
    }
    /**
     * A null column value never matches any filter.
     */
    private boolean matches(String value, String filter) { return value != null && value.toLowerCase(Locale.ROOT).contains(filter); }

    /**
     * Loads one row by id through a bound parameter; when no row exists and the screen was opened
     * straight into this view, the activity closes because no list is visible behind it.
     */
    private void showDetailsById(int id) {
        try (Cursor c = database.getReadableDatabase().query("offline_vault", new String[]{"title", "account_number", "combination", "keycode", "serial_number", "notes"}, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) { Toast.makeText(this, "Offline record not found", Toast.LENGTH_SHORT).show(); if (directView) finish(); return; }
            String title = c.getString(0); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(18), dp(8), dp(18), dp(18)); addDetail(body, "Acct #", c.getString(1)); addDetail(body, "Combination", c.getString(2)); addDetail(body, "Keycode", c.getString(3)); addDetail(body, "Serial Number", c.getString(4)); addDetail(body, "Notes", c.getString(5));
            // Close and a back-press cancel finish the activity only in direct view mode; Edit
            // opens the form on top of this dialog for the same id.
            ScrollView sv = new ScrollView(this); sv.addView(body); new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title).setView(sv).setNegativeButton("Close", (d, w) -> { if (directView) finish(); }).setPositiveButton("Edit", (d, w) -> { if (directView) directEdit = true; showVaultDialog(id); }).setOnCancelListener(d -> { if (directView) finish(); }).show();
        } catch (Exception e) { Toast.makeText(this, "Unable to view offline record: " + e.getMessage(), Toast.LENGTH_LONG).show(); if (directView) finish(); }
    }
    /**
     * A null or blank value is shown as "None", and the text is selectable so values can be
     * copied.
     */
    private void addDetail(LinearLayout parent, String name, String value) { parent.addView(caption(name)); TextView v = label(value == null || value.trim().isEmpty() ? "None" : value, 16, WHITE, false); v.setTextIsSelectable(true); v.setBackground(bg(0xff101b38, 0xff35547b)); v.setPadding(dp(12), dp(12), dp(12), dp(12)); parent.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
    /**
     * The list refreshes and the toast appears only when a row was actually removed; if the id is
     * already gone, nothing happens.
     */
    private void confirmDelete(int id, String title) { new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete offline record?").setMessage("Permanently delete \"" + title + "\"?").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> { try { if (database.getWritableDatabase().delete("offline_vault", "id=?", new String[]{String.valueOf(id)}) > 0) { refreshRecords(); Toast.makeText(this, "Offline record deleted", Toast.LENGTH_SHORT).show(); } } catch (Exception e) { Toast.makeText(this, "Unable to delete offline record", Toast.LENGTH_LONG).show(); } }).show(); }
    private TextView caption(String s) { TextView t = label(s, 14, CYAN, true); t.setPadding(0, dp(10), 0, dp(4)); return t; }
    /**
     * Adds a caption and a field to the parent; multi-line fields are 110dp tall with text
     * starting at the top, while single-line fields capitalize sentences.
     */
    private EditText edit(LinearLayout parent, String hint, boolean multiLine) { parent.addView(caption(hint)); EditText e = new EditText(this); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setTextSize(16); e.setHint(hint); e.setSingleLine(!multiLine); e.setInputType(multiLine ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); e.setBackground(bg(0xff101b38, 0xff35547b)); e.setPadding(dp(12), dp(10), dp(12), dp(10)); if (multiLine) { e.setMinLines(3); e.setGravity(Gravity.TOP | Gravity.START); } parent.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, dp(multiLine ? 110 : 52))); return e; }

    /**
     * A negative editId means add; zero or more loads that row into the fields before the dialog
     * is built.
     */
    public void showVaultDialog(int editId) {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(18), dp(8), dp(18), dp(18)); ScrollView sv = new ScrollView(this); sv.setFillViewport(false); sv.addView(form);
        EditText name = edit(form, "Record Name", false), account = edit(form, "Acct #", false), combination = edit(form, "Combination", false), keycode = edit(form, "Keycode", false), serial = edit(form, "Serial Number", false), notes = edit(form, "Notes", true);
        if (editId >= 0) {
            try (Cursor c = database.getReadableDatabase().query("offline_vault", new String[]{"title", "account_number", "combination", "keycode", "serial_number", "notes"}, "id=?", new String[]{String.valueOf(editId)}, null, null, null)) {
                // When the row is missing or the read fails, the method returns before any dialog
                // exists, so in direct mode it must finish the activity itself.
                if (c.moveToFirst()) { name.setText(c.getString(0)); account.setText(c.getString(1)); combination.setText(c.getString(2)); keycode.setText(c.getString(3)); serial.setText(c.getString(4)); notes.setText(c.getString(5)); }
                else { Toast.makeText(this, "Offline record not found", Toast.LENGTH_SHORT).show(); if (directAdd || directEdit || directView) finish(); return; }
            } catch (Exception e) { Toast.makeText(this, "Unable to load offline record: " + e.getMessage(), Toast.LENGTH_LONG).show(); if (directAdd || directEdit || directView) finish(); return; }
        }
        // The positive button gets no listener here because a builder listener always dismisses
        // the dialog; the real listener is attached in onShowListener so a failed check can keep
        // the form open.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(editId < 0 ? "Add Offline" : "Edit Offline").setView(sv).setNegativeButton("Cancel", null).setPositiveButton(editId < 0 ? "Save" : "Update", null).create();
        dialog.setOnCancelListener(d -> { if (directAdd || directEdit || directView) finish(); });
        // Buttons exist only once the dialog is shown, which is why listeners are set here; in
        // direct mode Cancel finishes the activity instead of revealing the hidden list.
        dialog.setOnShowListener(d -> { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> { if (directAdd || directEdit || directView) finish(); else dialog.dismiss(); }); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Only the record name is required; an empty name flags the field and returns with the
            // dialog still open.
            String recordName = name.getText().toString().trim(); if (recordName.isEmpty()) { name.setError("Record Name required"); name.requestFocus(); return; }
            // All fields are trimmed; updated_at is written on both insert and update in epoch
            // milliseconds, and created_at is added only for inserts.
            long now = System.currentTimeMillis(); ContentValues row = new ContentValues(); row.put("title", recordName); row.put("account_number", account.getText().toString().trim()); row.put("combination", combination.getText().toString().trim()); row.put("keycode", keycode.getText().toString().trim()); row.put("serial_number", serial.getText().toString().trim()); row.put("notes", notes.getText().toString().trim()); row.put("updated_at", now);
            // An update that changes anything other than exactly one row is turned into an
            // exception, so the catch shows an error and the form stays open for another try.
            try { SQLiteDatabase writable = database.getWritableDatabase(); if (editId < 0) { row.put("created_at", now); writable.insertOrThrow("offline_vault", null, row); } else if (writable.update("offline_vault", row, "id=?", new String[]{String.valueOf(editId)}) != 1) throw new IllegalStateException("Offline record not found"); }
            catch (Exception e) { Toast.makeText(this, "Unable to save offline record: " + e.getMessage(), Toast.LENGTH_LONG).show(); return; }
            // In list mode the dialog is dismissed and the cards are rebuilt so the saved record
            // appears at its sorted position.
            Toast.makeText(this, "Offline record saved", Toast.LENGTH_SHORT).show(); if (directAdd || directEdit || directView) finish(); else { dialog.dismiss(); refreshRecords(); }
        }); });
        dialog.show();
    }

    /**
     * Closes the database helper before the activity is torn down; the null check covers a failure
     * before onCreate assigned it.
     */
    @Override protected void onDestroy() { if (database != null) database.close(); super.onDestroy(); }
}
