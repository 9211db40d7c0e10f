package welvetra.whitelabeled.xxx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import loyalty.LoyaltyServer;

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
        if (LoyaltyServer.getUrl() == null) {
            System.setProperty("loyalty.url", LoyaltyServer.start(0));
        }
        return LoyaltyServer.getUrl();
    }

    public static String data(String fileName) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/loyalty/data", fileName)), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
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
        instance.set(null, null);
    }
}
