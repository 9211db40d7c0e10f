/*
 * Singleton that drives the splash-phase data load and hands the results to the shared statics in
 * MobileCouponApplication. init must bind it to the SplashActivity before loadData, the backup
 * reads or the setters' error toasts can work. Online with a stored token, loadData starts the
 * four DataLoader fetches, and without a token it fetches one first. Offline without loaded data,
 * it opens the main screen directly. Each setter stores its data, marks its flag and notifies
 * observers once all four flags are set. It then opens the main screen once and resets the flags
 * for the next round. destroy clears the data and sets exit, which blocks the main screen until
 * init runs again.
 */
package welvetra.whitelabeled.xxx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.activities.SplashActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.News;
import welvetra.whitelabeled.xxx.listeners.NotificationManager;
import welvetra.whitelabeled.xxx.services.GetAppTokenAsyncTask;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.utils.DataParser;
import welvetra.whitelabeled.xxx.utils.ImageLoader;

public class MobileCouponModule implements Observable {

    private ImageLoader imageLoader;
    private Context context;
    private SplashActivity splashActivity;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MobileCouponModule instance;
    private List<Observer> observers = new ArrayList<Observer>();
    private NotificationManager notificationManager = new NotificationManager();

    /**
     * Set when a fetch batch starts, so repeated loadData calls do not start a second batch.
     * Cleared by resetLoadState and by destroy.
     */
    private boolean dataLoading;
    private boolean couponsLoaded;
    private boolean newsLoaded;
    private boolean metadataLoaded;
    private boolean locationsLoaded;
    /**
     * Keeps the main screen from being opened twice. Only destroy clears it.
     */
    private boolean mainActivityStarted;
    private boolean splashActivityStarted;
    /**
     * Set by destroy and cleared by init. While it is set, neither start path opens the main
     * screen.
     */
    private boolean exit;

    private MobileCouponModule() {

    }

    public boolean isMainActivityStarted() {
        return mainActivityStarted;
    }

    public boolean isSplashActivityStarted() {
        return splashActivityStarted;
    }

    public void setSplashActivityStarted(boolean splashActivityStarted) {
        this.splashActivityStarted = splashActivityStarted;
    }

    public static MobileCouponModule getInstance() {
        if (instance == null) {
            instance = new MobileCouponModule();
        }
        return instance;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void parseDataAsyncTask() {
        Log.e("AAA", "starr Async");
        // Parsing runs on the AsyncTask worker thread, and the offline start in onPostExecute runs
        // back on the main thread.
        new DataParserAsyncTask().execute();
    }

    /**
     * Does nothing before init, because splashActivity is still null then.
     */
    public void loadData() {

        if (splashActivity != null) {
            if (!splashActivity.isNetworkAvailable()) {
                // Offline with all four flags already set does nothing. Offline with any flag
                // missing opens the main screen without waiting.
                if (!checkData()) {
                    startMainActivityOffline();
                }
            }

            if (splashActivity.isNetworkAvailable() && !dataLoading) {

                String token = getInstance().getPreferences().getAppToken();
                // Without a usable token it fetches one first; KEY_IS_ABSENT is treated as no
                // token.
                if (!token.equalsIgnoreCase(Preferences.KEY_IS_ABSENT) && !"".equals(token)) {

                    // The flag is raised before the fetches start, so a second call during the
                    // load skips this branch.
                    dataLoading = true;
                    DataLoader.loadData(splashActivity);
                } else {
                    new GetAppTokenAsyncTask().execute(new AsyncTaskParams(splashActivity));
                }
            }
        }
    }

    /**
     * The context must be a SplashActivity, or the cast throws ClassCastException.
     */
    public void init(Context context) {
        this.context = context;
        this.splashActivity = (SplashActivity) context;
        imageLoader = new ImageLoader(context);
        // Passes the application's current Preferences to the coupons object, which may be null if
        // onCreate has not run.
        MobileCouponApplication.getCoupons().setPreferences(MobileCouponApplication.getPreferences());
        this.exit = false;
    }

    private class DataParserAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            parseData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Restored backups carry no loaded flags, so the offline start opens the main screen.
            startMainActivityOffline();
        }
    }

    // Restores the data from the locally saved XML backups
    private void parseData() {

        // Each of the four backups is handled on its own. A missing or empty file is skipped and
        // leaves the value already held.
        String xmlStr = readFromBackup(Preferences.XML_FILE_COUPONS);
        if (!isNullOrEmpty(xmlStr)) {
            Coupons tmpList = DataParser.parseCoupons(xmlStr);
            if (tmpList != null) {
                MobileCouponApplication.getCoupons().setAllCoupons(tmpList.getRawList());
            }
        }

        // Coupons are restored before metadata, so the licence-holder link below applies to the
        // freshly restored coupons.
        xmlStr = readFromBackup(Preferences.XML_FILE_METADATA);
        if (!isNullOrEmpty(xmlStr)) {
            MobileCouponApplication.setMetadata(DataParser.parseMetadata(xmlStr));
            if (MobileCouponApplication.getMetadata() != null) {
                MobileCouponApplication.getMetadata().updateData();
                MobileCouponApplication.getCoupons().updateCouponsLicenceHolder(MobileCouponApplication.getMetadata());
            }
        }

        xmlStr = readFromBackup(Preferences.XML_FILE_LOCATIONS);
        if (!isNullOrEmpty(xmlStr)) {
            // Whatever parseLocation returns is stored, including null.
            MobileCouponApplication.setLocations(DataParser.parseLocation(xmlStr));
        }

        xmlStr = readFromBackup(Preferences.XML_FILE_NEWS);
        if (!isNullOrEmpty(xmlStr)) {
            MobileCouponApplication.setNews(DataParser.parseNews(xmlStr));
        }
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Creates the loader on demand with the given context when init has not created one.
     */
    public ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);

        }

        return imageLoader;
    }

    /**
     * Acts only once all four flags are set. The flags and dataLoading are reset even if the main
     * screen is already open, so a later reload collects a fresh set of four.
     */
    private void startMainActivity() {
        if (checkData()) {
            resetLoadState();
            if (!mainActivityStarted && !exit) {
                splashActivity.startMainActivity();
                mainActivityStarted = true;
            }
        }
    }

    /**
     * Ignores the load flags and opens the main screen with whatever data is held.
     */
    private void startMainActivityOffline() {
        if (!mainActivityStarted && !exit) {
            splashActivity.startMainActivity();
            mainActivityStarted = true;
        }
    }

    /**
     * Falls back to building Preferences on the module's context, which is null before init.
     */
    public Preferences getPreferences() {
        if (MobileCouponApplication.getPreferences() == null) {
            return MobileCouponApplication.getPreferences(context);
        }
        return MobileCouponApplication.getPreferences();
    }

    public Metadata getMetadata() {
        return MobileCouponApplication.getMetadata();
    }

    /**
     * If both the held and the incoming metadata are null, it shows an error and closes the splash
     * screen. A null arriving while metadata is already held is ignored, as it is in the other
     * three setters.
     */
    public void setMetadata(Metadata metadata) {

        if (MobileCouponApplication.getMetadata() == null && metadata == null) {
            Toast.makeText(splashActivity, R.string.invalid_server_data, Toast.LENGTH_SHORT).show();
            splashActivity.finish();
        } else {

            if (metadata != null) {
                MobileCouponApplication.setMetadata(metadata);
                MobileCouponApplication.getMetadata().updateData();
                metadataLoaded = true;
                // Whichever of coupons and metadata arrives second does the linking. setCoupons
                // checks for held metadata, and this checks whether coupons were loaded in this
                // round.
                if (couponsLoaded) {
                    MobileCouponApplication.getCoupons().updateCouponsLicenceHolder(MobileCouponApplication.getMetadata());
                }
                // This must run before startMainActivity, which resets the flags. In the reverse
                // order, observers would never see all four set.
                checkDataLoaded();
                startMainActivity();
            }
        }
    }

    public Coupons getCoupons() {
        return MobileCouponApplication.getCoupons();
    }

    public void setCoupons(List<Coupon> couponsList) {
        // Finishes the splash screen only when no coupon list is held and none arrived.
        if (MobileCouponApplication.getCoupons().getRawList() == null && couponsList == null) {
            Toast.makeText(splashActivity, R.string.invalid_server_data, Toast.LENGTH_SHORT).show();
            splashActivity.finish();
        } else {
            if (couponsList != null) {
                MobileCouponApplication.getCoupons().setAllCoupons(couponsList);
                couponsLoaded = true;

                // A reload after the splash load (whose flags are reset) links the metadata still held.
                if (MobileCouponApplication.getMetadata() != null) {
                    MobileCouponApplication.getCoupons().updateCouponsLicenceHolder(MobileCouponApplication.getMetadata());
                }
                checkDataLoaded();
                startMainActivity();
            }
        }
    }

    /**
     * News items arrive as a list of Coupon objects.
     */
    public void setNews(List<Coupon> newsList) {
        if (MobileCouponApplication.getNews().getNewsList() == null && newsList == null) {
            Toast.makeText(splashActivity, R.string.invalid_server_data, Toast.LENGTH_SHORT).show();
            splashActivity.finish();
        } else {
            if (newsList != null) {
                MobileCouponApplication.getNews().setNewsList(newsList);
                newsLoaded = true;
                checkDataLoaded();
                startMainActivity();
            }
        }
    }

    public News getNews() {
        return MobileCouponApplication.getNews();
    }

    public Locations getLocations() {
        return MobileCouponApplication.getLocations();
    }

    public void setLocations(Locations locations) {
        if (MobileCouponApplication.getLocations() == null && locations == null) {
            Toast.makeText(splashActivity, R.string.invalid_server_data, Toast.LENGTH_SHORT).show();
            splashActivity.finish();
        } else {
            if (locations != null) {
                MobileCouponApplication.setLocations(locations);
                locationsLoaded = true;
                checkDataLoaded();
                startMainActivity();
            }
        }
    }

    /**
     * Public form of the same four-flag test that checkData makes.
     */
    public boolean isDataLoaded() {
        return couponsLoaded
                && metadataLoaded
                && locationsLoaded
                && newsLoaded;
    }

    /**
     * Clears the shared data and all load flags. The observer list is kept.
     */
    public void destroy() {
        MobileCouponApplication.setMetadata(null);
        MobileCouponApplication.getCoupons().setAllCoupons(null);
        MobileCouponApplication.setLocations(null);
        MobileCouponApplication.getNews().setNewsList(null);

        mainActivityStarted = false;
        couponsLoaded = false;
        metadataLoaded = false;
        locationsLoaded = false;
        newsLoaded = false;
        dataLoading = false;

        // Blocks both start paths until init runs again, so results arriving after this do not
        // open the main screen.
        exit = true;
    }

    private String readFromBackup(String fileName) {
        // Backups live in the app-private directory Preferences.APP_DIR; a missing file reads as "" and
        // is skipped.
        File dir = splashActivity.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE);
        File bFile = new File(dir, fileName);
        // readXMLFile returns "" for a missing file, which parseData then skips.
        return DataLoader.readXMLFile(bFile);
    }

    private boolean checkData() {
        return couponsLoaded
                && metadataLoaded
                && locationsLoaded
                && newsLoaded;
    }

    /**
     * Notifies observers only when the fourth result arrives. The startMainActivity that follows
     * each setter then resets the flags.
     */
    private void checkDataLoaded() {

        if (couponsLoaded
                && metadataLoaded
                && locationsLoaded
                && newsLoaded) {
            updateData();
        }
    }

    private void resetLoadState() {
        couponsLoaded = false;
        metadataLoaded = false;
        locationsLoaded = false;
        newsLoaded = false;
        dataLoading = false;
    }

    @Override
    public void registerObserver(Observer observer) {
        // Duplicates are allowed, so an observer registered twice is notified twice per update.
        observers.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        // remove drops only the first equal entry, so a twice-registered observer needs two calls.
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    @Override
    public void updateData() {
        // Loops over a copy, since an observer may register or unregister while it updates.
        for (Observer observer : new ArrayList<Observer>(observers)) {
            observer.updateData();
        }
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

}
