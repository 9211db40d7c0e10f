package welvetra.whitelabeled.xxx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loyalty.LoyaltyServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.News;
import welvetra.whitelabeled.xxx.beans.UserPreferences;
import welvetra.whitelabeled.xxx.services.RequestFields;
import welvetra.whitelabeled.xxx.utils.DataParser;

/**
 * Test support: one loyalty-service stand-in for the whole test run (RequestFields.URL is read
 * once), the stand-in's data files, and a way to run the main looper while the app's background
 * tasks finish.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in once and points the app at it.
     */
    public static synchronized String startLoyaltyService() throws IOException {
        // The URL is kept as a system property, so every test in the JVM shares one server. Port 0
        // takes a free port.
        if (System.getProperty("loyalty.url") == null) {
            System.setProperty("loyalty.url", LoyaltyServer.start(0));
        }
        return System.getProperty("loyalty.url");
    }

    /**
     * Starts the manifest's launcher activity with the launcher's intent, as Android would.
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher activity, and the next line then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /**
     * Runs the main looper until the activity starts another one, then creates and shows that one
     * with the started intent.
     */
    public static Activity nextScreen(Activity activity) throws Exception {
        // peek leaves the intent in place for getNextStartedActivity below.
        idleUntil("the screen after " + activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Runs the work the new screen posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /**
     * A new module with the stand-in's data parsed into the application, as after the splash
     * screen.
     */
    public static void startWithParsedData() throws Exception {
        // The server is started first so the URL is set before the new module is made.
        startLoyaltyService();
        resetModule();
        MobileCouponModule.getInstance().getImageLoader(RuntimeEnvironment.getApplication());
        MobileCouponApplication.setMetadata(DataParser.parseMetadata(data("metadata.xml")));
        MobileCouponApplication.getMetadata().updateData();
        MobileCouponApplication.getCoupons().setAllCoupons(DataParser.parseCoupons(data("coupons.xml")).getRawList());
        MobileCouponApplication.setNews(DataParser.parseNews(data("news.xml")));
        MobileCouponApplication.setLocations(DataParser.parseLocation(data("locations.xml")));
    }

    public static String data(String fileName) throws IOException {
        // The path is relative to the working directory, the project root under Maven.
        return new String(Files.readAllBytes(Paths.get("stubs/loyalty/data", fileName)), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check, the first one included. The timeout is
            // checked only after a failed check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The module is a process-wide singleton; each test starts from a new one, as a new process
     * would.
     */
    public static void resetModule() throws ReflectiveOperationException {
        Field instance = MobileCouponModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target is null.
        instance.set(null, null);
    }

    /**
     * A new process: a new module, and none of the data the application holds in static fields.
     */
    public static void newProcess() throws ReflectiveOperationException {
        resetModule();
        MobileCouponApplication.setCoupons(new Coupons());
        MobileCouponApplication.setNews(new News());
        // Coupons and news become empty objects, while metadata and locations become null.
        MobileCouponApplication.setMetadata(null);
        MobileCouponApplication.setLocations(null);
    }

    /**
     * Registers the device with the stand-in as GetAppTokenAsyncTask does and stores the token,
     * without that task's follow-up loads.
     */
    public static void register() throws IOException {
        String reply = DataLoader.httpGetRequest(startLoyaltyService() + RequestFields.REGISTER_APPLICATION_APP_ID
                + RequestFields.APP_ID + RequestFields.VENDOR_DEVICE_ID
                + Preferences.getAndroidId(RuntimeEnvironment.getApplication().getContentResolver())
                + RequestFields.LANGUAGE + Preferences.getLanguage(), "");
        // String.valueOf turns a null reply into "null", so it fails with the message below rather
        // than a NullPointerException.
        Matcher token = Pattern.compile("appToken=\"([^\"]+)\"").matcher(String.valueOf(reply));
        if (!token.find()) {
            throw new AssertionError("registration refused: " + reply);
        }
        MobileCouponModule.getInstance().getPreferences().saveAppToken(token.group(1));
    }

    /**
     * What the stand-in holds for this device, read with the stored token through the app's parser.
     */
    public static UserPreferences serverPreferences() {
        // This reads the token stored by register, so register must run first.
        return DataParser.parseUserPreferences(DataLoader.httpGetRequest(RequestFields.URL + RequestFields.GET_USER_PREFERENCES,
                MobileCouponModule.getInstance().getPreferences().getAppToken()));
    }
}
