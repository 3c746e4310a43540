/*
 * Checks a remote version.json for a newer build and, when one exists, offers to open the APK
 * download link in a browser. check and checkOnLaunch both call checkInternal. It uses BUSY to
 * allow only one check at a time and fetches the manifest on a background thread through
 * readManifest, trying the first address and then the fallback. Results are posted to the main
 * thread as dialogs. BUSY stays set until the check fails, finds no update, the activity is gone,
 * or the offer dialog is dismissed.
 */
package com.valnonix.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FusionUpdater {
    // Both addresses use HTTPS; the LAN one is tried first and the public one is the fallback.
    // The system properties fusion.update.lan and fusion.update.public point them elsewhere.
    private static final String LAN =
            "https://203.0.113.31/downloads/fusion/";
    private static final String PUBLIC =
            "https://updates.example/downloads/fusion/";
    /**
     * One worker thread runs all network work, so queued checks run one after another and never
     * block the UI thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Sends dialog work back to the main looper, since dialogs must be built and shown on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True while a check or its offer dialog is live; every path that ends a check sets it back to
     * false.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    private FusionUpdater() {}

    /**
     * Visible variant: reports an update, an up-to-date result and a failure.
     */
    public static void check(Activity activity) { checkInternal(activity, false); }
    /**
     * Startup variant: says nothing when the app is up to date or the check fails, and shows only
     * an available update.
     */
    public static void checkOnLaunch(Activity activity) { checkInternal(activity, true); }

    private static void checkInternal(Activity activity, boolean silent) {
        // A call made while a check is in progress returns at once without queueing, so a double
        // tap gives one dialog.
        if (!BUSY.compareAndSet(false, true)) return;
        WORKER.execute(() -> {
            try {
                String base;
                JSONObject info;
                try {
                    base = System.getProperty("fusion.update.lan", LAN);
                    // Any failure here falls through to the public address: network, HTTP status,
                    // size or parse. The outer catch reports a failure only if the second read
                    // also throws.
                    info = readManifest(base + "version.json");
                } catch (Exception localFailure) {
                    base = System.getProperty("fusion.update.public", PUBLIC);
                    info = readManifest(base + "version.json");
                }
                // readManifest has already rejected codes below 1, so remote is at least 1 here.
                int remote = info.getInt("versionCode");
                String name = info.optString("versionName", "Unknown");
                String notes = info.optString("notes", "No release notes provided.");
                String file = info.optString("apk", "fusion.apk");
                // Only the expected APK filename is accepted from the manifest.
                if (!"fusion.apk".equals(file)) {
                    // Thrown inside the outer try, so it is reported the same way as a failed
                    // manifest read.
                    throw new Exception("Unexpected APK filename in version.json");
                }
                // The installed code is a long, and the int remote code is widened when the two
                // are compared.
                long local = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                // The APK comes from whichever base served the manifest, so after a first-address
                // failure the link is PUBLIC + "fusion.apk".
                String download = base + file;
                MAIN.post(() -> {
                    // The activity may have closed during the network wait, so BUSY is cleared
                    // without showing anything.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        BUSY.set(false);
                        return;
                    }
                    // Equal codes count as current: remote 41 against installed 41 shows no offer,
                    // while remote 42 does.
                    if (remote <= local) {
                        BUSY.set(false);
                        if (!silent) new AlertDialog.Builder(activity)
                                .setTitle("Fusion Updates")
                                .setMessage("Fusion is up to date.")
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Fusion " + name + " available")
                            .setMessage(
                                    "New build: " + remote +
                                            "\nInstalled build: " + local +
                                            "\n\nWhat's new:\n" + notes)
                            .setNegativeButton("REMIND ME LATER", null)
                            .setPositiveButton("UPDATE NOW", (dlg, which) -> {
                                try {
                                    // The link is handed to a browser through a chooser rather
                                    // than being installed here.
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(download));
                                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                                    activity.startActivity(
                                            Intent.createChooser(i, "Open Fusion download link"));
                                } catch (ActivityNotFoundException e) {
                                    // No app could handle the link, so the address is shown for
                                    // the user to open by hand.
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Cannot open download link")
                                            .setMessage("No browser could open:\n" + download)
                                            .setPositiveButton("OK", null)
                                            .show();
                                } catch (Exception e) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Cannot open download link")
                                            .setMessage(e.getMessage() + "\n\n" + download)
                                            .setPositiveButton("OK", null).show();
                                }
                            })
                            .create();
                    // Runs for both buttons and for a back press or an outside tap, so every way
                    // out of the offer frees BUSY.
                    dialog.setOnDismissListener(dlg -> BUSY.set(false));
                    dialog.show();
                });
            } catch (Exception e) {
                // Cleared before posting, so a later check can start even when the failure dialog
                // is skipped.
                BUSY.set(false);
                MAIN.post(() -> {
                    if (!silent && !activity.isFinishing() && !activity.isDestroyed()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Update check failed")
                                .setMessage("Neither update address returned a valid version.json.\n\n" + e.getMessage())
                                .setPositiveButton("OK", null).show();
                    }
                });
            }
        });
    }

    /**
     * Fetches and parses one manifest. It throws on a non-200 status, a body over 16,384 bytes,
     * bad JSON, or a versionCode that is missing or below 1, and always disconnects.
     */
    private static JSONObject readManifest(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Caps each attempt at 2.5 s to connect and 4 s per read, so a dead first address
            // delays the fallback by only a few seconds.
            c.setConnectTimeout(2500);
            c.setReadTimeout(4000);
            // A redirect returns a 3xx code, which fails the status check below instead of being
            // followed.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + c.getResponseCode());
            }
            // Rejects a large declared body early. An unknown length reads as -1 and passes here,
            // leaving the read loop to enforce the cap.
            if (c.getContentLengthLong() > 16_384) {
                throw new Exception("Manifest too large");
            }
            try (InputStream in = c.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                    // Checked after each chunk, so a body of exactly 16,384 bytes is accepted and
                    // one of 16,385 is not.
                    if (bytes.size() > 16_384) {
                        throw new Exception("Manifest too large");
                    }
                }
                JSONObject o = new JSONObject(
                        new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (o.getInt("versionCode") <= 0) {
                    throw new Exception("Invalid versionCode");
                }
                return o;
            }
        } finally {
            c.disconnect();
        }
    }
}
