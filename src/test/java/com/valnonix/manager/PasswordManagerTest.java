/*
 * Covers account records in the password screen: validation in the editor dialog, encryption at
 * rest checked through FusionCrypto, search, masked details with show and copy, security-question
 * validation, and deletion together with the questions. Direct launches with VIEW_ACCOUNT_ID must
 * show an error dialog and close once it is dismissed. The generated password is checked against
 * its character set and its length of 22.
 */
package com.valnonix.manager;

import static com.valnonix.manager.DashboardTest.count;
import static com.valnonix.manager.DashboardTest.query;
import static com.valnonix.manager.Screens.byText;
import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {
    private static void fill(AlertDialog dialog, String field, String value) {
        byText(dialog, EditText.class, field).setText(value);
    }

    @Test
    public void accountsAreAddedListedViewedEditedAndDeleted() throws Exception {
        PasswordManager screen = Robolectric.buildActivity(PasswordManager.class).setup().get();
        click(byText(screen, Button.class, "+ Add Account"));
        AlertDialog editor = (AlertDialog) latestDialog();
        fill(editor, "Title *", "Bank");
        // A title alone is rejected, with the error on the Account Number field and no row
        // written.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a username, email, or account number",
                byText(editor, EditText.class, "Account Number").getError().toString());
        assertEquals(0, count(screen, "passwords"));

        fill(editor, "Username", "alice");
        fill(editor, "Password", "s3cret!");
        fill(editor, "Account Number", "12-34");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        assertEquals("Account saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "1 saved account"));
        String secret = query(screen, "SELECT password FROM passwords");
        // The stored password carries a "v1:" prefix and decrypts back to the typed text; the
        // account number is not stored as plain text either.
        assertTrue(secret.startsWith("v1:"));
        assertEquals("s3cret!", FusionCrypto.decrypt(secret));
        assertNotEquals("12-34", query(screen, "SELECT account_number FROM passwords"));

        EditText search = byText(screen, EditText.class, "Search title, username, email");
        // Uppercase "ALI" finds username alice, so the search ignores case.
        search.setText("ALI");
        assertTrue(shows(screen, "Bank"));
        search.setText("carol");
        assertTrue(shows(screen, "No accounts found."));
        search.setText("");

        click(byText(screen, Button.class, "View"));
        AlertDialog details = (AlertDialog) latestDialog();
        // The password stays masked until Show Password is clicked.
        assertTrue(shows(details.getWindow().getDecorView(), "Password: ••••••••"));
        click(byText(details, Button.class, "Show Password"));
        assertTrue(shows(details.getWindow().getDecorView(), "Password: s3cret!"));
        click(byText(details, Button.class, "Copy Password"));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("s3cret!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The details dialog's positive button opens the editor already holding the decrypted
        // password.
        press(details, AlertDialog.BUTTON_POSITIVE);
        AlertDialog edit = (AlertDialog) latestDialog();
        assertEquals("s3cret!", byText(edit, EditText.class, "Password").getText().toString());
        fill(edit, "Password", "n3w-pass");
        fill(edit, "Hint Question", "First pet?");
        // A question without an answer is refused, with the error on the Answer field.
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Both question and answer are required",
                byText(edit, EditText.class, "Answer").getError().toString());
        fill(edit, "Answer", "Rex");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertFalse(edit.isShowing());
        assertEquals("n3w-pass", FusionCrypto.decrypt(query(screen, "SELECT password FROM passwords")));
        // The answer is stored encrypted, in its own table.
        assertEquals("Rex", FusionCrypto.decrypt(query(screen, "SELECT answer FROM account_security_questions")));

        click(byText(screen, Button.class, "Delete"));
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(screen, "passwords"));
        // Deleting the account also removes its security-question rows.
        assertEquals(0, count(screen, "account_security_questions"));
        assertTrue(shows(screen, "0 saved accounts"));
    }

    @Test
    public void aViewLaunchThatFailsShowsItsErrorAndClosesOnceItIsDismissed() {
        long broken;
        try (FusionDatabase database = DashboardTest.database()) {
            ContentValues garbled = DashboardTest.row("Bank");
            garbled.put("username", "alice");
            // The value has the "v1:" prefix, but decryption must fail on it.
            garbled.put("password", "v1:not-a-cipher");
            broken = database.getWritableDatabase().insertOrThrow("passwords", null, garbled);
        }
        // Id 99 has no row, and the garbled row cannot be decrypted; each case has its own
        // message.
        Object[][] launches = {{99L, "Account not found"}, {broken, "Unable to decrypt account."}};
        for (Object[] launch : launches) {
            Intent view = new Intent(RuntimeEnvironment.getApplication(), PasswordManager.class)
                    .putExtra("VIEW_ACCOUNT_ID", (int) (long) launch[0]);
            PasswordManager screen = Robolectric.buildActivity(PasswordManager.class, view).setup().get();
            AlertDialog error = (AlertDialog) latestDialog();
            assertTrue(shows(error.getWindow().getDecorView(), (String) launch[1]));
            assertFalse(screen.isFinishing());
            press(error, AlertDialog.BUTTON_POSITIVE);
            // The screen stays open while the error is shown and finishes only when it is
            // dismissed.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void generatedPasswordIsShownAndStoredEncrypted() throws Exception {
        PasswordManager screen = Robolectric.buildActivity(PasswordManager.class).setup().get();
        click(byText(screen, Button.class, "+ Add Account"));
        AlertDialog editor = (AlertDialog) latestDialog();
        fill(editor, "Title *", "Mail");
        fill(editor, "Email", "bob@example.org");
        click(byText(editor, Button.class, "Generate password"));
        String generated = byText(editor, EditText.class, "Password").getText().toString();
        // Exactly 22 characters from the listed set, which leaves out I, O, l, 0 and 1.
        assertTrue(generated.matches("[A-HJ-NP-Za-km-z2-9!@#$%&*_-]{22}"));
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(generated, FusionCrypto.decrypt(query(screen, "SELECT password FROM passwords")));
    }
}
