/*
 * Runs PushLink against a local PushLinkServer under Robolectric. The first startPushLink starts
 * the server, passes its host and ports as system properties, makes the JVM's TLS trust its key
 * store and starts PushLink; later calls only rebind PushLink's static context, hash and settings
 * to the current application. Each update test publishes a fresh APK, idles the main looper until
 * the strategy holds the announced hash, then follows the prompt to the installer intent and
 * compares the file's MD5. Static fields keep the server, the replaced uncaught-exception handler
 * and the old TLS defaults until stopServer puts them back.
 */
package com.torveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.torveria.android.strategy.StrategyEnum;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pushlink.PushLinkServer;
import pushlink.PushLinkServer.ExceptionReport;
import welvetra.couponing.whitelabel.ochsner.R;

/**
 * PushLink as the app's host runs it: started with the application, it learns the newest version
 * from the stand-in server, downloads it, checks its MD5 and tells the user by the current
 * strategy; exception reports reach the stand-in.
 * <p>
 * PushLink is all static and its scheduler cannot be stopped, so it is started once per sandbox;
 * each later test points it at its own application as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushLinkTest {
    private static final String API_KEY = "test-api-key";
    /**
     * Copy-on-write lists, because the handler adds to them on the crashing thread while the test
     * thread reads them.
     */
    private static final List<Throwable> passedToSystem = new CopyOnWriteArrayList<Throwable>();
    /** How many reports the stand-in held each time the system handler was called. */
    private static final List<Integer> reportsAtSystem = new CopyOnWriteArrayList<Integer>();
    /**
     * Null until the first startPushLink of the class, and null again after stopServer, so the
     * next class in the same sandbox starts a new server.
     */
    private static PushLinkServer server;
    private static Thread.UncaughtExceptionHandler jvmHandler;
    /**
     * The defaults in place before trustServer; stopServer restores them only when this is
     * non-null.
     */
    private static SSLContext jvmTls;
    /**
     * The previous value of Apache's private socketfactory field, as returned by setTls.
     */
    private static Object jvmApacheTls;

    private Application app;
    private Path installedApk;

    @Before
    public void startPushLink() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's own APK, which installedHashClearsThePrompt publishes so that the newest
        // version's hash equals the installed one.
        installedApk = Path.of(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir);
        if (server == null) {
            // The properties are set in the same call that starts PushLink a few lines below, so
            // they already hold when it starts.
            server = PushLinkServer.start(installedApk, Path.of("target/pushlink/pushlink.p12"));
            System.setProperty("pushlink.host", server.getHost());
            System.setProperty("pushlink.tcpPort", String.valueOf(server.getTcpPort()));
            System.setProperty("pushlink.httpPort", String.valueOf(server.getHttpsPort()));
            trustServer();
        }
        if (PushLink.context == null) {
            // Android always has a default handler; this one stands for it.
            jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Records how many reports the server held at the moment the handler ran, then the
            // throwable. exceptionReportsReachTheServer reads the last entry to show that the
            // report arrived first.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                reportsAtSystem.add(server.getExceptionReports().size());
                passedToSystem.add(ex);
            });
            PushLink.start(app, R.drawable.ic_launcher, API_KEY);
        } else {
            // Clears the hash of a version seen in an earlier test and binds HashHandler's
            // settings to this application's pushLink.cfg preferences.
            PushLink.context = app;
            PushLink.newVersionHash = null;
            HashHandler.settings = app.getSharedPreferences("pushLink.cfg", Context.MODE_PRIVATE);
        }
    }

    /**
     * The run's trust of the stand-in. The JVM keeps the TLS defaults that earlier tests made
     * (with Conscrypt), and Apache's default SSL socket factory, made by the app's
     * DefaultHttpClient in an earlier test of this sandbox, keeps the one of its time: both are
     * pointed at a context that trusts the stand-in, and put back after the class.
     */
    private static void trustServer() throws Exception {
        // The server's PKCS12 store supplies the certificates that the trust managers accept.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(server.getKeyStore())) {
            keyStore.load(in, PushLinkServer.KEY_STORE_PASSWORD.toCharArray());
        }
        // The provider is named, so SunJSSE's implementation is used whatever provider earlier
        // tests registered.
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, trust.getTrustManagers(), null);
        // Read before setTls replaces the default.
        jvmTls = SSLContext.getDefault();
        jvmApacheTls = setTls(tls, tls.getSocketFactory());
    }

    /** Sets the TLS defaults; returns Apache's socket factory as it was. */
    private static Object setTls(SSLContext tls, Object apacheFactory) throws Exception {
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The field is private, so it is opened by reflection. getSocketFactory returns the shared
        // default instance, whose old value is read and then overwritten.
        Field field = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
        field.setAccessible(true);
        Object old = field.get(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory());
        field.set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), apacheFactory);
        return old;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // setTls returns the factory it replaced, which stopServer ignores.
        if (jvmTls != null) setTls(jvmTls, jvmApacheTls);
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        if (server != null) server.stop();
        server = null;
    }

    /**
     * The README example: {@code mvn test -Dtest=PushLinkTest#showsTheUpdatePrompt
     * -Dpushlink.strategy=FRIENDLY_POPUP} (STATUS_BAR, FRIENDLY_POPUP, ANNOYING_POPUP or NINJA).
     */
    @Test
    public void showsTheUpdatePrompt() throws Throwable {
        // Defaults to STATUS_BAR when the property is unset; an unknown name makes valueOf throw
        // IllegalArgumentException.
        StrategyEnum strategy = StrategyEnum.valueOf(System.getProperty("pushlink.strategy", "STATUS_BAR"));
        String hash = downloadNewVersion(strategy);
        System.out.println(strategy + " prompt: " + prompt());
        assertOpensInstaller(installerIntent(), hash);
    }

    @Test
    public void friendlyPopUpOffersUpdateOrNotNow() throws Throwable {
        String hash = downloadNewVersion(StrategyEnum.FRIENDLY_POPUP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version of Ochsner Coupons. Do you want to update it?", shadowOf(dialog).getMessage());
        // In the friendly pop-up the positive button declines, so installerIntent clicks the
        // negative button to update.
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertOpensInstaller(installerIntent(), hash);
    }

    @Test
    public void annoyingPopUpOffersOnlyUpdate() throws Throwable {
        String hash = downloadNewVersion(StrategyEnum.ANNOYING_POPUP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("For security reasons Ochsner Coupons needs to be updated!", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button is not shown and the dialog cannot be cancelled, so Update is the
        // only way out.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertOpensInstaller(installerIntent(), hash);
    }

    @Test
    public void ninjaOpensTheInstallerWithoutAsking() throws Throwable {
        String hash = downloadNewVersion(StrategyEnum.NINJA);
        // With no dialog and no notification, installerIntent falls through to the activity
        // started without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertOpensInstaller(installerIntent(), hash);
    }

    @Test
    public void downloadNotMatchingTheAnnouncedHashIsNotOffered() throws Exception {
        PushLink.setCurrentStrategy(StrategyEnum.STATUS_BAR);
        String hash = publishNewVersion();
        // Overwrites the served APK after its hash was announced, so the downloaded bytes hash
        // differently and the download must be rejected.
        Files.write(server.getApk(), "tampered".getBytes());
        idleUntil("the rejected download", () -> PushLink.logOnce.contains("Downloaded package does not match the expected hash " + hash));
        // Neither the stored download hash nor the strategy may take on the rejected hash.
        assertNotEquals(hash, HashHandler.getLastDownloadHash());
        assertNotEquals(hash, PushLink.getCurrentStrategy().getHash());
    }

    @Test
    public void installedHashClearsThePrompt() throws Exception {
        downloadNewVersion(StrategyEnum.STATUS_BAR);
        // A second notification posted under id 1. The prompt's removal shows as the count
        // dropping below two while this one remains.
        Notification own = new Notification();
        notificationManager().notify(1, own);
        server.publish(installedApk);
        idleUntil("the prompt to go", () -> shadowOf(notificationManager()).getAllNotifications().size() < 2);
        assertNull(PushLink.getCurrentStrategy().getHash());
        // the app's own notification stays
        assertEquals(Collections.singletonList(own), shadowOf(notificationManager()).getAllNotifications());
    }

    @Test
    public void exceptionReportsReachTheServer() throws Exception {
        // Reports from earlier tests stay on the server for the whole run, so every count here is
        // relative to this.
        int before = server.getExceptionReports().size();
        PushLink.addMetadata("user", "tester");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("uncaught in the app");
        });
        crashing.start();
        crashing.join();
        // the system handler ends the process, so the report must be at the server before it runs
        assertEquals(before + 1, (int) reportsAtSystem.get(reportsAtSystem.size() - 1));
        PushLink.sendExceptionNotification(new RuntimeException("sent by the app"), Collections.singletonMap("screen", "coupons"));
        // The explicitly sent report may arrive later, so the looper is idled until both reports
        // are in.
        idleUntil("two reports", () -> server.getExceptionReports().size() == before + 2);

        assertEquals("uncaught in the app", passedToSystem.get(passedToSystem.size() - 1).getMessage());
        List<String> firstLines = new ArrayList<String>();
        for (ExceptionReport report : server.getExceptionReports().subList(before, before + 2)) {
            assertEquals(app.getPackageName(), report.getPackageName());
            assertEquals(API_KEY, report.getApiKey());
            assertEquals(HashHandler.installedHash, report.getHash());
            assertEquals("tester", report.getUserInfo().get("user"));
            firstLines.add(report.getStackTrace().get(0));
            if (report.getStackTrace().get(0).contains("sent by the app")) {
                assertEquals("coupons", report.getUserInfo().get("screen"));
            }
        }
        // Sorted, so the comparison does not depend on the order in which the server stored the
        // two reports.
        Collections.sort(firstLines);
        assertEquals("[java.lang.IllegalStateException: uncaught in the app, java.lang.RuntimeException: sent by the app]",
                firstLines.toString());
    }

    /** Sets the strategy (the pop-ups on an activity), publishes a new version and waits for its prompt. */
    private String downloadNewVersion(StrategyEnum strategy) throws Exception {
        PushLink.setCurrentStrategy(strategy);
        // The pop-up strategies show their dialog on an activity, so a resumed one built by
        // Robolectric is set as their target.
        if (strategy == StrategyEnum.FRIENDLY_POPUP || strategy == StrategyEnum.ANNOYING_POPUP) {
            PushLink.setCurrentPopUpTarget(Robolectric.buildActivity(Activity.class).setup().get());
        }
        String hash = publishNewVersion();
        // The strategy takes on the hash only after the download passes its check, so this waits
        // out both the download and the check.
        idleUntil("the update prompt", () -> hash.equals(PushLink.getCurrentStrategy().getHash()));
        return hash;
    }

    /**
     * Only for printing: the dialog's title and message if one is showing, else the first
     * notification's ticker text, else the data of the activity Ninja started.
     */
    private String prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        if (!posted.isEmpty()) return posted.get(0).tickerText.toString();
        return "installer opened for " + shadowOf(app).peekNextStartedActivity().getData();
    }

    /** What the prompt starts: the notification's intent, the dialog's Update button, or Ninja's own start. */
    private Intent installerIntent() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        if (dialog != null) {
            assertTrue(dialog.isShowing());
            // Update is the negative button for the friendly pop-up and the positive one for the
            // annoying pop-up.
            Button update = dialog.getButton(PushLink.getCurrentStrategy().isFriendlyPopUpStrategy()
                    ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            assertEquals("Update", update.getText());
            update.performClick();
            // Runs the work the click posted, so the installer start is recorded before
            // getNextStartedActivity reads it.
            shadowOf(Looper.getMainLooper()).idle();
        } else if (!posted.isEmpty()) {
            assertEquals(1, posted.size());
            // Takes the intent saved in the notification's PendingIntent without sending it.
            return shadowOf(posted.get(0).contentIntent).getSavedIntent();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensInstaller(Intent intent, String hash) throws Throwable {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's data URI points at the downloaded file; its MD5 must equal the hash the
        // server announced.
        assertEquals(hash, HashHandler.md5(Files.readAllBytes(Path.of(intent.getData().getPath()))));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String publishNewVersion() throws Exception {
        // The content includes System.nanoTime(), so each publish serves different bytes and
        // therefore a new hash.
        Path apk = Files.createTempFile("pushlink", ".apk");
        Files.write(apk, ("version " + System.nanoTime()).getBytes());
        server.publish(apk);
        return server.getHash();
    }

    private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 30-second deadline. The condition is checked before the looper is first idled, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs work queued by the step that made the condition true, such as the
        // strategy showing its prompt.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
