/*
 * Gates the app behind a six-digit PIN, with an optional strong-biometric prompt that leads to the
 * same main screen. On first run it forces PIN creation through a CREATE pass and then a CONFIRM
 * pass; later launches use UNLOCK. A completed PIN is hashed with PBKDF2-HMAC-SHA256 on a worker
 * thread. Its salt and hash are kept as hex in private preferences, next to a failure counter and
 * a lock deadline on the elapsed-realtime clock. Results are applied back on the UI thread, where
 * results for replaced dialogs are dropped, and openMain makes sure the PIN and fingerprint paths
 * cannot both finish the activity.
 */
package com.valnonix.manager;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Login extends AppCompatActivity {
    private static final String PREFS = "fusion_login";
    private static final String SALT = "pin_salt";
    private static final String HASH = "pin_hash";
    /**
     * Consecutive wrong PINs since the last lock or success; set back to 0 when a lock starts and
     * removed on a correct PIN.
     */
    private static final String FAILURES = "failed_attempts";
    /**
     * Lock deadline in SystemClock.elapsedRealtime milliseconds, not wall-clock time, so it is
     * only meaningful within the current boot.
     */
    private static final String LOCK_UNTIL = "lock_until";
    private static final String LOCK_BOOT = "lock_boot";
    private static final int PIN_LENGTH = 6;
    private static final int MAX_FAILURES = 5;
    /**
     * PBKDF2 rounds; the count is not stored with the hash, so changing it makes every existing
     * stored hash fail verification.
     */
    private static final int ITERATIONS = 210_000;
    /**
     * Length of a lock in milliseconds (30 seconds), and also the largest remaining time isLocked
     * will accept.
     */
    private static final long LOCK_DURATION = 30_000L;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int NAVY = 0xFF101D42;
    private static final int PURPLE = 0xFF783DDF;
    private static final int BLUE = 0xFF00BFFF;

    /**
     * CREATE collects the first entry, CONFIRM collects the repeat that is then saved, and UNLOCK
     * collects an entry checked against the stored hash.
     */
    private enum PinMode { CREATE, CONFIRM, UNLOCK }

    private SharedPreferences prefs;
    private TextView status;
    private View fingerprintButton;
    private View pinButton;
    private Dialog pinDialog;
    private TextView pinDots;
    private TextView pinMessage;
    /**
     * Digits typed in the current dialog; emptied whenever a dialog is built, when a full PIN is
     * taken, and on destroy.
     */
    private final StringBuilder enteredPin = new StringBuilder();
    /**
     * CREATE-mode entry, kept until the CONFIRM entry is compared with it; nulled on mismatch,
     * exit, successful save or destroy.
     */
    private String firstPin;
    private PinMode pinMode = PinMode.UNLOCK;
    /**
     * Set once by openMain so that a late PIN result or a second success cannot start MainActivity
     * twice.
     */
    private boolean finishedLogin = false;
    /**
     * True while a biometric prompt is up; stops repeated taps from stacking prompts. It is
     * cleared only on success or error.
     */
    private boolean biometricRunning = false;
    private boolean initialFingerprintAttempted = false;
    /**
     * True while a background hash runs; every keypad handler and openPinKeypad return early while
     * it is set.
     */
    private boolean pinProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_login);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // FLAG_SECURE keeps this screen out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        status = findViewById(R.id.txtSecurityStatus);
        fingerprintButton = findViewById(R.id.btnFingerprint);
        pinButton = findViewById(R.id.btnEnterPin);
        fingerprintButton.setOnClickListener(v -> startFingerprint());
        pinButton.setOnClickListener(v -> openPinKeypad());
        // The fingerprint button's visibility follows the setting read here, while the PIN button
        // is always shown.
        boolean fingerprintPreferred = new SettingsManager(this).isFingerprintPreferred();
        fingerprintButton.setVisibility(fingerprintPreferred ? View.VISIBLE : View.GONE);
        pinButton.setVisibility(View.VISIBLE);
        findViewById(R.id.btnWelcomeSettings)
                .setOnClickListener(v -> startActivity(new Intent(this, Settings.class)));
        // With no stored salt and hash, fingerprint is greyed out and the creation dialog opens at
        // once, so biometrics are never offered before a PIN exists.
        if (!hasPin()) {
            fingerprintButton.setEnabled(false);
            fingerprintButton.setAlpha(.5f);
            status.setText("Create your Fusion security PIN");
            showPinDialog(PinMode.CREATE);
            return;
        }
        updateBiometrics();
        // Starts the prompt automatically once; posting to the button's queue runs it after
        // onCreate has returned.
        if (!initialFingerprintAttempted && new SettingsManager(this).isFingerprintPreferred()) {
            initialFingerprintAttempted = true;
            fingerprintButton.post(this::startFingerprint);
        }
    }

    private boolean hasPin() {
        // Both keys must be present; a lone salt or hash counts as no PIN and sends the user back
        // to creation.
        return prefs.contains(SALT) && prefs.contains(HASH);
    }

    /**
     * Enables the fingerprint button and picks the status text from the availability check; it is
     * only reached when a PIN exists.
     */
    private void updateBiometrics() {
        boolean strongAvailable =
                BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
                        == BiometricManager.BIOMETRIC_SUCCESS;
        fingerprintButton.setEnabled(strongAvailable);
        fingerprintButton.setAlpha(strongAvailable ? 1f : .45f);
        status.setText(strongAvailable
                ? "Unlock with fingerprint or PIN"
                : "Fingerprint unavailable — unlock with PIN");
    }

    private GradientDrawable background(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    /**
     * Converts dp to pixels and rounds to nearest: 24 dp at density 2.0 gives 48 + 0.5, truncated
     * to 48; 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextColor(WHITE);
        textView.setTextSize(size);
        textView.setGravity(Gravity.CENTER);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Routes a PIN request: ignored while a hash is running, creation if there is no PIN yet, the
     * countdown if locked, and otherwise the unlock dialog.
     */
    private void openPinKeypad() {
        if (pinProcessing) {
            return;
        }
        if (!hasPin()) {
            showPinDialog(PinMode.CREATE);
            return;
        }
        if (isLocked()) {
            showLockMessage();
            return;
        }
        showPinDialog(PinMode.UNLOCK);
    }

    /**
     * Replaces any open dialog with a fresh one for the given mode and resets the typed digits and
     * pinProcessing. Afterwards pinDialog, pinDots and pinMessage point at the new views, and that
     * is how pending background results tell that they are stale.
     */
    private void showPinDialog(PinMode mode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pinProcessing = false;
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
        pinMode = mode;
        enteredPin.setLength(0);
        pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_fusion_pin);
        TextView title = pinDialog.findViewById(R.id.pinTitle);
        pinMessage = pinDialog.findViewById(R.id.pinMessage);
        pinDots = pinDialog.findViewById(R.id.pinDots);
        title.setText(mode == PinMode.CREATE
                ? "Create Your PIN"
                : mode == PinMode.CONFIRM ? "Confirm Your PIN" : "Unlock Fusion");
        pinMessage.setText(mode == PinMode.UNLOCK
                ? "Enter your 6-digit PIN"
                : "Enter six numbers");
        updateDots();
        int[] buttonIds = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
                R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
        // The button index is the digit it types, so the ids must stay in order from 0 to 9.
        for (int index = 0; index < buttonIds.length; index++) {
            String digit = Integer.toString(index);
            pinDialog.findViewById(buttonIds[index]).setOnClickListener(v -> addDigit(digit));
        }
        pinDialog.findViewById(R.id.pinClear).setOnClickListener(v -> {
            if (pinProcessing) return;
            enteredPin.setLength(0);
            updateDots();
        });
        pinDialog.findViewById(R.id.pinBackspace).setOnClickListener(v -> {
            if (pinProcessing || enteredPin.length() == 0) return;
            enteredPin.deleteCharAt(enteredPin.length() - 1);
            updateDots();
        });
        Button cancel = pinDialog.findViewById(R.id.pinCancel);
        cancel.setText(mode == PinMode.UNLOCK ? "CANCEL" : "EXIT");
        cancel.setOnClickListener(v -> {
            if (pinProcessing) return;
            pinDialog.dismiss();
            // In CREATE and CONFIRM there is no PIN to fall back on, so leaving exits the
            // activity; in UNLOCK it only closes the dialog.
            if (mode != PinMode.UNLOCK) {
                firstPin = null;
                finish();
            }
        });
        // The back key can dismiss the dialog only in UNLOCK; taps outside never dismiss it.
        pinDialog.setCancelable(mode == PinMode.UNLOCK);
        pinDialog.setCanceledOnTouchOutside(false);
        pinDialog.show();
        Window window = pinDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the screen width less 24 dp, capped at 390 dp; on a 360 dp wide screen that
            // gives 336 dp.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(24),
                    dp(390)), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            // The dialog has its own window, so it needs FLAG_SECURE as well.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void addDigit(String digit) {
        // At the sixth digit the PIN is copied out and the buffer emptied before processing; while
        // pinProcessing is set, no more digits are taken.
        if (pinProcessing || enteredPin.length() >= PIN_LENGTH) {
            return;
        }
        enteredPin.append(digit);
        updateDots();
        if (enteredPin.length() == PIN_LENGTH) {
            String pin = enteredPin.toString();
            enteredPin.setLength(0);
            processPin(pin);
        }
    }

    /**
     * Draws six markers, filled for each typed digit and separated by two spaces: with 2 digits
     * typed it shows ●  ●  ○  ○  ○  ○. It does nothing before a dialog exists.
     */
    private void updateDots() {
        if (pinDots == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < PIN_LENGTH; index++) {
            builder.append(index < enteredPin.length() ? "●" : "○");
            if (index < PIN_LENGTH - 1) {
                builder.append("  ");
            }
        }
        pinDots.setText(builder.toString());
    }

    /**
     * Advances the PIN flow. CREATE stores the entry and reopens in CONFIRM, a CONFIRM mismatch
     * restarts CREATE, and an UNLOCK while locked closes the dialog. Otherwise hashing runs on a
     * worker thread and the outcome is applied on the UI thread.
     */
    private void processPin(String pin) {
        if (pinMode == PinMode.CREATE) {
            firstPin = pin;
            showPinDialog(PinMode.CONFIRM);
            return;
        }
        if (pinMode == PinMode.CONFIRM && !pin.equals(firstPin)) {
            firstPin = null;
            showPinDialog(PinMode.CREATE);
            // Set after showPinDialog, because that call builds a new pinMessage view carrying the
            // default text.
            pinMessage.setText("PINs did not match. Try again.");
            return;
        }
        if (pinMode == PinMode.UNLOCK && isLocked()) {
            pinDialog.dismiss();
            showLockMessage();
            return;
        }
        pinProcessing = true;
        pinMessage.setText(pinMode == PinMode.CONFIRM
                ? "Saving your PIN..."
                : "Checking PIN...");
        // Mode and dialog are captured so the callbacks can detect a dialog opened in the
        // meantime; if activeDialog is no longer pinDialog, the result is discarded.
        final PinMode activeMode = pinMode;
        final Dialog activeDialog = pinDialog;
        new Thread(() -> {
            boolean successful;
            try {
                if (activeMode == PinMode.CONFIRM) {
                    savePin(pin);
                    successful = true;
                } else {
                    successful = verifyPin(pin);
                }
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || activeDialog != pinDialog) {
                        return;
                    }
                    pinProcessing = false;
                    enteredPin.setLength(0);
                    updateDots();
                    pinMessage.setText(activeMode == PinMode.CONFIRM
                            ? "Unable to save PIN"
                            : "PIN verification error");
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                        || activeDialog != pinDialog || finishedLogin) {
                    return;
                }
                pinProcessing = false;
                // CONFIRM ignores successful, which is always true on this path.
                if (activeMode == PinMode.CONFIRM) {
                    firstPin = null;
                    pinDialog.dismiss();
                    Toast.makeText(this, "Fusion PIN created",
                            Toast.LENGTH_SHORT).show();
                    openMain();
                } else if (successful) {
                    clearFailures();
                    pinDialog.dismiss();
                    openMain();
                } else {
                    // Each wrong PIN is counted; the one that starts a lock closes the dialog and
                    // shows the countdown instead of the retry message.
                    recordFailure();
                    enteredPin.setLength(0);
                    updateDots();
                    if (isLocked()) {
                        pinDialog.dismiss();
                        showLockMessage();
                    } else {
                        pinMessage.setText("Incorrect PIN. Try again.");
                    }
                }
            });
        }, "FusionPinVerification").start();
    }

    /**
     * Generates a fresh 32-byte random salt, derives the hash, and writes both as hex in one
     * synchronous commit so the pair is stored together. A false commit is turned into an
     * exception so processPin reports the save as failed.
     */
    private void savePin(String pin) throws Exception {
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(pin, salt);
        boolean committed = prefs.edit()
                .putString(SALT, hex(salt))
                .putString(HASH, hex(hash))
                .commit();
        // The raw derived bytes are zeroed once encoded; the hex strings remain in preferences.
        Arrays.fill(hash, (byte) 0);
        if (!committed) {
            throw new IllegalStateException("Save failed");
        }
    }

    /**
     * Re-derives the hash with the stored salt and compares it using MessageDigest.isEqual. Empty
     * stored strings make unhex throw instead of comparing.
     */
    private boolean verifyPin(String pin) throws Exception {
        byte[] salt = unhex(prefs.getString(SALT, ""));
        byte[] expected = unhex(prefs.getString(HASH, ""));
        byte[] actual = derive(pin, salt);
        boolean valid = MessageDigest.isEqual(expected, actual);
        Arrays.fill(actual, (byte) 0);
        return valid;
    }

    /**
     * PBKDF2-HMAC-SHA256 with ITERATIONS rounds and a 256-bit key gives 32 bytes. The char copy
     * and the spec's password are wiped in finally, even when the factory throws.
     */
    private byte[] derive(String pin, byte[] salt) throws Exception {
        char[] chars = pin.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Lowercase hex, two characters per byte with the high nibble first: byte -1 becomes "ff" and
     * byte 0x3a becomes "3a".
     */
    private String hex(byte[] bytes) {
        char[] characters = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // The & 0xff maps negative bytes to the range 0 to 255, so the shift and mask index
            // the 16-entry table.
            int value = bytes[index] & 0xff;
            output[index * 2] = characters[value >>> 4];
            output[index * 2 + 1] = characters[value & 0x0f];
        }
        return new String(output);
    }

    /**
     * Reverses hex and accepts either letter case through Character.digit: "3a" gives high 3 and
     * low 10, so (3 << 4) | 10 = 58. Empty, odd-length or non-hex input throws
     * IllegalArgumentException.
     */
    private byte[] unhex(String value) {
        if (value.length() == 0 || value.length() % 2 != 0) {
            throw new IllegalArgumentException("Invalid hash data");
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int high = Character.digit(value.charAt(index * 2), 16);
            int low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hash data");
            }
            bytes[index] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Increments the stored count. Reaching MAX_FAILURES sets it back to zero and sets a deadline
     * LOCK_DURATION past now, so every further five misses starts a new lock: with four stored,
     * one more gives 5 and locks.
     */
    private void recordFailure() {
        int failures = prefs.getInt(FAILURES, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        if (failures >= MAX_FAILURES) {
            editor.putInt(FAILURES, 0);
            editor.putLong(LOCK_UNTIL, SystemClock.elapsedRealtime() + LOCK_DURATION);
            editor.putInt(LOCK_BOOT, Build.VERSION.SDK_INT);
        } else {
            editor.putInt(FAILURES, failures);
        }
        editor.commit();
    }

    private boolean isLocked() {
        // A missing key reads as 0, which is never ahead of the clock. For example, a deadline
        // 45,000 ms ahead exceeds 30,000 and counts as unlocked.
        long remaining = prefs.getLong(LOCK_UNTIL, 0L) - SystemClock.elapsedRealtime();
        // A lock further ahead than one lock period was set before a reboot
        return remaining > 0 && remaining <= LOCK_DURATION;
    }

    /**
     * Runs after a correct PIN and removes the counter and lock keys in one commit.
     */
    private void clearFailures() {
        prefs.edit()
                .remove(FAILURES)
                .remove(LOCK_UNTIL)
                .remove(LOCK_BOOT)
                .commit();
    }

    /**
     * Rounds the remaining time up to whole seconds with a floor of 1: 12,001 ms gives (12,001 +
     * 999) / 1000 = 13, and an expired deadline still shows 1.
     */
    private void showLockMessage() {
        long seconds = Math.max(1L,
                (prefs.getLong(LOCK_UNTIL, 0L)
                        - SystemClock.elapsedRealtime() + 999L) / 1000L);
        String message = "Too many attempts. Wait " + seconds + " seconds.";
        status.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Falls back to the PIN path when fingerprint is not preferred or not available, opens
     * creation when no PIN exists, and refuses while locked, so the prompt never bypasses the
     * lock.
     */
    private void startFingerprint() {
        if (!new SettingsManager(this).isFingerprintPreferred()) {
            openPinKeypad();
            return;
        }
        if (!hasPin()) {
            showPinDialog(PinMode.CREATE);
            return;
        }
        if (isLocked()) {
            showLockMessage();
            return;
        }
        if (biometricRunning) {
            return;
        }
        if (BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            openPinKeypad();
            return;
        }
        biometricRunning = true;
        BiometricPrompt prompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        biometricRunning = false;
                        openMain();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        status.setText("Fingerprint not recognized. Try again.");
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        biometricRunning = false;
                        if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            openPinKeypad();
                        } else if (code == BiometricPrompt.ERROR_USER_CANCELED
                                || code == BiometricPrompt.ERROR_CANCELED) {
                            status.setText("Authentication canceled");
                        } else {
                            status.setText("Fingerprint unavailable. Use PIN.");
                            openPinKeypad();
                        }
                    }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Fusion Security")
                .setSubtitle("Verify your fingerprint")
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                .build();
        prompt.authenticate(info);
    }

    /**
     * Runs at most once per activity: dismisses the dialog, launches MainActivity and finishes, so
     * the back key does not return to this screen.
     */
    private void openMain() {
        if (finishedLogin) {
            return;
        }
        finishedLogin = true;
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending first PIN and the typed digits, and dismisses a showing dialog so its
        // window does not outlive the activity.
        firstPin = null;
        enteredPin.setLength(0);
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
        super.onDestroy();
    }
}
