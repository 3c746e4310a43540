/*
 * Adds offline records through the vault's form, then searches by serial, views a record and edits
 * it from the details dialog, deletes it, and confirms that the dashboard tab count reads the same
 * table.
 */
package com.valnonix.manager;

import static com.valnonix.manager.Screens.byText;
import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineVaultTest {
    /**
     * Unlike the blank-form check, this helper does not assert that the form closed.
     */
    private static void add(OfflineVault vault, String name, String serial) {
        click(byText(vault, Button.class, "+ Add Offline"));
        AlertDialog form = (AlertDialog) latestDialog();
        byText(form, EditText.class, "Record Name").setText(name);
        byText(form, EditText.class, "Serial Number").setText(serial);
        press(form, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void recordsAreAddedSearchedViewedEditedAndDeleted() {
        OfflineVault vault = Robolectric.buildActivity(OfflineVault.class).setup().get();
        click(byText(vault, Button.class, "+ Add Offline"));
        AlertDialog blank = (AlertDialog) latestDialog();
        press(blank, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Record Name required", byText(blank, EditText.class, "Record Name").getError().toString());
        blank.dismiss();

        add(vault, "Home safe", "SN-100");
        add(vault, "Bike lock", "BL-7");
        assertTrue(shows(vault, "2 saved offline records"));

        EditText search = byText(vault, EditText.class, "Search offline records");
        // Lowercase "sn-1" matches only serial SN-100, and the count switches to the singular
        // form.
        search.setText("sn-1");
        assertTrue(shows(vault, "1 saved offline record"));
        assertTrue(shows(vault, "Home safe"));
        assertFalse(shows(vault, "Bike lock"));

        click(byText(vault, Button.class, "View"));
        AlertDialog details = (AlertDialog) latestDialog();
        assertTrue(shows(details.getWindow().getDecorView(), "SN-100"));
        // The details dialog's positive button opens the edit form for that record.
        press(details, AlertDialog.BUTTON_POSITIVE);
        AlertDialog edit = (AlertDialog) latestDialog();
        byText(edit, EditText.class, "Serial Number").setText("SN-200");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // The "sn-1" search is still active, so after the serial becomes SN-200 nothing matches.
        assertTrue(shows(vault, "No offline records found."));
        search.setText("sn-2");
        assertTrue(shows(vault, "Home safe"));

        click(byText(vault, Button.class, "Delete"));
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        search.setText("");
        assertTrue(shows(vault, "1 saved offline record"));
        assertFalse(shows(vault, "Home safe"));

        // A freshly built dashboard reads the same database and counts the one remaining record.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Offline Vault (1)", ((TextView) main.findViewById(R.id.tabOfflineVault)).getText().toString());
    }
}
