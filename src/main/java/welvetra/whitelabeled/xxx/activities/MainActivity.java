package welvetra.whitelabeled.xxx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Observer;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Country;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.LicenceHolder;
import welvetra.whitelabeled.xxx.beans.News;
import welvetra.whitelabeled.xxx.beans.Region;
import welvetra.whitelabeled.xxx.controls.LoadingDialog;
import welvetra.whitelabeled.xxx.fragments.NewsDetailsFragment;
import welvetra.whitelabeled.xxx.fragments.NewsFragment;
import welvetra.whitelabeled.xxx.fragments.SimpleCouponDetailsFragment;
import welvetra.whitelabeled.xxx.fragments.TabNearbyFragment;
import welvetra.whitelabeled.xxx.fragments.list.TabCouponsListFragment;
import welvetra.whitelabeled.xxx.gcm.PushManager;
import welvetra.whitelabeled.xxx.listeners.TabListListener;
import welvetra.whitelabeled.xxx.listeners.TabListener;
import welvetra.whitelabeled.xxx.scanning.QRCompleteHandler;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteListener;
import welvetra.whitelabeled.xxx.utils.NetworkUtils;
import welvetra.whitelabeled.xxx.utils.PermissionsHelper;

/**
 * Main screen with three action-bar tabs, where each tab keeps its own fragment stack keyed by tab
 * tag.
 */
public class MainActivity extends AppCompatActivity implements Observer, QRCompleteHandler, AsyncTaskCompleteListener {
    /**
     * Starts empty; until a tab listener sets a tag, the stack methods look up the "" key, which
     * has no stack.
     */
    private String currentSelectedTabTag = "";
    private String previousSelectedTabTag = "";

    public final static String PERSONAL_DETAILS_TAG = "personalDetailsTag";
    public final static String TAB_COUPONS_DETAILS_FRAGMENT_TAG = "tabCouponsDetails";
    public final static String VENDORS_LIST_TAG = "byCategoryVendorsList";
    public final static String CATEGORY_COUPONS_LIST_TAG = "byCategoryCouponsList";
    public final static String CATEGORY_COUPON_DETAILS_TAG = "byCategoryCouponDetails";
    public final static String SEARCH_COUPON_LIST_TAG = "byCategoryCouponSearchList";
    public final static String PICTURE_ZOOM_FRAGMENT_TAG = "pictureZoomFragmentTag";
    public final static String VENDOR_DETAILS_TAG = "vendorDetailsTag";
    /**
     * Placeholder value that the code shown here never reads.
     */
    public static final String PUSHLINK_API_KEY = "YOUR_PUSHLINK_API_KEY";
    public static final String COUPON_MOBILE_ABOUT_TAG = "couponMobileAboutTag";
    public static final String COUPON_MAP_TAG = "couponMapTag";

    /**
     * The container id passed to every fragment replace; the back navigation and notification
     * opening rely on it being current.
     */
    private int currentFragmentId;

    private LoadingDialog loadingDialog;
    private PermissionsHelper permissionsHelper;
    private PushManager pushManager;

    /**
     * Key-value pair containing tag of tab. Value represents list of Fragments for current tab.<br>
     * Stack is implemented in ArrayList.
     */
    private Map<String, List<Fragment>> fragmentsStack = new HashMap<String, List<Fragment>>();
    private Map<String, ActionBar.Tab> tabs = new ArrayMap<String, ActionBar.Tab>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAvailabilityPushNotification();
        // Runs before openCouponNotification, which switches tabs and reads the per-tab stacks
        // that the tab listeners set up.
        setUpTabs(savedInstanceState);

        new SetGeneralUserPreferencesAsyncTask().execute(true);

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showOfflineModeMessage();
        }

        loadingDialog = new LoadingDialog(this);

        // loadingDialog must already exist, because this call dismisses it.
        openCouponNotification();

        permissionsHelper = new PermissionsHelper(this);
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    //Check if the activity is running
    static boolean active = false;

    public static boolean isActive() {
        return active;
    }

    @Override
    public void onStart() {
        super.onStart();

        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        active = false;
    }

    /**
     * Gets tag of currently selected tab
     *
     * @return String currently selected tab.
     */
    public String getCurrentSelectedTabTag() {
        return currentSelectedTabTag;
    }

    /**
     * Sets current selected tab tag
     *
     * @param currentSelectedTabTag Tag of current selected tab.
     */
    public void setCurrentSelectedTabTag(String currentSelectedTabTag) {
        // Keeps the tag it replaces; setting the same tag twice makes previous equal to current.
        previousSelectedTabTag = this.currentSelectedTabTag;
        this.currentSelectedTabTag = currentSelectedTabTag;
    }

    /**
     * Sets current fragment Id
     *
     * @param id ID of fragment to be set as current
     */
    public void setCurrentFragmentId(int id) {
        currentFragmentId = id;
    }

    /**
     * Gets ID of current fragment
     *
     * @return int ID of current fragment
     */
    public int getCurrentFragmentId() {
        return currentFragmentId;
    }

    /**
     * Gets last fragment in stack of current tab, without removing it from stack.
     *
     * @return Fragment reference of last fragment of currently selected tab.
     */
    public Fragment getLastFragment() {

        //Get stack of fragments for current tab based on its tag
        List<Fragment> fragments = fragmentsStack.get(currentSelectedTabTag);

        // A null list means no stack exists for the tag, and it is treated the same as an empty
        // one.
        if (fragments != null && fragments.size() > 0) {
            //Get last fragment from stack without removing it
            return fragments.get(fragments.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Sets up action bar tabs.
     */
    private void setUpTabs(Bundle savedInstanceState) {
        // Tabs are keyed in the tabs map by their localized labels, so those labels must match the
        // tags the listeners use.
        ActionBar actionBar = getSupportActionBar();

        String newsTabLabel = getString(R.string.news);

        ActionBar.Tab tab = actionBar.newTab();
        tab.setCustomView(R.layout.tab_label_news);

        TabListListener<NewsFragment> newsTabListener = new TabListListener<NewsFragment>(this, newsTabLabel,
                NewsFragment.class);
        tab.setTabListener(newsTabListener);
        actionBar.addTab(tab);
        tabs.put(newsTabLabel, tab);

        String couponsTabLabel = getResources().getString(R.string.coupons_tab_label);
        tab = actionBar.newTab();
        tab.setCustomView(R.layout.tab_label_coupon);
        TabListListener<TabCouponsListFragment> couponTabListener = new TabListListener<TabCouponsListFragment>(this, couponsTabLabel,
                TabCouponsListFragment.class);
        tab.setTabListener(couponTabListener);
        actionBar.addTab(tab);
        tabs.put(couponsTabLabel, tab);

        String nearbyTabLabel = getResources().getString(R.string.shops);
        tab = actionBar.newTab();
        tab.setCustomView(R.layout.tab_label_nearby);
        // Unlike the other two tabs, this one uses TabListener instead of TabListListener.
        TabListener<TabNearbyFragment> nearbyTabListener = new TabListener<TabNearbyFragment>(this, nearbyTabLabel,
                TabNearbyFragment.class);
        tab.setTabListener(nearbyTabListener);
        actionBar.addTab(tab);
        tabs.put(nearbyTabLabel, tab);

        // Turned on after all three tabs are added; selection index 0 is news and 1 is coupons,
        // which openCouponNotification depends on.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A recreated activity returns to the tab onSaveInstanceState saved.
        if (savedInstanceState != null) {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tabState"));
        }
    }

    /**
     * Adds fragment to fragment stack of currently selected tab
     *
     * @param fragment Instance of fragment that will be added to stack
     */
    public void addFragmentToStack(Fragment fragment) {

        //Get stack of fragments for current tab based on its tag
        List<Fragment> fragments = fragmentsStack.get(currentSelectedTabTag);

        //Get size of current stack
        int count = fragments.size();

        //If stack is not empty, check if last fragment in stack is same as one that is trying to be added
        if (count > 0) {

            //Get last fragment in stack of current tab
            Fragment lastFragment = fragments.get(count - 1);

            //Check if fragment that we are trying to add is already on top of the stack
            if (lastFragment == fragment) {
                //This fragment is already added on top, do not add new one
                return;
            }

        }

        //Add fragment to stack of fragments of current tab
        fragmentsStack.get(currentSelectedTabTag).add(fragment);
    }


    /**
     * Replaces the last fragment in the fragment stack of currently selected tab
     *
     * @param fragment Instance of fragment that will replace the top of the stack
     */
    public void replaceFragmentInStack(Fragment fragment) {

        //Get stack of fragments for current tab based on its tag
        List<Fragment> fragments = fragmentsStack.get(currentSelectedTabTag);

        //Get size of current stack
        int count = fragments.size();

        //If stack is not empty, check if last fragment in stack is same as one that is trying to be set
        if (count > 0) {

            //Get last fragment in stack of current tab
            Fragment lastFragment = fragments.get(count - 1);

            //Check if fragment is already on top of the stack
            if (lastFragment == fragment) {
                //This fragment is already on top, nothing to replace
                return;
            }

        }

        //Replace top of the stack of fragments of current tab
        fragmentsStack.get(currentSelectedTabTag).set(fragmentsStack.get(currentSelectedTabTag).size() - 1, fragment);
    }

    /**
     * Clears fragment stack for currently selected tab
     */
    public void clearFragmentStack() {

        //Get stack of fragments for current tab based on its tag
        List<Fragment> fragments = fragmentsStack.get(currentSelectedTabTag);

        //Clear stack of fragments for current tab
        fragments.clear();
    }

    /**
     * Checks if tab's fragments map is empty.
     *
     * @return boolean True value if map is empty, otherwise false.
     */
    public boolean isStackEmpty() {
        // True only when no tab has a stack at all, not when the current tab's stack is empty.
        return fragmentsStack.isEmpty();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else is passed to the superclass.
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menuContact:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("URL", getString(R.string.contact_url));
                startActivity(intent);
                break;

            case R.id.menuTermsAndConditions:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("URL", getString(R.string.terms_url));
                startActivity(intent);
                break;

            case R.id.menuFavoriteShops:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("URL", getString(R.string.favorite_shops_url));
                startActivity(intent);
                break;

            case R.id.menuSettings:
                intent = new Intent(this, PersonalDetailsActivity.class);
                startActivity(intent);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishing here also destroys the module, through the finish override.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Every exit path (back on the root fragment, HOME, explicit finish) tears down the shared
        // module before the activity ends.
        MobileCouponModule.getInstance().destroy();
        super.finish();
    }

    /**
     * Pops the current tab's stack; once only the root fragment is left, back closes the app.
     * Throws if the current tag has no stack.
     */
    @Override
    public void onBackPressed() {

        //Get stack of fragments
        List<Fragment> fragments = fragmentsStack.get(currentSelectedTabTag);

        //If stack has more than 1 element, go back to previous one
        if (fragments.size() > 1) {
            //Stack contains more than 1 element

            int size = fragments.size();

            //Get screen from stack from the back
            Fragment fragment = fragments.get(size - 2);

            //Remove old fragment from stack
            fragments.remove(size - 1);

            //First initialize fragment manager from activity
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            //Replace current fragment with previous one in stack
            fragmentTransaction.replace(currentFragmentId, fragment);

            //Commit changes to fragment manager
            fragmentTransaction.commit();
        } else {
            //Close application
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved; the per-tab fragment stacks are not, and rebuilding them
        // depends on the tab listeners.
        outState.putInt("tabState", this.getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Calling this again for the same tag replaces that tab's existing stack with an empty one.
     */
    public void createStackForTab(String tabTag) {
        //Create new stack for newly added tab
        List<Fragment> tabFragments = new ArrayList<Fragment>();

        //Add new stack to HashMap for new tag
        fragmentsStack.put(tabTag, tabFragments);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onResume() {
        super.onResume();

        MobileCouponApplication.activityResumed();

        final Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        String campaignId = preferences.getNotificationCampaignId();
        // A pending notification campaign triggers a reload; updateData then calls
        // openCouponNotification once the data arrives.
        if (campaignId != null && !"".equals(campaignId)) {
            loadingDialog.show();

            MobileCouponModule.getInstance().registerObserver(this);
            MobileCouponModule.getInstance().loadData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobileCouponApplication.activityPaused();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch, so the check below applies only when an EditText had
        // focus before this touch.
        View view = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the view's parent coordinates so it can be compared
            // with getLeft/getTop. Example: rawX 300, left 20, screen x 40 gives x = 280.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // On a release outside the focused field, the soft keyboard is hidden.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    private void showOfflineModeMessage() {
        AlertDialog.Builder offlineModeAlert = new AlertDialog.Builder(this);

        offlineModeAlert.setTitle(getResources().getString(R.string.offline_message_title));
        offlineModeAlert.setMessage(getResources().getString(R.string.offline_message_text));
        offlineModeAlert.setPositiveButton(getResources().getString(R.string.offline_message_button_ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Refreshes the news list when it is on top; a notification may have opened
                // details or another tab instead.
                Fragment fragment = getLastFragment();
                if (fragment instanceof NewsFragment) {
                    ((NewsFragment) fragment).updateData();
                }
                return;
            }
        });

        offlineModeAlert.setCancelable(true);
        offlineModeAlert.create();
        offlineModeAlert.show();
    }

    @Override
    public void onTaskComplete(Object object, String id) {

    }

    @Override
    public void onQRComplete(String result, String id) {

    }

    /**
     * On first launch all vendors and regions are selected by default before push is set up; after
     * that, only the push manager is created.
     */
    private void setAvailabilityPushNotification() {
        final Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        if (preferences != null) {
            if (!preferences.isFirstApplicationLaunch()) {
                pushManager = new PushManager(MainActivity.this);
            } else {
                // Set vendors and regions by default
                if (preferences.getMyVendorsIds() == null || preferences.getMyVendorsIds().size() <= 0) {
                    preferences.selectAllMyVendors();

                    List<LicenceHolder> vendors = MobileCouponModule.getInstance().getMetadata().getLicenceHolders();
                    for (LicenceHolder vendor : vendors) {
                        vendor.setMyVendor(true);
                    }
                }

                String savedRegions = preferences.getRawRegions();
                if (savedRegions == null || "".equals(savedRegions)) {
                    List<Country> countries = MobileCouponModule.getInstance().getMetadata().getRegions();
                    for (Country country : countries) {
                        for (Region region : country.getList()) {
                            region.setSelected(true);
                            MobileCouponModule.getInstance().getPreferences().addRegion(country, region);
                        }
                    }
                }

                pushManager = new PushManager(MainActivity.this);

                // Marked last, so the defaults above are applied only once.
                MobileCouponModule.getInstance().getPreferences().setApplicationWasLaunched();
            }
        }
    }

    /**
     * Opens the coupon or news item for a campaign id stored by a notification, searching news
     * first and then coupons.
     */
    private void openCouponNotification() {
        loadingDialog.dismiss();

        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        final String campaignId = preferences.getNotificationCampaignId();
        if (campaignId != null && !"".equals(campaignId)) {
            MobileCouponModule.getInstance().removeObserver(this);
            // Cleared before the search, so the id is used only once, even if no item matches it.
            preferences.clearNotificationCampaignId();

            Coupon coupon = null;
            News news = MobileCouponApplication.getNews();

            for (Coupon newsItem : news.getNewsList()) {
                if (newsItem.getCampaignId().equals(campaignId)) {
                    coupon = newsItem;
                    break;
                }
            }

            if (coupon != null) {
                // Switches to the news tab at index 0 and sets the tag right away, so the stack
                // calls below use the news stack.
                if (getSupportActionBar().getSelectedNavigationIndex() != 0) {
                    getSupportActionBar().setSelectedNavigationItem(0);
                    String tabTag = getString(R.string.news);
                    setCurrentSelectedTabTag(tabTag);
                }

                NewsDetailsFragment newsDetailsFragment = new NewsDetailsFragment();
                Bundle args = new Bundle();
                args.putString("campaignId", campaignId);
                newsDetailsFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction = fragmentTransaction.replace(currentFragmentId, newsDetailsFragment);

                // replace() gives the fragment the container's id at once, so this is the
                // container id.
                setCurrentFragmentId(newsDetailsFragment.getId());
                fragmentTransaction.commit();
                addFragmentToStack(newsDetailsFragment);

                setCurrentFragmentId(newsDetailsFragment.getId());

                // A match in the news list means the coupon list is not searched.
                return;
            }

            Coupons coupons = MobileCouponApplication.getCoupons();

            for (Coupon couponItem : coupons.getRawList()) {
                if (couponItem.getCampaignId().equals(campaignId)) {
                    coupon = couponItem;
                    break;
                }
            }

            if (coupon != null) {
                if (getSupportActionBar().getSelectedNavigationIndex() != 1) {
                    getSupportActionBar().setSelectedNavigationItem(1);
                    String tabTag = getString(R.string.coupons_tab_label);
                    setCurrentSelectedTabTag(tabTag);
                }

                SimpleCouponDetailsFragment tabCouponDetailsFragment = new SimpleCouponDetailsFragment();
                Bundle args = new Bundle();
                args.putString("campaignId", campaignId);
                tabCouponDetailsFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction = fragmentTransaction.replace(currentFragmentId, tabCouponDetailsFragment);
                setCurrentFragmentId(tabCouponDetailsFragment.getId());
                fragmentTransaction.commit();

                addFragmentToStack(tabCouponDetailsFragment);
                setCurrentFragmentId(tabCouponDetailsFragment.getId());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results of a fragment's own request go back to that fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission result decides the outcome; an empty result array does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionsHelper.onPermissionGranted(requestCode);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            permissionsHelper.onPermissionDenied(requestCode);
        }
    }

    @Override
    public void updateData() {
        // Called by the module when data loads; the observer registered in onResume is removed
        // inside this call once a campaign id is present.
        openCouponNotification();
    }
}
