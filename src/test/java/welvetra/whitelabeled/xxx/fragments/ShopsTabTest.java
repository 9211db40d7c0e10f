/*
 * Tests MainActivity's third tab: the shops map, the nearby list, each shop's coupons, the coupon
 * map and CouponMapActivity. loadData parses the default data, links coupons to licence holders
 * from the metadata, enables three licence holders in the filter and sets the last known GPS
 * position. Each test then builds the activity through openShops. settle waits for AsyncTask's
 * pool to drain before idling the main looper, and shown() reads the fragment in the activity's
 * current container after idling, which is how the tests follow navigation.
 */
package welvetra.whitelabeled.xxx.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.fragments.list.LocationCouponListFragment;
import welvetra.whitelabeled.xxx.fragments.list.LocationsListFragment;
import welvetra.whitelabeled.xxx.listeners.NotificationManager;
import welvetra.whitelabeled.xxx.maps.activity.CouponMapActivity;
import welvetra.whitelabeled.xxx.maps.fragment.CouponMapFragment;
import welvetra.whitelabeled.xxx.utils.DataParser;
import welvetra.whitelabeled.xxx.utils.LocationUtil;

/**
 * The Shops tab on the stand-in's data, with the device at Zürich main station.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsTabTest {

    /**
     * Used both as a marker title and as the first line of the shop's location title.
     */
    private static final String ZURICH = "Sportshop Alpin Zürich";
    /**
     * Kept so that tests can pause, resume or recreate the activity that openShops built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void loadData() throws Exception {
        TestSupport.startWithParsedData();
        // Coupons are linked to their licence holders before the filter is set, so filtering by
        // holder has data to work on.
        MobileCouponApplication.getCoupons().updateCouponsLicenceHolder(MobileCouponApplication.getMetadata());
        // These three IDs form the filter; aShopWithoutCouponsGetsNoMarker removes one to hide
        // that holder's shops.
        showCouponsOf("101", "102", "103");
        setPosition(47.3769, 8.5417);
    }

    private static void showCouponsOf(String... licenceHolderIds) {
        for (String id : licenceHolderIds) {
            MobileCouponModule.getInstance().getPreferences().addFilterCategory(id);
        }
    }

    private static void setPosition(double latitude, double longitude) {
        android.location.Location position = new android.location.Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The app finds the device's position through this last known GPS location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    /** Opens MainActivity's third tab and waits until the map's logo loads are done. */
    private TabNearbyFragment openShops() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        settle();
        return (TabNearbyFragment) shown();
    }

    private static void settle() throws InterruptedException {
        // AsyncTask's shared pool is a ThreadPoolExecutor; it counts as idle when no thread is
        // active and the queue is empty, and the main looper then runs the posted results.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.idleUntil("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the fragment in the container whose id the activity reports as current, rather
        // than the last one added.
        return activity.getSupportFragmentManager().findFragmentById(activity.getCurrentFragmentId());
    }

    private static GoogleMap map(Fragment shops) {
        return ((MapView) shops.getView().findViewById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        // Linear search by title; returns null when none matches, which tests assert for a hidden
        // shop.
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Robolectric does not lay out a ListView's children; populateItems creates them so that
        // getChildAt returns a row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Taps the shop's marker and then its info window. */
    private Fragment tapInfoWindow(Fragment shops, String title) {
        GoogleMap map = map(shops);
        // The marker is tapped first so the info window belongs to it.
        map.tapMarker(marker(map, title));
        map.tapInfoWindow();
        return shown();
    }

    @Test
    public void mapShowsOneMarkerPerShopAndItsInfoWindowOpensTheCoupon() throws Exception {
        GoogleMap map = map(openShops());

        // Seven markers, one for each shop that holds coupons of the three chosen holders.
        assertEquals(7, map.getMarkers().size());
        Marker bern = marker(map, "Café Lindenhof Bern");
        map.tapMarker(bern);
        View window = bern.getInfoWindowView();
        assertEquals("Café Lindenhof Bern", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // The snippet joins the coupon's title and the distance from the set position in km.
        assertEquals("Kaffee und Gipfeli für CHF 4.50 - 95.87 km", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        // With more than one coupon, the snippet gives the count instead of a title.
        assertTrue(marker(map, ZURICH).getSnippet().startsWith("2 coupons - 0.15 km"));

        map.tapInfoWindow();
        // The info window of a one-coupon shop opens that coupon's details directly.
        assertEquals("Kaffee und Gipfeli für CHF 4.50", text(shown(), R.id.coupon_titleTextView));
    }

    @Test
    public void aShopsCouponsShowItsAddressAndPlanARoute() throws Exception {
        // A shop with two coupons opens a list of its coupons instead.
        LocationCouponListFragment coupons = (LocationCouponListFragment) tapInfoWindow(openShops(), ZURICH);

        assertEquals(2, coupons.getListView().getCount());
        assertEquals(ZURICH + "\nBahnhofplatz 3\n8001 Zürich", text(coupons, R.id.locationTitle));
        assertTrue(text(coupons, R.id.locationDistance).startsWith("0.15"));
        coupons.getView().findViewById(R.id.planRoute).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The route link puts the device position in saddr and the shop's coordinates in daddr.
        assertEquals("http://maps.google.com/maps?saddr=47.3769,8.5417&daddr=47.3779,8.5403", route.getDataString());
        // The intent is aimed at the Google Maps app package.
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());

        // Clicking the second coupon opens its details.
        shadowOf(coupons.getListView()).performItemClick(1);
        assertEquals(TabCouponDetailsFragment.class, shown().getClass());
    }

    @Test
    public void nearbyListGroupsCouponsNearestFirstAndOpensOne() throws Exception {
        TabNearbyFragment shops = openShops();
        ExpandableListView list = (ExpandableListView) shops.getView().findViewById(R.id.nearbyCouponsList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // All coupons fall into a single distance group.
        assertEquals(1, adapter.getGroupCount());
        // Each coupon once per shop it is valid at; the web shop (no position) lies beyond every group.
        assertEquals(11, adapter.getChildrenCount(0));
        View group = adapter.getGroupView(0, true, null, list);
        assertEquals("< 1180 km", ((TextView) group.findViewById(R.id.countryItem)).getText().toString());
        View nearest = adapter.getChildView(0, 0, false, null, list);
        // Children are sorted nearest first, so index 0 is at the Zürich shop about 0.15 km away.
        assertEquals("Sportshop Alpin", ((TextView) nearest.findViewById(R.id.row_coupon_titleTextView)).getText().toString());
        // Index 10 is the last of the 11 children.
        View farthest = adapter.getChildView(0, 10, true, null, list);
        assertEquals("Buchhandlung Seeblick", ((TextView) farthest.findViewById(R.id.row_coupon_titleTextView)).getText().toString());

        farthest.performClick();
        // The clicked child is compared with element 10 of getNearbyCoupons, so the adapter's
        // order must match that list.
        Coupon coupon = MobileCouponModule.getInstance().getCoupons().getNearbyCoupons().get(10);
        assertEquals(coupon.getTitle(), text(shown(), R.id.coupon_titleTextView));
    }

    @Test
    public void switchesToTheListOfShopsAndBack() throws Exception {
        openShops();
        // The action-bar switch replaces the map with a list of the seven shops.
        shadowOf(activity).clickMenuItem(R.id.action_map_switch);
        LocationsListFragment shopsList = (LocationsListFragment) shown();

        ListView list = shopsList.getListView();
        assertEquals(7, list.getCount());
        assertEquals("Buchhandlung Seeblick Lausanne", ((TextView) row(list, 0).findViewById(R.id.vendorName)).getText().toString());
        // Row 3 is a one-coupon shop, so its click opens coupon details; row 5 below opens that
        // shop's coupon list.
        row(list, 3).performClick();
        assertEquals("Kaffee und Gipfeli für CHF 4.50", text(shown(), R.id.coupon_titleTextView));
        activity.onBackPressed();
        row(((LocationsListFragment) shown()).getListView(), 5).performClick();
        assertEquals(ZURICH + "\nBahnhofplatz 3\n8001 Zürich", text(shown(), R.id.locationTitle));
        activity.onBackPressed();
        // Back returns to the shop list, not to the map.
        assertEquals(LocationsListFragment.class, shown().getClass());
        shadowOf(activity).clickMenuItem(R.id.action_map_switch);
        // Switching back rebuilds the map, whose loads run in the background, hence settle.
        settle();
        assertEquals(7, map(shown()).getMarkers().size());
    }

    @Test
    public void couponMapShowsTheNearestShopAndOpensTheWebShop() throws Exception {
        // The map control in the Webshop coupon's details opens the coupon map.
        tapInfoWindow(openShops(), "Webshop").getView().findViewById(R.id.mapDetails).performClick();
        CouponMapFragment couponMap = (CouponMapFragment) shown();

        // The markers are read from the SupportMapFragment nested in the coupon map's child
        // fragment manager.
        GoogleMap map = ((SupportMapFragment) couponMap.getChildFragmentManager().findFragmentById(R.id.couponMapContainer)).getMap();
        settle();
        // Three markers; the camera centres on latitude 47.3779, the Zürich shop, and the other
        // two branches are listed below.
        assertEquals(3, map.getMarkers().size());
        assertEquals(47.3779, map.getCameraTarget().latitude, 1e-9);
        assertEquals(ZURICH + "\nBahnhofplatz 3\n8001 Zürich", text(couponMap, R.id.locationTitle));
        ListView others = (ListView) couponMap.getView().findViewById(R.id.locationList);
        assertEquals(2, others.getCount());

        couponMap.getView().findViewById(R.id.otherBranches).performClick();
        // Tapping otherBranches animates the list container; only the presence of an animation is
        // checked.
        assertNotNull(couponMap.getView().findViewById(R.id.locationListContainer).getAnimation());
        // Item 1 opens the coupon's web link; item 0 moves the camera to the Lucerne branch, and
        // the route then targets it.
        shadowOf(others).performItemClick(1);
        assertEquals("https://sport.example.com/wandern", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(others).performItemClick(0);
        assertEquals(47.0487, map.getCameraTarget().latitude, 1e-9);
        assertTrue(text(couponMap, R.id.locationTitle).startsWith("Sportshop Alpin Luzern"));
        couponMap.getView().findViewById(R.id.planRoute).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("daddr=47.0487,8.3045"));
    }

    @Test
    public void withoutAPositionShopsHaveNoDistancesAndTheRouteIsRefused() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A null last known position leaves the app without a location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        TabNearbyFragment shops = openShops();

        // Without a position, the snippet drops the distance and the nearby list has no groups.
        assertEquals("2 coupons", marker(map(shops), ZURICH).getSnippet());
        ExpandableListView list = (ExpandableListView) shops.getView().findViewById(R.id.nearbyCouponsList);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        Fragment coupons = tapInfoWindow(shops, ZURICH);
        coupons.getView().findViewById(R.id.planRoute).performClick();
        // Planning a route starts nothing and shows a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unavailable_user_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShopWithoutCouponsGetsNoMarker() throws Exception {
        // With holder 103 removed from the filter, its shops have no coupons left and the marker
        // count falls from seven to five.
        MobileCouponModule.getInstance().getPreferences().removeFilterCategory("103");
        GoogleMap map = map(openShops());

        assertEquals(5, map.getMarkers().size());
        assertNull(marker(map, "Buchhandlung Seeblick Lausanne"));
    }

    @Test
    public void aShopWithoutANameGetsAMarkerWithoutATitle() throws Exception {
        // Removing the Zürich shop's name attribute leaves it nameless; the marker with an empty
        // title is found by polling, since markers may be added after settle.
        MobileCouponApplication.setLocations(DataParser.parseLocation(TestSupport.data("locations.xml").replace("name=\"" + ZURICH + "\"", "")));
        GoogleMap map = map(openShops());
        TestSupport.idleUntil("the marker without a title", () -> marker(map, "") != null);
    }

    /** From Android M on: the answer is stored and passed on when asked for and when granted before. */
    @Test
    public void locationTrackingAnswerIsStoredAndPassedOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        LocationUtil.OnLocationDialogCallback callback = new LocationUtil.OnLocationDialogCallback() {
            public void onPositiveButtonClicked() {
                answers.add(true);
            }

            public void onNegativeButtonClicked() {
                answers.add(false);
            }
        };
        // With the permission denied, the dialog asks the system, and answering denied reports the
        // negative button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new LocationUtil(main).showEnableLocationTrackingDialog(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false), answers);
        // Once the permission is granted, a second call reports positive at once, and the enabled
        // preference is stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new LocationUtil(main).showEnableLocationTrackingDialog(callback);
        assertEquals(Arrays.asList(false, true), answers);
        assertTrue(MobileCouponModule.getInstance().getPreferences().isLocationTrackingEnabled());
    }

    @Test
    public void theRouteStillHasThePositionAfterAPause() throws Exception {
        TabNearbyFragment shops = openShops();
        // Pausing and resuming must keep the position that the route uses.
        controller.pause().resume();
        settle();

        tapInfoWindow(shops, ZURICH).getView().findViewById(R.id.planRoute).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("saddr=47.3769,8.5417"));
    }

    @Test
    public void aMapViewMadeAgainReleasesTheOldOneAndListensOnce() throws Exception {
        openShops();
        // Switching to the list and back replaces the map fragment; exactly one TabNearbyFragment
        // filter listener must remain afterwards.
        shadowOf(activity).clickMenuItem(R.id.action_map_switch);
        shown();
        shadowOf(activity).clickMenuItem(R.id.action_map_switch);
        settle();
        assertEquals(1, filterListeners());

        MapView old = (MapView) shown().getView().findViewById(R.id.map);
        // Recreating the activity must clear the old MapView's map.
        controller.recreate();
        assertNull(old.getMap());
    }

    private static long filterListeners() throws ReflectiveOperationException {
        // Reads NotificationManager's private listener map by reflection and counts the
        // TabNearbyFragment instances under the onFilterChanged key.
        Field field = NotificationManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        Map<?, List<?>> listeners = (Map<?, List<?>>) field.get(MobileCouponModule.getInstance().getNotificationManager());
        return listeners.get("onFilterChanged").stream().filter(l -> l instanceof TabNearbyFragment).count();
    }

    @Test
    public void couponMapScreenRoutesToThePickedBranchAndOpensAnHttpsWebShop() throws Exception {
        // The screen gets the comma-separated location IDs and the coupon URL as intent extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponMapActivity.class)
                .putExtra(CouponMapActivity.DATA, "201,202,207")
                .putExtra(CouponMapActivity.COUPON_URL, "https://sport.example.com/wandern");
        CouponMapActivity screen = Robolectric.buildActivity(CouponMapActivity.class, intent).setup().get();
        settle();
        ListView others = (ListView) screen.findViewById(R.id.locationList);

        // Same order as in the in-app coupon map: item 1 opens the https link, and item 0 picks
        // the Lucerne branch for the route.
        shadowOf(others).performItemClick(1);
        assertEquals("https://sport.example.com/wandern", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(others).performItemClick(0);
        screen.findViewById(R.id.planRoute).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("daddr=47.0487,8.3045"));
    }
}
