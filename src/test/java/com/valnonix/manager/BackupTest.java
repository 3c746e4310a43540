/*
 * Exercises the settings screen's encrypted backup, combined backup and restore from start to
 * finish. A card is opened by clicking the view that holds its title, the password dialog is
 * filled and confirmed, and the document request the screen started is answered with a file in the
 * cache directory. addAccount writes a row straight into the passwords table with a
 * FusionCrypto-encrypted password, so each backup has real content. The database is then changed
 * before each restore, so a failed restore shows as the changed row still being there.
 */
package com.valnonix.manager;

import static com.valnonix.manager.DashboardTest.query;
import static com.valnonix.manager.Screens.byText;
import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.press;
import static com.valnonix.manager.Screens.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    static void openCard(Settings settings, String title) {
        // Clicks the parent of the title label, i.e. the card itself.
        click((View) byText(settings, TextView.class, title).getParent());
    }

    static void typePassword(String password) {
        // Fills the newest dialog's field found by its hint and confirms; a password that is too
        // short keeps that dialog open with an error.
        AlertDialog dialog = (AlertDialog) latestDialog();
        byText(dialog, EditText.class, "At least 8 characters").setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the document picker that the screen opened with the given file. */
    static void pick(Settings settings, String action, File file) {
        // Takes the pending request, checks that the screen asked to create or to open a document
        // as expected, and returns RESULT_OK with the file's URI as if the user had chosen it.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void addAccount(Settings settings, String title, String password) throws Exception {
        // The helper is closed after the insert, so the screen opens its own connection to the
        // committed row.
        try (FusionDatabase database = new FusionDatabase(settings)) {
            ContentValues v = DashboardTest.row(title);
            v.put("username", "alice");
            v.put("password", FusionCrypto.encrypt(password));
            database.getWritableDatabase().insertOrThrow("passwords", null, v);
        }
    }

    private static void restore(Settings settings, File file, String password) {
        openCard(settings, "Restore Fusion");
        // The order is confirm, then pick the file, then type the password; each helper reads the
        // newest dialog or request, so the steps cannot be reordered.
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        pick(settings, Intent.ACTION_OPEN_DOCUMENT, file);
        typePassword(password);
    }

    @Test
    public void encryptedBackupRestoresWithItsPasswordOnly() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        addAccount(settings, "Bank", "pw-one");
        File backup = new File(settings.getCacheDir(), "Fusion_Backup.fusion");

        openCard(settings, "Encrypted Backup");
        AlertDialog passwordDialog = (AlertDialog) latestDialog();
        // Five characters is below the minimum of 8, so the same dialog stays and the next
        // typePassword reaches it again through latestDialog.
        typePassword("short");
        assertEquals("Use at least 8 characters",
                byText(passwordDialog, EditText.class, "At least 8 characters").getError().toString());
        typePassword("backup-pass-1");
        pick(settings, Intent.ACTION_CREATE_DOCUMENT, backup);
        waitForToast("Encrypted backup saved");
        byte[] written = Files.readAllBytes(backup.toPath());
        // The first 9 bytes must be the ASCII marker. Decoding the file as ISO-8859-1 maps each
        // byte to one char, so the search checks the raw bytes for the plain title.
        assertArrayEquals("FUSIONBK2".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(written, 9));
        assertFalse(new String(written, StandardCharsets.ISO_8859_1).contains("Bank"));

        try (FusionDatabase database = new FusionDatabase(settings)) {
            // Replacing Bank with Changed after the backup makes any successful restore visible.
            database.getWritableDatabase().delete("passwords", null, null);
        }
        addAccount(settings, "Changed", "pw-two");

        restore(settings, backup, "wrong-password");
        waitForToast("Operation failed: ");
        assertEquals("Changed", query(settings, "SELECT title FROM passwords"));

        File foreign = new File(settings.getCacheDir(), "notes.txt");
        // A file of 100 zero bytes is not a current backup and must be refused with the message
        // below, leaving Changed in place.
        Files.write(foreign.toPath(), new byte[100]);
        restore(settings, foreign, "backup-pass-1");
        waitForToast("Operation failed: This is an older FUSIONBK1 backup.");
        assertEquals("Changed", query(settings, "SELECT title FROM passwords"));

        restore(settings, backup, "backup-pass-1");
        waitForToast("Fusion restored. Reopen the app to refresh all screens.");
        // group_concat yields exactly "Bank", so the restore replaced the rows instead of merging
        // them with Changed.
        assertEquals("Bank", query(settings, "SELECT group_concat(title) FROM passwords"));
        assertEquals("pw-one", FusionCrypto.decrypt(query(settings, "SELECT password FROM passwords")));
    }

    @Test
    public void combinedBackupAlsoWritesTheReadableRecoveryFile() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        addAccount(settings, "Bank", "pw-one");
        File backup = new File(settings.getCacheDir(), "Fusion_Backup.fusion");
        File readable = new File(settings.getCacheDir(), "Fusion_Recovery.txt");

        openCard(settings, "Back Up Fusion");
        typePassword("backup-pass-1");
        pick(settings, Intent.ACTION_CREATE_DOCUMENT, backup);
        waitForToast("Encrypted backup saved");
        // After the encrypted file is saved, a warning must be showing before the readable file is
        // requested.
        AlertDialog warning = (AlertDialog) latestDialog();
        assertTrue(warning.isShowing());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        pick(settings, Intent.ACTION_CREATE_DOCUMENT, readable);
        waitForToast("Both backup files saved");

        String text = new String(Files.readAllBytes(readable.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("FUSION RECOVERY BACKUP"));
        // Limits the checks to the passwords section; if either header were missing, indexOf would
        // return -1 and substring would throw.
        String passwords = text.substring(text.indexOf("PASSWORDS"), text.indexOf("APPOINTMENTS"));
        assertTrue(passwords.contains("title: Bank"));
        assertTrue(passwords.contains("password: pw-one"));
        // An empty table still gets its header, its underline and "No records".
        assertTrue(text.contains("OFFLINE_VAULT\n================================\nNo records"));
        assertTrue(backup.length() > 0);
    }
}
