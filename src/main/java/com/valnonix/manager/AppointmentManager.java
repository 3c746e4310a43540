/*
 * Shows the saved appointments as a searchable list of cards, and lets the user view, add, edit
 * and delete them through dialogs that are built in code. onCreate builds the list page first. It
 * then either fills the list or, when the launching intent asks for a specific view, add or edit
 * action, hides the page and opens that dialog at once. In that direct mode the three flags make
 * every closing path finish the activity instead of returning to the hidden list. Each insert,
 * update or delete of a row is paired with NotificationScheduler calls for the same row id, and
 * the list is reloaded from the database after changes.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Gives FusionSectionScreen its title, description and primary-action text through the overrides
 * below. It then installs its own page with setContentView inside buildAppointmentList, so the
 * visible content is that page.
 */
public class AppointmentManager extends FusionSectionScreen {
    /**
     * ARGB text colors shared by the list builders and the form builders.
     */
    private static final int CYAN = 0xFF58DBFF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFB7C7E6;

    /**
     * Created in onCreate and closed in onDestroy. Every query, insert, update and delete in this
     * class goes through this one instance.
     */
    private FusionDatabase database;
    /**
     * Card container that refreshAppointments clears and refills. It stays null until
     * buildAppointmentList runs, which is why refreshAppointments checks it before touching the
     * views.
     */
    private LinearLayout appointmentList;
    /**
     * Shows how many rows passed the current search filter, not the total row count.
     */
    private TextView appointmentCount;
    /**
     * Its trimmed, lowercased text is the filter that refreshAppointments applies on every
     * rebuild.
     */
    private EditText search;
    /**
     * Set once in onCreate from the launching intent. While this flag or directEdit is true,
     * cancelling or saving the form finishes the activity instead of dismissing back to the list.
     * While any of the three flags is true, onResume skips refreshing the hidden list.
     */
    private boolean directAdd;
    private boolean directEdit;
    /**
     * When true, Close and cancel in the details dialog finish the activity. Edit in that dialog
     * also turns on directEdit so that the form it opens closes the activity too.
     */
    private boolean directView;

    @Override
    protected String screenTitle() {
        return "Appointment Reminder";
    }

    @Override
    protected String screenDescription() {
        return "Manage upcoming appointments and reminders.";
    }

    @Override
    protected String primaryAction() {
        // Label for the superclass primary action. onPrimaryAction opens the same empty add form
        // as the "+ Add Appointment" button on the list page.
        return "Add Appointment";
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must exist before buildAppointmentList triggers any refresh, because refreshAppointments
        // reads from it straight away.
        database = new FusionDatabase(this);
        // Runs before the direct-mode check, because that check hides child 0 of the content view,
        // which is the page installed here.
        buildAppointmentList();
        // Only the exact string "add" turns on direct add. A missing extra yields null, and equals
        // then returns false.
        directAdd = "add".equals(getIntent().getStringExtra("action"));
        // Two extra names are accepted for the edit id, with -1 meaning absent. "APPOINTMENT_ID"
        // is read first, and "appointmentId" is consulted only when that gives a negative value.
        int requestedId = getIntent().getIntExtra(
                "APPOINTMENT_ID",
                -1
        );
        if (requestedId < 0) {
            requestedId = getIntent().getIntExtra("appointmentId", -1);
        }
        // Any non-negative id, including 0, counts as a request to edit that row.
        directEdit = requestedId >= 0;

        int viewId =
                getIntent().getIntExtra(
                        "VIEW_APPOINTMENT_ID",
                        -1
                );
        // A separate extra selects read-only viewing. Its id is passed to
        // showAppointmentDetailsById instead of the edit form.
        directView = viewId >= 0;
        // View takes precedence over both edit and add, and edit takes precedence over add. For
        // example, action=add together with APPOINTMENT_ID=4 opens the edit form for row 4, not an
        // empty form.
        if (directAdd || directEdit || directView) {
            // Hide the list while a direct dialog is shown on top of it
            ViewGroup root = findViewById(android.R.id.content);
            // Child 0 is the page set by buildAppointmentList. INVISIBLE keeps its layout in place
            // but stops it showing behind the dialog, and nothing in this class makes it visible
            // again.
            final View content = root.getChildAt(0);
            if (content != null) {
                content.setVisibility(
                        View.INVISIBLE
                );
            }
            if (directView) {
                showAppointmentDetailsById(viewId);
            } else {
                showAppointmentDialog(directEdit ? requestedId : -1);
            }
        } else {
            // A normal launch shows the list, filled from the database with an empty filter.
            refreshAppointments();
        }
    }

    @Override
    protected void onPrimaryAction() {
        // Opens the add form (id -1) on top of the visible list. Saving therefore dismisses the
        // form and refreshes the list, unless a direct flag is set.
        showAppointmentDialog(-1);
    }

    @Override
    protected void onResume() {
        // Reloads the list whenever the activity comes back to the foreground, so rows changed
        // elsewhere, such as another screen, appear. Direct mode is excluded because its list is
        // hidden and the activity ends with its dialog.
        super.onResume();

        if (
                appointmentList != null &&
                !directAdd &&
                !directEdit &&
                !directView
        ) {
            refreshAppointments();
        }
    }

    /**
     * Builds an unattached TextView with the given size in sp and color. The caller adds it to a
     * parent. Bold is applied only when requested, otherwise the default typeface stays.
     */
    private TextView listText(
            String text,
            int size,
            int color,
            boolean bold
    ) {
        TextView view = new TextView(this);

        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);

        if (bold) {
            view.setTypeface(
                    null,
                    Typeface.BOLD
            );
        }

        return view;
    }

    /**
     * Builds the rounded outlined button used for the header add button and for each card's View,
     * Edit and Delete actions. Caps are turned off so labels keep their written case.
     */
    private Button listButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setTextSize(13);
        button.setBackground(
                bg(
                        0xFF18345D,
                        0xFF3B6A9C
                )
        );

        return button;
    }

    /**
     * Builds the whole list page in code: a header row with the back link and add button, the
     * title, the count label, the search field, and a scroll view holding appointmentList. It
     * assigns appointmentCount, search and appointmentList, which refreshAppointments depends on.
     * It does not load any rows itself.
     */
    private void buildAppointmentList() {
        LinearLayout page =
                new LinearLayout(this);
        page.setOrientation(
                LinearLayout.VERTICAL
        );
        page.setBackgroundColor(
                0xFF050B21
        );
        page.setPadding(
                dp(16),
                dp(14),
                dp(16),
                dp(8)
        );
        LinearLayout top =
                new LinearLayout(this);
        top.setGravity(
                Gravity.CENTER_VERTICAL
        );
        TextView back =
                listText(
                        "‹  Dashboard",
                        16,
                        CYAN,
                        true
                );
        back.setPadding(
                dp(4),
                dp(12),
                dp(8),
                dp(12)
        );
        // The back link only finishes this activity, returning to whatever launched it.
        back.setOnClickListener(
                v -> finish()
        );
        // Width 0 with weight 1 lets the back link take all width left over beside the fixed 160dp
        // add button.
        top.addView(
                back,
                new LinearLayout.LayoutParams(
                        0,
                        dp(50),
                        1
                )
        );
        Button add =
                listButton(
                        "+ Add Appointment"
                );
        top.addView(
                add,
                new LinearLayout.LayoutParams(
                        dp(160),
                        dp(48)
                )
        );
        add.setOnClickListener(
                v -> showAppointmentDialog(-1)
        );
        page.addView(top);
        TextView title =
                listText(
                        "Appointment Reminder",
                        27,
                        WHITE,
                        true
                );
        title.setPadding(
                0,
                dp(14),
                0,
                dp(6)
        );
        page.addView(title);
        // Starts empty and is filled in by the first refreshAppointments call.
        appointmentCount =
                listText(
                        "",
                        13,
                        MUTED,
                        false
                );
        page.addView(appointmentCount);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(
                "Search title, category, notes"
        );
        search.setHintTextColor(
                MUTED
        );
        search.setTextColor(WHITE);
        search.setTextSize(15);
        search.setInputType(
                InputType.TYPE_CLASS_TEXT
        );
        search.setImeOptions(
                EditorInfo.IME_ACTION_SEARCH
        );
        search.setPadding(
                dp(14),
                0,
                dp(14),
                0
        );
        search.setBackground(
                bg(
                        0xFF111C3A,
                        0xFF304E79
                )
        );
        // The search field spans the page width at a fixed 52dp height.
        LinearLayout.LayoutParams searchParams =
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        dp(52)
                );
        searchParams.topMargin = dp(18);
        page.addView(
                search,
                searchParams
        );
        // Every text change, including each typed or deleted character, re-runs the full database
        // query and rebuilds all cards with the new filter.
        search.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                    refreshAppointments();
                }

                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override
                public void afterTextChanged(
                        Editable s
                ) {
                }
            }
        );
        // Only appointmentList scrolls. The header, title, count and search field stay fixed above
        // it.
        ScrollView scroll =
                new ScrollView(this);
        appointmentList =
                new LinearLayout(this);
        appointmentList.setOrientation(
                LinearLayout.VERTICAL
        );
        appointmentList.setPadding(
                0,
                dp(16),
                0,
                dp(24)
        );
        scroll.addView(
                appointmentList
        );
        // Height 0 with weight 1 makes the scroll view fill whatever vertical space is left below
        // the search field.
        page.addView(
                scroll,
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        0,
                        1
                )
        );
        setContentView(page);
    }

    /**
     * Rebuilds every card from scratch. It clears the container, queries all appointments in
     * display order, drops rows that fail the search filter, and adds a card with View, Edit and
     * Delete actions for each remaining row. It then updates the count label and adds an
     * empty-state message when nothing was shown. It does nothing before buildAppointmentList has
     * run.
     */
    private void refreshAppointments() {
        if (appointmentList == null) {
            return;
        }

        appointmentList.removeAllViews();
        // The filter is trimmed and lowercased with Locale.ROOT to match matches(). For example, "
        // DENT " becomes "dent" and matches the category "Dentist".
        String query =
                search == null
                        ? ""
                        : search.getText()
                .toString()
                .trim()
                .toLowerCase(
                        Locale.ROOT
                );
        // Counts only rows that pass the filter and get a card. It drives both the count label and
        // the empty-state message.
        int visible = 0;

        // Upcoming appointments first (soonest first), then past ones (most recent first)
        try (
                Cursor cursor =
                        database.getReadableDatabase()
                                .rawQuery(
                                        "SELECT id,title,appointment_time,category,notes," +
                                        "reminder_enabled,reminder_minutes,is_recurring," +
                                "repeat_type FROM appointments ORDER BY " +
                                        "CASE WHEN appointment_time >= ? THEN 0 ELSE 1 END, " +
                                        "CASE WHEN appointment_time >= ? THEN appointment_time END ASC, " +
                                        "CASE WHEN appointment_time < ? THEN appointment_time END DESC",
                                new String[]{
                                        String.valueOf(
                                                System.currentTimeMillis()
                                        ),
                                        String.valueOf(
                                                System.currentTimeMillis()
                                        ),
                                        String.valueOf(
                                                System.currentTimeMillis()
                                        )
                                }
                        )
        ) {
            // With now at 1000 and stored times 500, 800, 1500 and 3000, rows arrive as 1500,
            // 3000, 800, 500. The first CASE splits upcoming from past rows. Within each group,
            // the CASE that does not apply yields NULL for every row, so only the other CASE
            // orders it.
            while (cursor.moveToNext()) {
                // Column indexes follow the SELECT list order: id 0, title 1, appointment_time 2,
                // and so on up to repeat_type 8.
                final int id = cursor.getInt(0);
                String title =
                        cursor.getString(1);
                long when =
                        cursor.getLong(2);
                String category =
                        cursor.getString(3);
                String notes =
                        cursor.getString(
                                4
                        );
                // Stored flags are treated as true for any nonzero integer.
                final boolean reminder =
                        cursor.getInt(5)
                                != 0;
                final int minutes =
                        cursor.getInt(
                                6
                        );
                final boolean recurring =
                        cursor.getInt(7)
                                != 0;
                final String repeatType =
                        cursor.getString(
                                8
                        );

                // With an empty filter every row is shown. Otherwise a row is kept when its title,
                // category or notes contains the filter text, and null fields never match.
                if (
                        !query.isEmpty()
                ) {
                    if (
                            !matches(
                                    title,
                                    query
                            ) &&
                            !matches(
                                    category,
                                    query
                            ) &&
                            !matches(
                                    notes,
                                    query
                            )
                    ) {
                        continue;
                    }
                }

                visible++;
                // Each appointment gets its own vertical card. The card is added to the list
                // before its children, so cards appear in cursor order.
                LinearLayout row =
                        new LinearLayout(this);
                row.setOrientation(
                        LinearLayout.VERTICAL
                );
                row.setPadding(
                        dp(16),
                        dp(14),
                        dp(16),
                        dp(14)
                );
                row.setBackground(
                        bg(
                                0xFF111D3B,
                                0xFF31598C
                        )
                );
                LinearLayout.LayoutParams
                        rowParams =
                        new LinearLayout.LayoutParams(
                                MATCH_PARENT,
                                WRAP_CONTENT
                        );
                // Stacks cards with a 12dp gap; each card is as tall as its content.
                rowParams.bottomMargin =
                        dp(12);
                appointmentList.addView(
                        row,
                        rowParams
                );
                row.addView(
                        listText(
                                title,
                                19,
                                WHITE,
                                true
                        )
                );
                // Formats the stored epoch milliseconds in the device's default locale, with a
                // medium date style and a short time style.
                String date =
                        DateFormat
                                .getDateTimeInstance(
                                        DateFormat.MEDIUM,
                                        DateFormat.SHORT
                                )
                                .format(
                                        new Date(
                                                when
                                        )
                                );
                // Past or Upcoming is decided against the clock when the card is drawn, so the
                // label can change on the next refresh without the row changing.
                String subtitle =
                        date
                                + (when <
                                System
                                        .currentTimeMillis()
                                ? "  •  Past"
                                : "  •  Upcoming");

                // The category is appended only when it has non-blank text. A null or blank
                // category leaves just the date and status.
                if (
                        category != null &&
                        !category.trim()
                                .isEmpty()
                ) {
                    subtitle += "  •  " + category;
                }

                TextView d =
                        listText(
                                subtitle,
                                14,
                                MUTED,
                                false
                        );
                d.setPadding(
                        0,
                        dp(5),
                        0,
                        dp(9)
                );
                row.addView(d);
                LinearLayout actions =
                        new LinearLayout(this);
                Button view =
                        listButton("View");
                Button edit =
                        listButton("Edit");
                Button delete =
                        listButton(
                                "Delete"
                        );

                // The three action buttons share the row width equally, with weight 1 each and a
                // 2dp margin on either side.
                for (
                        Button b :
                        new Button[]{
                                view,
                                edit,
                                delete
                        }
                ) {
                    LinearLayout.LayoutParams
                            buttonParams =
                            new LinearLayout.LayoutParams(
                                    0,
                                    dp(44),
                                    1
                            );

                    buttonParams.setMargins(
                            dp(2),
                            0,
                            dp(2),
                            0
                    );

                    actions.addView(
                            b,
                            buttonParams
                    );
                }

                row.addView(actions);

                // View passes the already formatted date and loaded fields, so the details show
                // exactly what was read when the list was last rebuilt.
                view.setOnClickListener(
                        v ->
                                showAppointmentDetails(
                                        id,
                                        title,
                                        date,
                                        category,
                                        notes,
                                        reminder,
                                        minutes,
                                        recurring,
                                        repeatType
                                )
                );
                // Edit reopens the form for this row id. The form reloads the row from the
                // database rather than reusing these card values.
                edit.setOnClickListener(
                        v -> showAppointmentDialog(id)
                );
                delete.setOnClickListener(
                        v -> confirmAppointmentDelete(id, title)
                );
                // A long press on the card opens the same delete confirmation as the Delete
                // button.
                row.setOnLongClickListener(
                        v -> {
                            confirmAppointmentDelete(id, title);
                            return true;
                        }
                );
            }
        } catch (Exception ex) {
            // Any query or view-building failure is reported as a toast. Cards added before the
            // failure stay, and the count below still reflects them.
            Toast.makeText(
                            this,
                            "Unable to load appointments: "
                                    + ex.getMessage(),
                            Toast.LENGTH_LONG
                    )
                    .show();
        }

        // For example, 1 gives "1 saved appointment" and 0 or 3 use the plural. With a filter
        // active, this is the number of matches.
        appointmentCount.setText(
                visible +
                (visible == 1
                        ? " saved appointment"
                        : " saved appointments")
        );

        // The wording depends on the filter: an empty filter means the table has no rows, while a
        // non-empty one means nothing matched.
        if (visible == 0) {
            TextView empty =
                    listText(
                            query.isEmpty()
                                    ? "No appointments saved yet.\nTap Add Appointment to create one."
                                    : "No appointments found.",
                            16,
                            MUTED,
                            false
                    );

            empty.setGravity(
                    Gravity.CENTER
            );
            empty.setPadding(
                    dp(8),
                    dp(60),
                    dp(8),
                    dp(60)
            );

            appointmentList.addView(
                    empty
            );
        }
    }

    /**
     * Case-insensitive containment test that treats a null field as not matching. The query must
     * already be lowercased, as refreshAppointments prepares it.
     */
    private boolean matches(
            String value,
            String query
    ) {
        return value != null &&
                value.toLowerCase(
                        Locale.ROOT
                ).contains(query);
    }

    /**
     * Shows one appointment read-only from values the caller already has, with no database access
     * here. It is reached from a card's View button or from showAppointmentDetailsById. Its Edit
     * button hands the id to showAppointmentDialog, which reloads the row itself.
     */
    private void showAppointmentDetails(
            int id,
            String title,
            String date,
            String category,
            String notes,
            boolean reminder,
            int minutes,
            boolean recurring,
            String repeatType
    ) {
        // A null category prints as empty and empty notes print as "None". The reminder line shows
        // the stored minutes only when the reminder flag is on.
        String message =
                "Date & time: " + date + "\n" +
                "Category: " + (category == null ? "" : category) + "\n" +
                "Reminder: " + (
                        reminder
                                ? minutes + " minutes before"
                                : "Off"
                ) + "\n" +
                "Recurring: " + (
                        !recurring
                                ? "No"
                                : repeatType
                ) + "\n\n" +
                "Notes: " + (
                        notes == null ||
                        notes.isEmpty()
                                ? "None"
                                : notes
                );

        new AlertDialog.Builder(
                        this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK
                ).setTitle(
                        title
                ).setMessage(
                        message
                ).setNegativeButton(
                        "Close",
                        (d, w) -> {
                            // In direct view mode, closing the details is the end of the activity
                            // because no list is visible behind it. From the list, Close just
                            // dismisses.
                            if (directView) {
                                finish();
                            }
                        }
                )
                .setPositiveButton(
                        "Edit",
                (d, w) -> {
                    // Switching to direct edit makes the form that opens next finish the activity
                    // on cancel or save. Without this, a direct view would drop back to the
                    // hidden, empty page.
                    if (
                            directView
                    ) {
                        directEdit =
                                true;
                    }

                    showAppointmentDialog(
                            id
                    );
                }
                )
                .setOnCancelListener(
                        d -> {
                            // Back or an outside tap cancels rather than pressing Close, so the
                            // same finish is needed here for direct view mode.
                            if (directView) {
                                finish();
                            }
                        }
                )
                .show();
    }

    /**
     * Loads one row by id for direct view mode and hands it to showAppointmentDetails. If the row
     * is missing or the query fails, it shows a toast and finishes, since the list behind it is
     * hidden.
     */
    private void showAppointmentDetailsById(
            int id
    ) {
        try (
                Cursor cursor =
                        database.getReadableDatabase()
                                .query(
                                        "appointments",
                                        new String[]{
                                                "title",
                                                "appointment_time",
                                                "category",
                                                "notes",
                                                "reminder_enabled",
                                                "reminder_minutes",
                                                "is_recurring",
                                                "repeat_type"
                                        },
                                        "id=?",
                                        new String[]{
                                                String.valueOf(
                                                        id
                                                )
                                        },
                                        null,
                                        null,
                                        null
                                )
        ) {
            // moveToFirst is false when no row has this id, which leads to the not-found branch.
            if (
                    cursor.moveToFirst()
            ) {
                // Indexes here follow this query's projection, which leaves out id. Title is 0 and
                // appointment_time is 1, one lower than in refreshAppointments.
                String date =
                        DateFormat
                                .getDateTimeInstance(
                                        DateFormat.MEDIUM,
                                        DateFormat.SHORT
                                )
                                .format(
                                        new Date(
                                                cursor.getLong(
                                                        1
                                                )
                                        )
                                );

                showAppointmentDetails(
                        id,
                        cursor.getString(
                                0
                        ),
                        date,
                        cursor.getString(
                                2
                        ),
                        cursor.getString(
                                3
                        ),
                        cursor.getInt(
                                4
                        ) != 0,
                        cursor.getInt(
                                5
                        ),
                        cursor.getInt(
                                6
                        ) != 0,
                        cursor.getString(
                                7
                        )
                );
            } else {
                Toast.makeText(
                        this,
                        "Appointment not found",
                        Toast.LENGTH_SHORT
                )
                        .show();

                // This method is only called in direct view mode, so there is nothing to return to
                // and the activity ends.
                finish();
            }
        } catch (Exception ex) {
            Toast.makeText(
                            this,
                            "Unable to view appointment: "
                                    + ex.getMessage(),
                            Toast.LENGTH_LONG
                    )
                    .show();

            finish();
        }
    }

    /**
     * Asks before deleting one row. A confirmed delete removes the row, cancels its reminder
     * through NotificationScheduler, and reloads the list.
     */
    private void confirmAppointmentDelete(
            int id,
            String title
    ) {
        // The row title is shown inside quotes so the user can see which appointment is affected.
        // A null listener on Cancel just dismisses.
        new AlertDialog.Builder(
                        this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK
                )
                .setTitle(
                        "Delete appointment?"
                )
                .setMessage(
                        "Permanently delete \"" +
                        title +
                        "\" and cancel its reminder?"
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        "Delete",
                        (d, w) -> {
                            try {
                                // delete returns the number of rows removed, which is 0 when the
                                // id no longer exists.
                                int removed =
                                        database.getWritableDatabase()
                                                .delete(
                                                        "appointments",
                                                        "id=?",
                                                        new String[]{
                                                                String.valueOf(
                                                                        id
                                                                )
                                                        }
                                                );

                                // The reminder is cancelled and the list refreshed only when a row
                                // was actually removed. When nothing matched, nothing else happens
                                // and no message is shown.
                                if (
                                        removed > 0
                                ) {
                                    NotificationScheduler.cancelReminder(
                                            this,
                                            id
                                    );

                                    refreshAppointments();

                                    Toast.makeText(
                                            this,
                                            "Appointment deleted",
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            } catch (Exception ex) {
                                // A database error leaves both the row and the list as they were,
                                // and only shows a toast.
                                Toast.makeText(
                                        this,
                                        "Unable to delete appointment",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                )
                .show();
    }

    /**
     * Builds and shows the add form (id < 0) or the edit form (id ≥ 0). Form state lives in local
     * views and the two Calendars, which the picker and save lambdas capture. In edit mode the row
     * is loaded first, and the dialog is never shown if loading fails. Save validates the fields,
     * writes the row, replaces its reminder, and then finishes or refreshes depending on the
     * direct flags.
     */
    public void showAppointmentDialog(
            int id
    ) {
        int p = dp(18);
        LinearLayout root =
                new LinearLayout(this);
        root.setOrientation(
                LinearLayout.VERTICAL
        );
        root.setPadding(
                p,
                dp(8),
                p,
                dp(18)
        );

        // Wrapping the form in a ScrollView keeps every field reachable inside the dialog when the
        // recurrence fields are shown.
        ScrollView scroll =
                new ScrollView(this);
        scroll.setFillViewport(
                false
        );
        scroll.addView(root);

        EditText title =
                edit(
                        root,
                        "Appointment title",
                        false
                );

        // The chosen label text is stored as the category. On load, select matches it
        // case-insensitively, and an unknown stored value leaves the first option selected.
        Spinner category =
                spinner(
                        root,
                        "Category",
                        new String[]{
                                "Doctor",
                                "Dentist",
                                "Attorney",
                                "Business",
                                "School",
                                "Personal",
                                "Meeting",
                                "Other"
                        }
                );

        // A new appointment defaults to the current moment with seconds and milliseconds cleared.
        // An edit replaces this with the stored time before anything is shown.
        Calendar when =
                Calendar.getInstance();
        when.set(
                Calendar.SECOND,
                0
        );
        when.set(
                Calendar.MILLISECOND,
                0
        );
        // Holds the recurrence end date. Its initial value only seeds the date picker, and
        // endSelected records whether the user or the loaded row actually set it.
        Calendar end =
                Calendar.getInstance();
        // A one-element array gives the picker and save lambdas a mutable flag, since a plain
        // local boolean captured by a lambda cannot be reassigned.
        final boolean[] endSelected = {false};
        TextView whenDate =
                clickable(root);
        TextView whenTime =
                clickable(root);

        // Redraws both labels from the calendar. It runs after every picker change and once before
        // the dialog shows.
        Runnable refreshWhen =
            () -> {
                whenDate.setText(
                        "Date: " +
                                format(
                                        when,
                                        "EEEE, MMM dd, yyyy"
                                )
                );

                whenTime.setText(
                        "Time: " +
                                format(
                                        when,
                                        "hh:mm a"
                                )
                );
            };

        // The picker opens on the current date and writes back year, zero-based month and day. The
        // time of day is left unchanged.
        whenDate.setOnClickListener(
            v ->
                    new DatePickerDialog(
                            this,
                            (picker, y, m, d) -> {
                                when.set(
                                        y,
                                        m,
                                        d
                                );
                                refreshWhen.run();
                            },
                            when.get(
                                    Calendar.YEAR
                            ),
                            when.get(
                                    Calendar.MONTH
                            ),
                            when.get(
                                    Calendar.DAY_OF_MONTH
                            )
                    ).show()
        );

        // The picker receives 24-hour values; the false argument only selects a 12-hour display.
        // Seconds are cleared again so a loaded time ends up on a whole minute.
        whenTime.setOnClickListener(
            v ->
                    new TimePickerDialog(
                            this,
                            (tp, h, m) -> {
                                when.set(
                                        Calendar.HOUR_OF_DAY,
                                        h
                                );
                                when.set(
                                        Calendar.MINUTE,
                                        m
                                );
                                when.set(
                                        Calendar.SECOND,
                                        0
                                );
                                refreshWhen.run();
                            },
                            when.get(
                                    Calendar.HOUR_OF_DAY
                            ),
                            when.get(
                                    Calendar.MINUTE
                            ),
                            false
                    ).show()
        );

        // Options and the mapping between position and minutes come from ReminderManager. Save
        // converts the chosen position back to minutes with getMinutesFromPosition.
        Spinner reminderSpinner =
                spinner(
                        root,
                        "Reminder",
                        ReminderManager.getReminderList()
                );

        CheckBox recurring =
                new CheckBox(
                        this
                );
        recurring.setText(
                "Recurring appointment"
        );
        recurring.setTextColor(
                WHITE
        );
        root.addView(
                recurring
        );

        // Container for every recurrence-only field, so refreshRepeat can show or hide them
        // together as a group.
        LinearLayout repeatFields =
                new LinearLayout(
                        this
                );
        repeatFields.setOrientation(
                LinearLayout.VERTICAL
        );
        root.addView(
                repeatFields
        );

        Spinner repeatType =
                spinner(
                        repeatFields,
                        "Repeat",
                        new String[]{
                                "Daily",
                                "Weekly",
                                "Monthly",
                                "Yearly"
                        }
                );

        EditText interval =
                edit(
                        repeatFields,
                        "Repeat every (number)",
                        true
                );

        // Default interval of 1. Edit mode overwrites it only for recurring rows.
        interval.setText("1");

        // The order of these options matters: position 1 (On Date) and position 2 (After Number of
        // Occurrences) are tested by index in refreshRepeat and in the save handler.
        Spinner ends =
                spinner(
                        repeatFields,
                        "Ends",
                        new String[]{
                                "Never",
                                "On Date",
                                "After Number of Occurrences"
                        }
                );

        TextView endPicker =
                clickable(
                        repeatFields
                );

        endPicker.setText(
                "Choose end date"
        );

        EditText occurrences =
                edit(
                        repeatFields,
                        "Number of occurrences",
                        true
                );

        // The chosen day is stored as 23:59:59.000, so an end date on the same day as the
        // appointment still passes the on-or-after check. For example, an appointment at 14:30 on
        // the 5th with the end set to the 5th is accepted.
        endPicker.setOnClickListener(
                v ->
                        new DatePickerDialog(
                                this,
                                (picker, y, m, d) -> {
                                    end.set(
                                            y,
                                            m,
                                            d,
                                            23,
                                            59,
                                            59
                                    );

                                    end.set(
                                            Calendar.MILLISECOND,
                                            0
                                    );

                                    endSelected[0] =
                                            true;

                                    endPicker.setText(
                                            "End date: " +
                                                    format(
                                                            end,
                                                            "EEEE, MMM dd, yyyy"
                                                    )
                                    );
                                },
                                end.get(
                                        Calendar.YEAR
                                ),
                                end.get(
                                        Calendar.MONTH
                                ),
                                end.get(
                                        Calendar.DAY_OF_MONTH
                                )
                        ).show()
        );

        // Shows the recurrence group only when the box is checked. Inside it, the date picker
        // appears only for position 1 and the count field only for position 2, so "Never" shows
        // neither.
        Runnable refreshRepeat =
            () -> {
                repeatFields.setVisibility(
                        recurring.isChecked()
                                ? View.VISIBLE
                                : View.GONE
                );

                int position =
                        ends.getSelectedItemPosition();

                endPicker.setVisibility(
                        position == 1
                                ? View.VISIBLE
                                : View.GONE
                );

                occurrences.setVisibility(
                        position == 2
                                ? View.VISIBLE
                                : View.GONE
                );
            };

        // Toggling the checkbox, including the setChecked call during loading, re-applies
        // visibility straight away.
        recurring.setOnCheckedChangeListener(
                (b, v) ->
                        refreshRepeat.run()
        );

        ends.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long itemId
                ) {
                    refreshRepeat.run();
                }

                @Override
                public void onNothingSelected(
                        AdapterView<?> parent
                ) {
                }
            }
        );

        // Notes reuse the single-line text field builder and are turned into a multi-line field by
        // the settings below.
        EditText notes =
                edit(
                        root,
                        "Notes",
                        false
                );

        notes.setSingleLine(
                false
        );

        notes.setMinLines(
                3
        );

        notes.setGravity(
                Gravity.START | Gravity.TOP
        );

        notes.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );

        // This only works because edit() added the field with LayoutParams, so getLayoutParams is
        // non-null here. The 52dp height from that builder is replaced with 110dp.
        notes.getLayoutParams().height =
                dp(110);

        // Seeds the reminder from the user's default setting for new appointments. In edit mode
        // this selection is overwritten by the stored reminder below.
        reminderSpinner.setSelection(
                ReminderManager.getSpinnerPosition(
                        new SettingsManager(
                                this
                        ).getDefaultReminder()
                )
        );

        // Edit mode loads every column of the row. A missing column makes getColumnIndexOrThrow
        // throw, which lands in the catch below and stops the dialog from being shown.
        if (id >= 0) {
            try (
                    Cursor c =
                            database.getReadableDatabase()
                                    .query(
                                            "appointments",
                                            null,
                                            "id=?",
                                            new String[]{
                                                    String.valueOf(
                                                            id
                                                    )
                                            },
                                            null,
                                            null,
                                            null
                                    )
            ) {
                if (
                        c.moveToFirst()
                ) {
                    title.setText(
                            c.getString(
                                    c.getColumnIndexOrThrow(
                                            "title"
                                    )
                            )
                    );

                    select(
                            category,
                            c.getString(
                                    c.getColumnIndexOrThrow(
                                            "category"
                                    )
                            )
                    );

                    notes.setText(
                            c.getString(
                                    c.getColumnIndexOrThrow(
                                            "notes"
                                    )
                            )
                    );

                    // Replaces the now-based default with the stored time, including whatever
                    // seconds were stored.
                    when.setTimeInMillis(
                            c.getLong(
                                    c.getColumnIndexOrThrow(
                                            "appointment_time"
                                    )
                            )
                    );

                    // A disabled reminder is mapped as 0 minutes regardless of the stored
                    // reminder_minutes, so the spinner shows the position for 0.
                    reminderSpinner.setSelection(
                            ReminderManager.getSpinnerPosition(
                                    c.getInt(
                                            c.getColumnIndexOrThrow(
                                                    "reminder_enabled"
                                            )
                                    ) == 0
                                            ? 0
                                            : c.getInt(
                                            c.getColumnIndexOrThrow(
                                                    "reminder_minutes"
                                            )
                                    )
                            )
                    );

                    // Only a stored value of exactly 1 counts as recurring here, while the list
                    // treats any nonzero value as true.
                    boolean existingRecurring =
                            c.getInt(
                                    c.getColumnIndexOrThrow(
                                            "is_recurring"
                                    )
                            ) == 1;

                    recurring.setChecked(
                            existingRecurring
                    );

                    // Recurrence fields are loaded only for recurring rows. Otherwise the defaults
                    // stay: interval 1, first option in each spinner, and no end date.
                    if (
                            existingRecurring
                    ) {
                        select(
                                repeatType,
                                c.getString(
                                        c.getColumnIndexOrThrow(
                                                "repeat_type"
                                        )
                                )
                        );

                        interval.setText(
                                String.valueOf(
                                        c.getInt(
                                                c.getColumnIndexOrThrow(
                                                        "repeat_interval"
                                                )
                                        )
                                )
                        );

                        select(
                                ends,
                                c.getString(
                                        c.getColumnIndexOrThrow(
                                                "ends_type"
                                        )
                                )
                        );

                        long existingEnd =
                                c.getLong(
                                        c.getColumnIndexOrThrow(
                                                "end_date"
                                        )
                                );

                        // An end_date of 0 means none was saved. Only a positive value sets the
                        // calendar and marks the end as chosen.
                        if (existingEnd > 0) {
                            end.setTimeInMillis(
                                    existingEnd
                            );

                            endSelected[0] =
                                    true;

                            endPicker.setText(
                                    "End date: " +
                                            format(
                                                    end,
                                                    "EEEE, MMM dd, yyyy"
                                            )
                            );
                        }

                        int occurrenceCount =
                                c.getInt(
                                        c.getColumnIndexOrThrow(
                                                "occurrences"
                                        )
                                );
                        // A stored count of 0 leaves the field blank, so a later switch to the
                        // occurrences option forces the user to type a count.
                        if (occurrenceCount > 0) {
                            occurrences.setText(
                                    String.valueOf(
                                            occurrenceCount
                                    )
                            );
                        }
                    }
                } else {
                    // The dialog is never built when the row is gone. In direct modes the activity
                    // finishes, while from the list only the toast appears.
                    Toast.makeText(
                            this,
                            "Appointment not found",
                            Toast.LENGTH_SHORT
                    ).show();

                    if (
                            directAdd ||
                            directEdit
                    ) {
                        finish();
                    }

                    return;
                }
            } catch (Exception ex) {
                // Load errors follow the same rule as a missing row: show a toast, finish only in
                // direct modes, and never show the form.
                Toast.makeText(
                    this,
                    "Unable to load appointment: " +
                    ex.getMessage(),
                    Toast.LENGTH_LONG
                ).show();
                    if (
                            directAdd ||
                            directEdit
                    ) {
                        finish();
                    }

                return;
            }
        }

        // Runs after loading so the labels and field visibility show the loaded values rather than
        // the defaults.
        refreshWhen.run();

        refreshRepeat.run();

        // The title and save label change with the mode, Save for a new row and Update for an
        // existing one. Both button listeners are null here because the show listener replaces
        // them.
        AlertDialog dialog =
                new AlertDialog.Builder(
                        this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK
                )
                .setTitle(
                        id < 0
                                ? "Add Appointment"
                                : "Edit Appointment"
                )
                .setView(
                        scroll
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        id < 0
                                ? "Save"
                                : "Update",
                        null
                )
                .create();

        // Back or an outside tap cancels the dialog. In direct modes that must also end the
        // activity, whose list is hidden.
        dialog.setOnCancelListener(
                d -> {
                    if (
                            directAdd ||
                            directEdit
                    ) {
                        finish();
                    }
                }
        );

        // Buttons are rebound on show so validation failures keep the dialog open
        dialog.setOnShowListener(
            d -> {
                // Cancel finishes the activity in direct add or edit mode. Otherwise it only
                // dismisses, leaving the list as it was.
                dialog.getButton(
                        AlertDialog.BUTTON_NEGATIVE
                ).setOnClickListener(
                        v -> {
                            if (
                                    directAdd ||
                                    directEdit
                            ) {
                                finish();
                            } else {
                                dialog.dismiss();
                            }
                        }
                );
                Button save =
                        dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE
                        );
                save.setOnClickListener(
                    v -> {
                        // A mutable copy of id. For a new row it becomes the inserted row id,
                        // which is then used for the reminder calls.
                        int saveId =
                                id;
                        // A blank title after trimming flags the field and returns, keeping the
                        // dialog open with everything as entered.
                        String t =
                                title.getText()
                                .toString()
                                .trim();

                        if (
                                t.isEmpty()
                        ) {
                            title.setError(
                                    "Title required"
                            );

                            title.requestFocus();

                            return;
                        }

                        boolean recur =
                                recurring.isChecked();

                        // A non-recurring save stores 1 without reading the field. For a recurring
                        // save, blank or non-numeric text parses to 0 and is rejected, as are 0
                        // and negative numbers.
                        int every =
                                recur
                                        ? positive(
                                        interval
                                )
                                        : 1;

                        if (
                                every < 1
                        ) {
                            interval.setError(
                                    "Enter at least 1"
                            );

                            return;
                        }

                        // The stored ends_type is the visible label text, so on load select can
                        // match it back to its position. Non-recurring rows always store "Never".
                        String endsChoice =
                                recur
                                        ? ends.getSelectedItem()
                                        .toString()
                                        : "Never";

                        // The occurrence count is read only when recurring with the third option
                        // selected. Every other case stores 0.
                        int occ =
                                recur &&
                                ends.getSelectedItemPosition() == 2
                                        ? positive(
                                        occurrences
                                )
                                        : 0;

                        if (
                                recur &&
                                ends.getSelectedItemPosition() == 2 &&
                                occ < 1
                        ) {
                            occurrences.setError(
                                    "Enter at least 1"
                            );

                            return;
                        }

                        // On Date requires both a chosen end and an end at or after the
                        // appointment. For example, an appointment on the 10th with the end picked
                        // as the 9th at 23:59:59 is refused.
                        if (
                                recur &&
                                ends.getSelectedItemPosition() == 1 &&
                                (
                                        !endSelected[0] ||
                                        end.getTimeInMillis()
                                                < when.getTimeInMillis()
                                )
                        ) {
                            Toast.makeText(
                                    this,
                                    "Choose an end date on or after the appointment",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // Minutes come back from the reminder spinner position. A result of 0 both
                        // disables the stored reminder flag and skips scheduling below.
                        int minutes =
                                ReminderManager.getMinutesFromPosition(
                                        reminderSpinner.getSelectedItemPosition()
                                );

                        // One timestamp serves updated_at and, for inserts, created_at, so the two
                        // match on a new row.
                        long now =
                                System.currentTimeMillis();

                        ContentValues values =
                                new ContentValues();

                        values.put(
                                "title",
                                t
                        );

                        values.put(
                                "category",
                                category.getSelectedItem()
                                        .toString()
                        );

                        values.put(
                                "appointment_time",
                                when.getTimeInMillis()
                        );

                        values.put(
                                "notes",
                                notes.getText()
                                        .toString()
                                        .trim()
                        );

                        values.put(
                                "reminder_minutes",
                                minutes
                        );

                        values.put(
                                "reminder_enabled",
                                minutes > 0
                                        ? 1
                                        : 0
                        );

                        values.put(
                                "is_recurring",
                                recur
                                        ? 1
                                        : 0
                        );

                        // Non-recurring rows store "none" as the repeat type. Loading ignores it
                        // because recurrence fields are read only for recurring rows.
                        values.put(
                                "repeat_type",
                                recur
                                        ? repeatType
                                        .getSelectedItem()
                                        .toString()
                                        : "none"
                        );

                        values.put(
                                "repeat_interval",
                                every
                        );

                        values.put(
                                "ends_type",
                                endsChoice
                        );

                        // end_date is nonzero only for the On Date option, which is why loading
                        // treats 0 as no end date.
                        values.put(
                                "end_date",
                                recur &&
                                ends.getSelectedItemPosition() == 1
                                        ? end.getTimeInMillis()
                                        : 0
                        );

                        values.put(
                                "occurrences",
                                occ
                        );

                        values.put(
                                "updated_at",
                                now
                        );

                        try {
                            SQLiteDatabase writable =
                                    database.getWritableDatabase();

                            if (
                                    saveId < 0
                            ) {
                                values.put(
                                        "created_at",
                                        now
                                );

                                // insertOrThrow throws on failure instead of returning -1, so a
                                // failed insert ends in the catch below with the dialog still
                                // open.
                                long inserted =
                                        writable.insertOrThrow(
                                                "appointments",
                                                null,
                                                values
                                        );

                                // The new row id becomes the id passed to NotificationScheduler
                                // for this appointment's reminder.
                                saveId =
                                        (int) inserted;

                                if (recur) {
                                    // A new recurring appointment starts its own series
                                    ContentValues series =
                                            new ContentValues();

                                    series.put(
                                            "series_id",
                                            inserted
                                    );

                                    writable.update(
                                            "appointments",
                                            series,
                                            "id=?",
                                            new String[]{
                                                    String.valueOf(
                                                            inserted
                                                    )
                                            }
                                    );
                                }
                            } else {
                                // An edit overwrites every field collected above but leaves
                                // created_at untouched.
                                int rows = writable.update(
                                        "appointments",
                                        values,
                                        "id=?",
                                        new String[]{
                                                String.valueOf(
                                                    saveId
                                                )
                                        }
                                );

                                // A count other than exactly one row, for example after the row
                                // was deleted elsewhere, is turned into an error so the user sees
                                // a failure instead of a false success.
                                if (rows != 1) {
                                    throw new IllegalStateException(
                                        "Appointment not found"
                                    );
                                }
                            }
                        } catch (Exception ex) {
                            // On any database error the dialog stays open and no reminder call is
                            // made, so the user can retry or cancel.
                            Toast.makeText(
                                            this,
                                            "Unable to save appointment: "
                                                    + ex.getMessage(),
                                            Toast.LENGTH_LONG
                                    )
                                    .show();

                            return;
                        }
                        // Any reminder already scheduled for this id is cancelled before a new one
                        // is scheduled, so an edit that changes the time or turns the reminder off
                        // does not leave the old one in place.
                        NotificationScheduler.cancelReminder(
                                this,
                                saveId
                        );

                        if (
                                minutes > 0
                        ) {
                            // The reminder is scheduled from the saved title, appointment time and
                            // the minutes-before offset.
                            NotificationScheduler.scheduleReminder(
                                    this,
                                    saveId,
                                    t,
                                    when.getTimeInMillis(),
                                    minutes
                            );
                        }

                        Toast.makeText(
                                this,
                                "Appointment saved",
                                Toast.LENGTH_SHORT
                        ).show();

                        // Direct add and edit end the activity after a save. From the list, the
                        // dialog closes and the list reloads so the new or changed card appears in
                        // its sorted place.
                        if (
                                directAdd ||
                                directEdit
                        ) {
                            finish();
                        } else {
                            dialog.dismiss();

                            refreshAppointments();
                        }
                    }
                );
            }
        );

        dialog.show();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest. For example,
     * at density 1.5, dp(15) gives 22.5 + 0.5 = 23.0, which becomes 23.
     */
    private int dp(int v) {
        return (int)(
                v *
                getResources()
                .getDisplayMetrics()
                .density
                +
                0.5f
        );
    }
    /**
     * Creates a new formatter on each call, using the device's default locale. The weekday and
     * month names in the date labels follow that locale.
     */
    private String format(
        Calendar calendar,
        String pattern
    ) {
        return new SimpleDateFormat(
                pattern,
                Locale.getDefault()
        ).format(
                calendar.getTime()
        );
    }
    /**
     * Rounded rectangle with a 15dp corner radius and a 1dp outline. It is created fresh on each
     * call, so no two views share one drawable instance.
     */
    private GradientDrawable bg(
        int fill,
        int stroke
    ) {
        GradientDrawable d =
                new GradientDrawable();
        d.setColor(
                fill
        );
        d.setCornerRadius(
                dp(15)
        );
        d.setStroke(
                dp(1),
                stroke
        );
        return d;
    }
    /**
     * Bold label placed above each form field and spinner. The 10dp top padding separates it from
     * the field above.
     */
    private TextView caption(String text) {
        TextView t = new TextView(
                this
        );
        t.setText(
                text
        );
        t.setTextSize(
                14
        );
        t.setTextColor(CYAN);
        t.setTypeface(
                null,
                Typeface.BOLD
        );
        t.setPadding(
                0,
                dp(10),
                0,
                dp(4)
        );
        return t;
    }
    /**
     * Adds a full-width 52dp tappable text box to the parent and returns it. The caller supplies
     * its text and click listener.
     */
    private TextView clickable(
        LinearLayout parent
    ) {
        TextView t = new TextView(
                this
        );
        t.setTextSize(
                16
        );
        t.setTextColor(WHITE);
        t.setBackground(
                bg(
                        0xFF101B38,
                        0xFF35547B
                )
        );
        t.setPadding(
                dp(12),
                dp(10),
                dp(12),
                dp(10)
        );
        t.setGravity(
                Gravity.CENTER_VERTICAL
        );
        t.setClickable(true);
        t.setFocusable(true);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        dp(52)
                );
        lp.topMargin = dp(10);
        parent.addView(
                t,
                lp
        );
        return t;
    }
    /**
     * Adds a caption and then the field to the parent, so the caption always sits directly above
     * its field. The field is returned for reading and for further setup.
     */
    private EditText edit(
        LinearLayout parent,
        String hint,
        boolean number
    ) {
        parent.addView(
                caption(hint)
        );
        EditText e =
                new EditText(
                        this
                );
        e.setTextColor(WHITE);
        e.setHintTextColor(
                MUTED
        );
        e.setTextSize(
                16
        );
        e.setHint(hint);
        e.setSingleLine(true);
        // Numeric fields accept unsigned digits. Text fields capitalise the start of each
        // sentence.
        e.setInputType(
                number
                        ? InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        );
        e.setBackground(
                bg(
                        0xFF101B38,
                        0xFF35547B
                )
        );
        e.setPadding(
                dp(12),
                dp(10),
                dp(12),
                dp(10)
        );
        parent.addView(
                e,
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        dp(52)
                )
        );
        return e;
    }
    /**
     * Adds a caption and a full-width spinner to the parent. The closed value and the dropdown
     * rows are restyled by overriding the adapter's two view methods.
     */
    private Spinner spinner(
        LinearLayout parent,
        String label,
        String[] values
    ) {
        parent.addView(
                caption(label)
        );
        Spinner s =
                new Spinner(this);
        s.setBackground(
                bg(
                        0xFF101B38,
                        0xFF35547B
                )
        );
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(
                this,
                android
                    .R
                    .layout
                    .simple_spinner_item,
                values
            ) {
                // Restyles the closed spinner's view by forcing white text and horizontal padding
                // on the framework's simple item layout.
                @Override
                public View getView(
                    int position,
                    View convertView,
                    ViewGroup parent
                ) {
                    TextView t =
                        (TextView)
                            super.getView(
                                position,
                                convertView,
                                parent
                            );
                    t.setTextColor(WHITE);
                    t.setPadding(
                        dp(12),
                        0,
                        dp(12),
                        0
                    );
                    return t;
                }
                // Restyles each dropdown row with its own background and padding on all sides.
                @Override
                public View getDropDownView(
                    int position,
                    View convertView,
                    ViewGroup parent
                ) {
                    TextView t =
                        (TextView)
                            super.getDropDownView(
                                position,
                                convertView,
                                parent
                            );
                    t.setTextColor(WHITE);
                    t.setBackgroundColor(
                        0xFF111C3A
                    );
                    t.setPadding(
                        dp(12),
                        dp(12),
                        dp(12),
                        dp(12)
                    );
                    return t;
                }
            };
        adapter.setDropDownViewResource(
            android
                .R
                .layout
                .simple_spinner_dropdown_item
        );
        s.setAdapter(adapter);
        parent.addView(
            s,
            new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dp(52)
            )
        );
        return s;
    }
    /**
     * Selects the first item whose text equals the value, ignoring case. A null value or no match
     * leaves the current selection as it is.
     */
    private void select(
        Spinner s,
        String value
    ) {
        if (value == null) return;
        for (
            int i = 0;
            i < s.getCount();
            i++
        ) {
            if (
                value.equalsIgnoreCase(
                    String.valueOf(
                        s.getItemAtPosition(i)
                    )
                )
            ) {
                s.setSelection(i);
                return;
            }
        }
    }
    /**
     * Returns the parsed integer, which may be zero or negative, or 0 when the text is blank, not
     * a number, or too large for an int. Callers treat anything below 1 as invalid.
     */
    private int positive(
        EditText e
    ) {
        try {
            return Integer.parseInt(
                e.getText()
                 .toString()
                 .trim()
            );
        } catch (Exception ex) {
            return 0;
        }
    }
    @Override
    protected void onDestroy() {
        // The database is closed before the superclass teardown. No queries run after this point.
        if (
            database != null
        ) {
            database.close();
        }
        super.onDestroy();
    }
}
