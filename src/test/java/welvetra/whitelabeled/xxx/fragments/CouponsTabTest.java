/*
 * Drives the Coupons tab of MainActivity against the loyalty service: search, the category filter,
 * the details page with its paging, link and zoom, sharing, and deleting. startApp gives each test
 * a new device id, preselects all three categories and restarts into MainActivity. Static helpers
 * then click views, run the main looper, open the tab and its rows, and read coupons straight from
 * the service. Changes that the app sends in the background are checked by polling the service
 * through TestSupport.idleUntil and served.
 */
package welvetra.whitelabeled.xxx.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import loyalty.LoyaltyServer;
import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.fragments.list.CouponsListFragment;
import welvetra.whitelabeled.xxx.services.RegisterCouponActionsAsyncTask;
import welvetra.whitelabeled.xxx.services.data.RegisterCouponActionsParams;
import welvetra.whitelabeled.xxx.services.RequestFields;
import welvetra.whitelabeled.xxx.utils.DataParser;

/**
 * The Coupons tab on the stand-in's data: list, search, category filter, details, share, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTabTest {

    /**
     * Title of coupon 301, which is the sixth row of the list.
     */
    private static final String HIKING = "CHF 20 off hiking boots";

    /** Starts the app, onboarding done with every shop chosen, on a device new to the stand-in. */
    static MainActivity startApp() throws Exception {
        // An id built from nanoTime makes the service see a device it has not registered, so no
        // preferences carry over between tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-" + System.nanoTime());
        // Android grants the manifest's normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.startLoyaltyService();
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        // Marks the category filter as set up, as completing the filter screen does, then selects
        // all three categories.
        preferences.initFilterCategory();
        for (String id : new String[] {"101", "102", "103"}) {
            preferences.addFilterCategory(id);
        }
        return restart();
    }

    static MainActivity restart() throws Exception {
        // Resets the process state and takes the screen that the splash starts; the cast fails
        // unless that screen is MainActivity.
        TestSupport.newProcess();
        return (MainActivity) TestSupport.nextScreen(TestSupport.launch());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click is followed by idle, so fragment transactions and posted work finish before the
     * caller inspects the views.
     */
    static View click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        view.performClick();
        idle();
        return view;
    }

    static List<String> titles(CouponsListFragment fragment) {
        List<String> titles = new ArrayList<String>();
        ListView list = fragment.getListView();
        // Reads the adapter's items, so the titles reflect the current search and filter and are
        // not limited to laid-out rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Coupon) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static void type(CouponsListFragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.search_edit_text)).setText(text);
        idle();
    }

    /** Café Lindenhof's check box in the category filter, then back. */
    static void toggleCafe(CouponsListFragment fragment) {
        MainActivity activity = (MainActivity) fragment.getActivity();
        click(fragment, R.id.filter_coupons_container);
        // The filter opens as the last fragment; rows are matched by their category title, and
        // only laid-out children are searched.
        ListView categories = (ListView) activity.getLastFragment().getView().findViewById(R.id.category_list);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if ("Café Lindenhof".equals(((TextView) row.findViewById(R.id.category_title)).getText().toString())) {
                row.findViewById(R.id.category_checkbox).performClick();
            }
        }
        // Going back closes the filter, so the list shows again with the changed selection.
        activity.onBackPressed();
        idle();
    }

    static Fragment open(CouponsListFragment fragment, int position) {
        MainActivity activity = (MainActivity) fragment.getActivity();
        ListView list = fragment.getListView();
        // The position also serves as the item id; the child at that position must be laid out,
        // otherwise getChildAt returns null.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        return activity.getLastFragment();
    }

    static CouponsListFragment couponsTab(MainActivity activity) {
        // Tab index 1 is the coupons tab; the list fragment is read from the activity after the
        // switch.
        activity.getSupportActionBar().getTabAt(1).select();
        idle();
        return (CouponsListFragment) activity.getLastFragment();
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static Coupon served(String couponId) {
        // Fetches the coupon list afresh with the device's token and returns the coupon with the
        // given id, or null when the service no longer serves it.
        return DataParser.parseCoupons(DataLoader.httpGetRequest(RequestFields.URL + RequestFields.GET_COUPONS,
                MobileCouponModule.getInstance().getPreferences().getAppToken())).getRawList().stream()
                .filter(coupon -> couponId.equals(coupon.getCouponId())).findFirst().orElse(null);
    }

    @Test
    public void searchIgnoresCaseAndShowsResultsAgainAfterNone() throws Exception {
        CouponsListFragment coupons = couponsTab(startApp());
        View noResults = coupons.getView().findViewById(R.id.no_resultsLayout);

        // Results follow the search text once idle has run. A text with no match shows the
        // no-results layout, and a later match must hide it and show the list again.
        type(coupons, "Café");
        assertEquals(List.of("CHF 5 off Sunday brunch", "Coffee and croissant for CHF 4.50"), titles(coupons));
        type(coupons, "Skates");
        assertEquals(View.VISIBLE, noResults.getVisibility());
        type(coupons, "Hiking");
        assertEquals(List.of(HIKING), titles(coupons));
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.VISIBLE, coupons.getListView().getVisibility());

        // Cancelling the search hides the cancel button and brings back all six coupons.
        assertEquals(View.GONE, click(coupons, R.id.cancel_search).getVisibility());
        assertEquals(6, titles(coupons).size());
    }

    @Test
    public void uncheckedShopLeavesTheListUntilCheckedAgainAndIsSentToTheService() throws Exception {
        CouponsListFragment coupons = couponsTab(startApp());

        toggleCafe(coupons);
        // Unchecking one shop removes its two coupons, from six down to four, and the filter sent
        // to the service holds the two remaining ids.
        assertEquals(4, titles(coupons).size());
        TestSupport.idleUntil("the filter sent", () -> "101,103".equals(TestSupport.serverPreferences().getPushCategoryIds()));

        toggleCafe(coupons);
        assertEquals(6, titles(coupons).size());
        // Checking the shop again appends its id at the end, so the order sent becomes
        // 101,103,102.
        TestSupport.idleUntil("the filter sent", () -> "101,103,102".equals(TestSupport.serverPreferences().getPushCategoryIds()));
    }

    @Test
    public void detailsShowTheCouponPageThroughTheListOpenItsLinkAndMarkItViewed() throws Exception {
        MainActivity activity = startApp();
        // A last known location at these coordinates lets the details show a distance in
        // kilometres.
        Location zurich = new Location("gps");
        zurich.setLatitude(47.37);
        zurich.setLongitude(8.54);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", zurich);
        assertFalse(served("301").isViewed());
        // The sixth row is the last one, so the next button is disabled; opening it must also mark
        // the coupon as viewed at the service.
        Fragment details = open(couponsTab(activity), 5);
        assertEquals(HIKING, text(details, R.id.coupon_titleTextView));
        assertEquals("Save 20.- CHF", text(details, R.id.coupon_discountTextView));
        assertTrue(text(details, R.id.coupon_from_toTextView).endsWith("31.10.2030"));
        assertEquals("730 100 000301", text(details, R.id.coupon_codeTextView));
        assertFalse(details.getView().findViewById(R.id.coupon_nextButton).isEnabled());
        TestSupport.idleUntil("the viewed mark", () -> served("301").isViewed());

        // The previous and next buttons page through the list's order within the same details
        // fragment.
        click(details, R.id.coupon_previousButton);
        assertEquals("15% off ski service", text(details, R.id.coupon_titleTextView));
        assertTrue(text(details, R.id.coupon_distanceTextView).endsWith(" km away"));
        click(details, R.id.coupon_nextButton);
        assertEquals(HIKING, text(details, R.id.coupon_titleTextView));

        click(details, R.id.coupon_moreInformation);
        // The more-information link opens as an ACTION_VIEW intent carrying the coupon's URL.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://sport.example.com/wandern"), link.getData());

        click(details, R.id.coupon_logoImageView);
        assertTrue(activity.getLastFragment() instanceof PictureZoomFragment);
    }

    @Test
    public void shareSendsTheCouponByMailAndOpensTheFacebookFeedDialog() throws Exception {
        MainActivity activity = startApp();
        Fragment details = open(couponsTab(activity), 5);

        // Each share item starts a chooser; share unwraps the intent held in its EXTRA_INTENT.
        Intent mail = share(activity, details, R.id.menu_share_give_my_coupon_by_email);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sportshop Alpin, Save 20.- CHF", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The code in the mail text has its spaces removed, unlike the spaced form shown on the
        // details page.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Coupon code: 730100000301"));
        mail = share(activity, details, R.id.menu_share_recommend_app_by_email);
        assertEquals("Coupons from Sportshop Alpin", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Have a look at this coupon:\n\n" + HIKING));

        // This item opens a dialog containing a WebView; its last loaded URL carries the coupon's
        // discount, title and description as query parameters.
        share(activity, details, R.id.menu_share_post_app_on_facebook);
        Uri url = Uri.parse(shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
        assertTrue(url.getPath().endsWith("/dialog/feed"));
        assertEquals("Save 20.- CHF", url.getQueryParameter("name"));
        assertEquals(HIKING, url.getQueryParameter("caption"));
        assertEquals(activity.getString(R.string.facebook_description), url.getQueryParameter("description"));
    }

    private static Intent share(MainActivity activity, Fragment details, int item) {
        click(details, R.id.coupon_shareButton);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser is null when the menu item starts no activity, as happens with the feed
        // dialog item.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static WebView webView(View view) {
        // Searches the view tree depth-first and returns the first WebView found, or null; the
        // loop stops as soon as a child subtree yields one.
        WebView found = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = webView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void deletedCouponLeavesTheListsAndTheServiceConfirmsIt() throws Exception {
        CouponsListFragment coupons = couponsTab(startApp());
        // Deleting from the details removes the coupon from the list at once. The queued deleted
        // ids empty once the service confirms, and after that the service no longer serves the
        // coupon.
        delete(open(coupons, 5));
        assertFalse(titles(coupons).contains(HIKING));
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        TestSupport.idleUntil("the delete confirmed", () -> preferences.getDeletedIds(true).isEmpty());
        assertNull(served("301"));
    }

    @Test
    public void deleteTheServiceDoesNotConfirmStaysQueuedAndIsSentAtTheNextStart() throws Exception {
        MainActivity activity = startApp();
        int port = LoyaltyServer.getPort();
        // With the service stopped, the delete request cannot reach it.
        LoyaltyServer.stop();
        try {
            delete(open(couponsTab(activity), 5));
            CountDownLatch sent = new CountDownLatch(1);
            // AsyncTask's serial executor runs tasks in order, so this countdown runs only after
            // the delete task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
            assertTrue(sent.await(20, TimeUnit.SECONDS));
            idle();
        } finally {
            LoyaltyServer.start(port);
        }
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        // The unconfirmed id stays queued in the preferences.
        assertEquals(List.of("301"), preferences.getDeletedIds(true));

        // The restarted stand-in has forgotten the device and still serves the coupon.
        TestSupport.register();
        assertNotNull(served("301"));
        // The restart must hide the coupon at once because of the queue, then send the queued
        // delete, after which the service drops the coupon.
        assertFalse(titles(couponsTab(restart())).contains(HIKING));
        TestSupport.idleUntil("the delete confirmed", () -> preferences.getDeletedIds(true).isEmpty());
        assertNull(served("301"));
    }

    @Test
    public void rowsShowTheirCouponWithoutMetadataAndRefreshNothing() throws Exception {
        // An offline start that restored the coupons but no metadata: no coupon has a licence holder.
        TestSupport.startWithParsedData();
        // With the metadata set to null and the first launch marked as done, the tab is built
        // directly, without going through the splash.
        MobileCouponApplication.setMetadata(null);
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        preferences.setApplicationWasLaunched();
        for (String id : new String[] {"101", "102", "103"}) {
            preferences.addFilterCategory(id);
        }
        ListView list = couponsTab(Robolectric.buildActivity(MainActivity.class).setup().get()).getListView();
        int[] refreshes = {0};
        // Counts the refreshes the module announces to its observers; drawing rows must trigger
        // none of them.
        MobileCouponModule.getInstance().registerObserver(() -> refreshes[0]++);

        // The row built for item 0 is passed as the convertView for item 5, so the adapter must
        // rebind a recycled row to the new coupon's title.
        View row = list.getAdapter().getView(5, list.getAdapter().getView(0, null, list), list);
        assertEquals(((Coupon) list.getAdapter().getItem(5)).getTitle(),
                ((TextView) row.findViewById(R.id.row_coupon_titleTextView)).getText().toString());
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void viewedIdsSentWithNoDeletedOnesReachTheService() throws Exception {
        startApp();
        // Sends one viewed id together with an empty deleted list; the service must still record
        // the view.
        new RegisterCouponActionsAsyncTask().execute(new RegisterCouponActionsParams(List.of("302"), new ArrayList<String>()));
        TestSupport.idleUntil("the viewed mark", () -> served("302").isViewed());
    }

    private static void delete(Fragment details) {
        // The delete button opens a dialog, and that dialog's delete action confirms the deletion.
        click(details, R.id.coupon_deleteButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_delete_actionTextView).performClick();
        idle();
    }
}
