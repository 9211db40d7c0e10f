/*
 * Application subclass that keeps the loaded app data in static fields: coupons, news, metadata
 * and locations, plus the shared Preferences and an activity-visibility flag. MobileCouponModule
 * stores its load results through these setters and reads them back through the getters. onCreate
 * builds the Preferences, clears the stored notification campaign id and publishes the instance.
 * The class also offers a crash handler that appends stack traces to a file, and a restart that
 * relaunches the splash screen.
 */
package welvetra.whitelabeled.xxx;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.apache.log4j.Logger;

import welvetra.whitelabeled.xxx.activities.SplashActivity;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.News;

public class MobileCouponApplication extends MultiDexApplication {

    /**
     * Set by activityResumed and cleared by activityPaused. IntentReceiver reads it to decide
     * whether to reload.
     */
    private static boolean activityVisible;
    private final Logger log = Logger.getLogger(MobileCouponApplication.class);
    /**
     * Coupons and news start as instances, while metadata and locations stay null until something
     * sets them.
     */
    private static Coupons coupons = new Coupons();
    private static News news = new News();
    private static Metadata metadata;
    private static Locations locations;
    private static Preferences preferences;
    /**
     * Assigned in onCreate, and null before that runs.
     */
    public static MobileCouponApplication instance;

    public static final String DATE_FORMAT = "dd.MM.yyyy";

    @Override
    public void onCreate() {
        super.onCreate();
        setUpCustomPushNotificationLayout();
        preferences = new Preferences(getApplicationContext());
        preferences.clearNotificationCampaignId();
        instance = this;
    }

    public static Coupons getCoupons() {
        return coupons;
    }

    public static void setCoupons(Coupons coupons) {
        MobileCouponApplication.coupons = coupons;
    }

    public static News getNews() {
        return news;
    }

    public static void setNews(News news) {
        MobileCouponApplication.news = news;
    }

    public static Metadata getMetadata() {
        return metadata;
    }

    public static void setMetadata(Metadata metadata) {
        MobileCouponApplication.metadata = metadata;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    /**
     * Replaces the shared Preferences with a new instance built on the given context on every
     * call. MobileCouponModule calls this when the field is still null.
     */
    public static Preferences getPreferences(Context context) {
        preferences = new Preferences(context);
        return preferences;
    }

    public static Locations getLocations() {
        return locations;
    }

    public static void setLocations(Locations locations) {
        MobileCouponApplication.locations = locations;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * A network that is only connecting also counts as available. No active network gives a null
     * info and so false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Captures whichever default handler is installed when it is constructed. After logging, it
     * hands each crash on to that handler, so the normal crash behaviour still follows.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        
        private Thread.UncaughtExceptionHandler defaultUEH;
        
        public CustomExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Each crash is appended to "Mobile Coupon/Crash log.txt" on external storage. Entries
            // are separated by two rule lines followed by the date. mkdirs simply returns false
            // when the directory already exists.
            File root = Environment.getExternalStorageDirectory();
            File dir = new File (root.getAbsolutePath() + "/Mobile Coupon");
            dir.mkdirs();
            File file = new File(dir, "Crash log.txt");
            try {
                FileOutputStream f = new FileOutputStream(file, true);
                PrintWriter pwf= new PrintWriter(f);
                pwf.println("________________________");
                pwf.println("************************");
                pwf.println(new Date().toString());
                pwf.println(sw.toString());
                pwf.flush();
                pwf.close();
                f.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            defaultUEH.uncaughtException(t, e);
        }
    }

    private void setUpCustomPushNotificationLayout() {
    }

    /**
     * Schedules the splash screen to launch 100 ms from now and then ends the process. The alarm
     * is held by the system AlarmManager, so it still fires after System.exit.
     */
    public void restart(){
        Intent mStartActivity = new Intent(getApplicationContext(), SplashActivity.class);
        // Request code for the PendingIntent. With FLAG_CANCEL_CURRENT, an earlier pending restart
        // with the same code is cancelled and replaced.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
