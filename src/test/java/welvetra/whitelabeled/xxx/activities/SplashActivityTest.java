/*
 * Starts the app through its launcher against the loyalty service run by TestSupport and
 * LoyaltyServer. It checks registration, the screen that follows the splash, and the four XML
 * backups written to the app directory. Each test begins from a new process state with a fixed
 * Android id; completeFirstStart and awaitBackups prepare the tests of later and offline starts.
 * The failure test replaces the service first with one declaring another application, then with a
 * bare HTTP server that answers without a body. Helpers read the backups back through DataParser
 * and count tags in the service's data files.
 */
package welvetra.whitelabeled.xxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import loyalty.LoyaltyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.beans.Category;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.fragments.NewsFragment;
import welvetra.whitelabeled.xxx.utils.DataParser;

/**
 * The app's start against the loyalty-service stand-in: registration, the four loads and their
 * backups, the first and later screens, the offline start and failed registrations.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The stand-in's licence holders (categories on the filter screen) and news (newest first), in English. */
    private static final List<String> CATEGORIES = Arrays.asList("Sportshop Alpin", "Café Lindenhof", "Seeblick Bookshop");
    /**
     * The four news titles in display order; the backup test compares them as a set, and the
     * screen tests compare them as a list.
     */
    private static final List<String> NEWS = Arrays.asList("Reading night in Lausanne", "Autumn menu at Café Lindenhof",
            "Sportshop Alpin opens in Lucerne", "New: coupons in the app");

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Starts the service and resets the process state, then gives the device one Android id
        // for every test; registrationUsesTheDeviceId swaps it temporarily.
        TestSupport.startLoyaltyService();
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        setAndroidId("3f2a9c01d4e5b687");
    }

    @Test
    public void firstStartShowsTheServiceCategoriesAndSavesTheBackups() throws Exception {
        Activity filter = TestSupport.nextScreen(TestSupport.launch());

        assertEquals(FilterCategoriesActivity.class, filter.getClass());
        List<String> names = new ArrayList<>();
        ListAdapter categories = ((ListView) filter.findViewById(R.id.category_list)).getAdapter();
        for (int i = 0; i < categories.getCount(); i++) {
            names.add(((Category) categories.getItem(i)).getName());
        }
        assertEquals(CATEGORIES, names);

        // The backups are written after the filter screen appears, so they are awaited before
        // being read.
        awaitBackups();
        assertEquals(new HashSet<>(NEWS), new HashSet<>(titles(DataParser.parseNews(backup(Preferences.XML_FILE_NEWS)).getNewsList())));
        // Each tag count is the number of occurrences in the served file, and the parsed backup
        // must match it.
        assertEquals(count("coupons.xml", "<coupon "),
                DataParser.parseCoupons(backup(Preferences.XML_FILE_COUPONS)).getRawList().size());
        assertEquals(count("locations.xml", "<location "),
                DataParser.parseLocation(backup(Preferences.XML_FILE_LOCATIONS)).getList().size());
        assertEquals(CATEGORIES.size(),
                DataParser.parseMetadata(backup(Preferences.XML_FILE_METADATA)).getLicenceHolders().size());
    }

    @Test
    public void laterStartShowsTheServiceNews() throws Exception {
        completeFirstStart();
        // A new process after a completed first start must skip onboarding and open MainActivity
        // with the news in the service's order.
        TestSupport.newProcess();

        Activity main = TestSupport.nextScreen(TestSupport.launch());

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(NEWS, shownNews((MainActivity) main));
    }

    @Test
    public void offlineStartShowsTheBackedUpData() throws Exception {
        completeFirstStart();
        awaitBackups();
        TestSupport.newProcess();
        // The shadow connectivity manager reports a disconnected Wi-Fi network, so this start must
        // rely on the backups awaited above.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        Activity main = TestSupport.nextScreen(TestSupport.launch());

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(NEWS, shownNews((MainActivity) main));
        assertEquals(CATEGORIES.size(), MobileCouponApplication.getMetadata().getLicenceHolders().size());
    }

    /**
     * The service refusing the application, or answering with nothing at all, is a failed
     * registration: the message shows and the splash screen closes, without asking again.
     */
    @Test
    public void failedRegistrationShowsTheMessageAndClosesTheSplash() throws Exception {
        // Reuses the running service's port, so the app's requests reach each replacement server.
        int port = URI.create(TestSupport.startLoyaltyService()).getPort();
        Path otherService = Files.createTempDirectory("loyalty");
        // The replacement copies the four data files but declares a different appId, so the
        // service refuses this application's registration.
        for (String file : Arrays.asList("coupons.xml", "news.xml", "metadata.xml", "locations.xml")) {
            Files.copy(Paths.get("stubs/loyalty/data", file), otherService.resolve(file));
        }
        Files.write(otherService.resolve("service.xml"), "<service><application appId=\"OTHER_APP\"/></service>".getBytes("UTF-8"));
        LoyaltyServer.stop();
        try {
            LoyaltyServer.start(port, otherService);
            assertRegistrationFails();
            LoyaltyServer.stop();

            // A one-element array lets the handler lambda count requests; status 200 with a length
            // of -1 sends the headers and no body.
            int[] requests = {0};
            HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            silent.createContext("/", exchange -> {
                requests[0]++;
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            silent.start();
            try {
                TestSupport.newProcess();
                assertRegistrationFails();
                // Exactly one request: after the empty answer the app must not ask again.
                assertEquals(1, requests[0]);
            } finally {
                silent.stop(0);
            }
        } finally {
            // Whatever failed above, the original service is restarted on the same port for the
            // next test.
            LoyaltyServer.stop();
            LoyaltyServer.start(port);
        }
    }

    /**
     * The device registers under its own id: another device gets another token, and the same
     * device after a reinstall gets its token (and so its stored preferences) back.
     */
    @Test
    public void registrationUsesTheDeviceId() throws Exception {
        // Each call clears the preferences in a new process and launches the app, so the token
        // comes from a fresh registration with the current Android id.
        String first = registeredToken();
        setAndroidId("77c0e1d2a3b4f596");
        String other = registeredToken();
        setAndroidId("3f2a9c01d4e5b687");

        assertNotEquals(first, other);
        assertEquals(first, registeredToken());
    }

    /** News without a valid-from date or with one in another form; metadata without categories and regions. */
    @Test
    public void dataWithoutOptionalPartsIsRead() throws Exception {
        // Removes one news item's valid-from attribute and rewrites another's timestamp in a
        // dotted, day-first form, to check that the parser accepts both. The raw texts are
        // compared, not the English ones from the resources.
        String news = TestSupport.data("news.xml").replace("cpnValidFrom=\"2025-09-01T08:00:00\"", "")
                .replace("2025-10-15T09:00:00", "15.10.2025");
        // The stand-in's texts before localizing: the dated news first, newest first.
        assertEquals(Arrays.asList("Lesenacht in Lausanne", "Herbstkarte im Café Lindenhof"),
                titles(DataParser.parseNews(news).getNewsList()).subList(0, 2));

        // (?s) lets . cross line ends, so each alternative removes a whole categories or regions
        // block; updateData must then cope with their absence and leave the categories null.
        Metadata metadata = DataParser.parseMetadata(TestSupport.data("metadata.xml")
                .replaceAll("(?s)<categories>.*</categories>|<regions>.*</regions>", ""));
        metadata.updateData();
        assertNull(metadata.getCategories());
        assertEquals(CATEGORIES.size(), metadata.getLicenceHolders().size());
    }

    private void assertRegistrationFails() throws Exception {
        // The toast count is taken before the launch, so the check covers exactly one new toast
        // carrying the registration failure text.
        int toasts = ShadowToast.shownToastCount();
        Activity splash = TestSupport.launch();
        TestSupport.idleUntil("the splash screen to close", splash::isFinishing);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.could_not_register_application), ShadowToast.getTextOfLatestToast());
        // No next activity means the splash finished without moving on to onboarding or the main
        // screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** A new installation's start; returns the token it registered with. */
    private String registeredToken() throws Exception {
        TestSupport.newProcess();
        Preferences preferences = MobileCouponApplication.getPreferences();
        preferences.clear();
        TestSupport.nextScreen(TestSupport.launch());
        return preferences.getAppToken();
    }

    /** First start, with the category filter confirmed as the user would. */
    private void completeFirstStart() throws Exception {
        // Confirming the filter with its preset selection must start BirthdayActivity; the
        // birthday screen itself is not completed here.
        Activity filter = TestSupport.nextScreen(TestSupport.launch());
        filter.findViewById(R.id.complete).performClick();
        assertEquals(BirthdayActivity.class.getName(),
                shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
    }

    private void setAndroidId(String id) {
        // Writes ANDROID_ID into the shadowed secure settings; registrationUsesTheDeviceId shows
        // that this value decides the registered token.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private List<String> shownNews(MainActivity main) {
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Items are read from the adapter rather than from child views, so rows that are not laid
        // out still count.
        ListAdapter adapter = news.getListView().getAdapter();
        List<Coupon> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add((Coupon) adapter.getItem(i));
        }
        return titles(shown);
    }

    private static List<String> titles(List<Coupon> items) {
        List<String> titles = new ArrayList<>();
        for (Coupon item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private void awaitBackups() throws InterruptedException {
        // A backup counts as written once its text ends with a closing '>', meaning the XML looks
        // complete.
        TestSupport.idleUntil("the four backups", () -> Arrays.asList(Preferences.XML_FILE_COUPONS, Preferences.XML_FILE_NEWS,
                Preferences.XML_FILE_METADATA, Preferences.XML_FILE_LOCATIONS).stream()
                .allMatch(name -> backup(name).endsWith(">")));
    }

    private String backup(String name) {
        // The backups live in the app's private directory named by Preferences.APP_DIR, one file
        // for each kind of data.
        return DataLoader.readXMLFile(new File(context.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE), name));
    }

    private static int count(String dataFile, String tag) throws Exception {
        // Splitting with a limit of -1 keeps trailing empty parts, so a tag at the very end still
        // counts: two occurrences give three parts, hence the minus one.
        return TestSupport.data(dataFile).split(tag, -1).length - 1;
    }
}
