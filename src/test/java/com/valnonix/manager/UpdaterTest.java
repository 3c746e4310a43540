/*
 * Checks the update check against a local HTTPS server that serves whatever version.json the test
 * sets, or 404 when it is null. Before each test a throwaway self-signed certificate is made and
 * trusted through HttpsURLConnection's default socket factory, and system properties aim the LAN
 * update address at the server and the public one at a dead port; after each test the server stops
 * and the default factory returns. Checks are started from the Settings card or by launching
 * MainActivity, and their result dialogs are awaited on the main looper.
 */
package com.valnonix.manager;

import static com.valnonix.manager.BackupTest.openCard;
import static com.valnonix.manager.Screens.click;
import static com.valnonix.manager.Screens.nextStarted;
import static com.valnonix.manager.Screens.shows;
import static com.valnonix.manager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Port 1 on loopback, where nothing is expected to listen, so checks sent there fail.
     */
    private static final String NOWHERE = "https://127.0.0.1:1/";
    /**
     * Captured at class load so stop can put the default factory back after each test.
     */
    private static final SSLSocketFactory PLATFORM_SOCKETS = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between checks.
     */
    private volatile String versionJson;
    private final AtomicInteger requests = new AtomicInteger();
    private String base;

    /** A TLS context holding a fresh self-signed certificate for 127.0.0.1, as key and as trust. */
    private static SSLContext loopbackTls() throws Exception {
        // keytool from the running JDK makes an EC key with a self-signed certificate valid two
        // days, whose IP SAN lets host checks for the loopback IP pass.
        File dir = Files.createTempDirectory("fusion-tls").toFile();
        File store = new File(dir, "loopback.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "loopback", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        // Reading the merged output stops keytool from blocking on a full pipe before its exit
        // code is checked.
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the server's key and the client's trust, so the one certificate serves
        // both sides.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    @Before
    public void serveVersionJson() throws Exception {
        SSLContext tls = loopbackTls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, read back below for base.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/fusion/version.json", exchange -> {
            requests.incrementAndGet();
            byte[] body = versionJson == null ? new byte[0] : versionJson.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, as for the 404.
            exchange.sendResponseHeaders(versionJson == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/downloads/fusion/";
        System.setProperty("fusion.update.lan", base);
        System.setProperty("fusion.update.public", NOWHERE);
    }

    @After
    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(PLATFORM_SOCKETS);
        // The LAN property is left at NOWHERE rather than cleared, so later tests in this JVM
        // reach no server through it.
        System.setProperty("fusion.update.lan", NOWHERE);
    }

    private static Dialog checkFromSettings(Settings settings) {
        Dialog before = ShadowDialog.getLatestDialog();
        openCard(settings, "Check for Updates");
        // The check answers off the main thread, so this waits until the latest dialog differs
        // from the one recorded before the card was opened.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkSaysUpToDateOffersNewerBuildsAndReportsFailures() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Build 1 matches the installed build 1 shown in the next dialog, so nothing is offered.
        versionJson = "{\"versionCode\":1,\"versionName\":\"1.0\"}";
        Dialog upToDate = checkFromSettings(settings);
        assertTrue(shows(upToDate.getWindow().getDecorView(), "Fusion is up to date."));
        upToDate.dismiss();

        versionJson = "{\"versionCode\":7,\"versionName\":\"2.0\",\"notes\":\"Faster\",\"apk\":\"fusion.apk\"}";
        AlertDialog offer = (AlertDialog) checkFromSettings(settings);
        assertTrue(shows(offer.getWindow().getDecorView(), "New build: 7\nInstalled build: 1"));
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting the offer starts a chooser wrapping an intent whose data is the apk name
        // resolved against the LAN base.
        Intent chooser = nextStarted(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "fusion.apk", view.getDataString());

        versionJson = "{\"versionCode\":7,\"apk\":\"other.apk\"}";
        Dialog refused = checkFromSettings(settings);
        assertTrue(shows(refused.getWindow().getDecorView(), "Update check failed"));
        refused.dismiss();

        versionJson = null;
        // With no JSON and the LAN address also NOWHERE, both addresses fail.
        System.setProperty("fusion.update.lan", NOWHERE);
        Dialog unreachable = checkFromSettings(settings);
        assertTrue(shows(unreachable.getWindow().getDecorView(),
                "Neither update address returned a valid version.json."));
    }

    @Test
    public void checkAtLaunchStaysSilentWhenNothingAnswers() throws Exception {
        versionJson = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launch check reaches the server once and gets 404; the 300 ms sleep gives a late
        // dialog time before latestDialog drains the looper and finds none.
        waitFor(() -> requests.get() == 1);
        Thread.sleep(300);
        assertNull(Screens.latestDialog());
    }
}
