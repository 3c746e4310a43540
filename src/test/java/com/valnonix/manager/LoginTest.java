/*
 * Drives the Login screen's PIN dialogs by clicking the digit keys of the keypad dialog. On the
 * first run the user creates a PIN and confirms it; later launches unlock with the keypad, or with
 * the biometric prompt when SettingsManager's login method is fingerprint. createPin runs the
 * first-run flow so later tests start with a stored PIN. One test covers the lockout after five
 * wrong entries, using ShadowSystemClock to pass the 30-second wait.
 */
package com.valnonix.manager;

import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.latestDialog;
import static com.valnonix.manager.Screens.nextStarted;
import static com.valnonix.manager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Index i holds the key for digit i, so type maps '7' to DIGITS['7' - '0'] = DIGITS[7]; a
     * non-digit character would index out of range.
     */
    private static final int[] DIGITS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, String pin) {
        for (char c : pin.toCharArray()) click(dialog.findViewById(DIGITS[c - '0']));
    }

    /** Creates the PIN through the first-run dialogs and returns once the dashboard is started. */
    static void createPin(String pin) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The first pass fills the create dialog and the second fills the confirm dialog; the
        // screen finishing means the dashboard was started.
        type(latestDialog(), pin);
        type(latestDialog(), pin);
        waitFor(login::isFinishing);
    }

    static Dialog openKeypad(Login login) {
        click(login.findViewById(R.id.btnEnterPin));
        return latestDialog();
    }

    @Test
    public void firstStartAsksToCreatePin() {
        Robolectric.buildActivity(Login.class).setup();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Create Your PIN", text(dialog, R.id.pinTitle));
        // On first run the cancel key reads EXIT, and pressing it leaves the app.
        assertEquals("EXIT", text(dialog, R.id.pinCancel));
    }

    @Test
    public void createPinRetriesOnMismatchAndOpensDashboardWhenConfirmed() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(latestDialog(), "123456");
        assertEquals("Confirm Your PIN", text(latestDialog(), R.id.pinTitle));
        // A different confirmation returns to the create step with a mismatch message instead of
        // saving anything.
        type(latestDialog(), "654321");
        Dialog retry = latestDialog();
        assertEquals("Create Your PIN", text(retry, R.id.pinTitle));
        assertEquals("PINs did not match. Try again.", text(retry, R.id.pinMessage));

        type(retry, "123456");
        type(latestDialog(), "123456");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Fusion PIN created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLeavesWithoutPin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(latestDialog().findViewById(R.id.pinCancel));
        assertTrue(login.isFinishing());
        // No activity was started, so the user gets no way past the PIN.
        assertNull(nextStarted(login));
    }

    @Test
    public void unlockWithPinRefusesWrongOnesLocksAtTheFifthAndOpensOnTheRightOne() {
        createPin("246810");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Only the first try opens the keypad; each later try reads the newest dialog the
            // screen put up after the refusal.
            Dialog dialog = attempt == 1 ? openKeypad(login) : latestDialog();
            type(dialog, "111111");
            waitFor(() -> text(dialog, R.id.pinMessage).equals("Incorrect PIN. Try again."));
        }
        Dialog fifth = latestDialog();
        type(fifth, "111111");
        // The fifth wrong PIN closes the keypad and writes the lockout notice.
        waitFor(() -> !fifth.isShowing());
        TextView status = login.findViewById(R.id.txtSecurityStatus);
        assertEquals("Too many attempts. Wait 30 seconds.", status.getText().toString());
        // While locked the keypad does not open.
        click(login.findViewById(R.id.btnEnterPin));
        // While locked, clicking the button opens no visible keypad.
        assertFalse(latestDialog().isShowing());

        Login next = Robolectric.buildActivity(Login.class).setup().get();
        // 31 seconds passes the 30-second wait; a new Login instance is built first, so the
        // lockout must outlive a single screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        Dialog dialog = openKeypad(next);
        // A new keypad dialog must open rather than the closed fifth one.
        assertNotSame(fifth, dialog);
        type(dialog, "246810");
        waitFor(next::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(next).getComponent().getClassName());
    }

    @Test
    public void fingerprintPromptOpensAtStartAndUnlocksOrFallsBackToPin() {
        createPin("135790");
        // Fingerprint as the login method, together with a shadow manager reporting strong
        // biometrics, makes Login open the prompt at start.
        new SettingsManager(RuntimeEnvironment.getApplication()).setLoginMethod("fingerprint");
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment
                .getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The prompt can appear after setup returns, so the test waits for it.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("Use PIN", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        Login second = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Pressing the prompt's Use PIN button must fall back to the unlock keypad and keep Login
        // open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Use PIN");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Unlock Fusion", text(latestDialog(), R.id.pinTitle));
        assertFalse(second.isFinishing());
    }
}
