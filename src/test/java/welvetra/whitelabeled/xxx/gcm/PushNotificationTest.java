/*
 * Robolectric tests that drive the push flow from end to end. setUp gives each test a fresh
 * ANDROID_ID and a new module process, and marks onboarding done. Each test then builds
 * SplashActivity, waits for the intent it starts, and builds MainActivity from that intent. Pushes
 * are sent as RECEIVE broadcasts and the main looper is idled. Notifications are read from the
 * shadow NotificationManager, and sending their content intents gives the tap. The helpers share
 * the shadow application's queue of started activities, and each read takes one intent off it, so
 * the order of reads matters.
 */
package welvetra.whitelabeled.xxx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.activities.SplashActivity;
import welvetra.whitelabeled.xxx.fragments.NewsDetailsFragment;
import welvetra.whitelabeled.xxx.fragments.SimpleCouponDetailsFragment;
import welvetra.whitelabeled.xxx.services.RequestFields;

/**
 * Push notifications as the app runs them: the first start's question and registration, a push
 * received by GcmReceiver, its notification, and opening it through SplashActivity and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    private Preferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device of its own, which the stand-in knows nothing about yet.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "push-" + System.nanoTime());
        TestSupport.startLoyaltyService();
        TestSupport.newProcess();
        // Read after newProcess, so the tests check and set the Preferences of the module instance
        // the activities use.
        preferences = MobileCouponModule.getInstance().getPreferences();
        // Onboarding is done; MainActivity follows the splash screen.
        preferences.initFilterCategory();
    }

    @Test
    public void firstStartAsksOnceAndSendsThePushIdAfterRegistering() throws Exception {
        ActivityController<MainActivity> main = startApp();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.notifications_question), shadowOf(question).getMessage().toString());
        // MainActivity's own upload (no push id yet) is done before the user answers.
        awaitSerialTasks();

        // Accepting the question is what starts registration, so idleUntil polls until a
        // registration id is stored.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("registration", () -> !preferences.getGcmRegistrationId().isEmpty());
        String id = preferences.getGcmRegistrationId();
        assertTrue(preferences.isAutomaticNotifications());
        // The id is compared with what the service returns over HTTP, so the test only passes once
        // the upload has reached the server.
        TestSupport.idleUntil("push id at the service", () -> id.equals(storedPushId()));

        main.pause().stop().destroy();
        // After reset, getLatestAlertDialog stays null unless the new MainActivity shows a dialog,
        // which proves the question is asked only once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("asked again", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedQuestionStillRegistersWithNotificationsOff() throws Exception {
        startApp();
        // The negative button still registers, but the answer is recorded with automatic
        // notifications off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil("registration", () -> !preferences.getGcmRegistrationId().isEmpty());

        assertTrue(preferences.isFirstTimePushAnswered());
        assertFalse(preferences.isAutomaticNotifications());
    }

    @Test
    public void pushWhileRunningOpensTheCouponOnTheCouponsTab() throws Exception {
        ActivityController<MainActivity> main = startAnsweredApp();

        Intent tap = receiveAndTap("401", "coupon");
        // Both parts must hold: the campaign id is cleared and the coupon details are on screen,
        // so the wait cannot end on only one of them.
        Fragment shown = openWhileRunning(main, tap, () -> preferences.getNotificationCampaignId().isEmpty()
                && current(main) instanceof SimpleCouponDetailsFragment);
        assertEquals("401", shown.getArguments().getString("campaignId"));
        // Coupons are navigation index 1 and news index 0, as the next test checks.
        assertEquals(1, main.get().getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void pushAfterTheAppClosedOpensTheNewsOnTheNewsTab() throws Exception {
        preferences.setFirstTimePushAnswered();
        preferences.setAutomaticNotifications(true);

        Intent tap = receiveAndTap("502", "news");
        // No MainActivity is running here, so the tapped intent goes through a cold launch.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, tap).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, awaitStarted()).setup();
        // The splash is torn down only after MainActivity is set up, the order a real launch
        // follows.
        splash.pause().stop().destroy();
        TestSupport.idleUntil("news details", () -> current(main) instanceof NewsDetailsFragment);

        assertEquals("502", current(main).getArguments().getString("campaignId"));
        assertEquals(0, main.get().getSupportActionBar().getSelectedNavigationIndex());
        // The stored campaign id is cleared once the notification has been opened, so it is not
        // opened again.
        assertEquals("", preferences.getNotificationCampaignId());
    }

    @Test
    public void pushForAnUnknownCampaignOpensNothingAndClearsTheId() throws Exception {
        ActivityController<MainActivity> main = startAnsweredApp();
        // Kept so that the assertEquals below can show the same fragment instance is still on
        // screen, meaning nothing was opened for campaign 999.
        Fragment list = current(main);

        Intent tap = receiveAndTap("999", "coupon");
        Fragment shown = openWhileRunning(main, tap, () -> preferences.getNotificationCampaignId().isEmpty());
        assertEquals(list, shown);
    }

    @Test
    public void offlineMessageOkAfterANotificationOpenedTheCoupon() throws Exception {
        TestSupport.startWithParsedData();
        Preferences loaded = MobileCouponModule.getInstance().getPreferences();
        loaded.setFirstTimePushAnswered();
        // The campaign id is stored directly instead of through a push, as if a tap had already
        // happened.
        loaded.putString(Preferences.NOTIFICATION_CAMPAIGN_ID, "401");
        // A null active network makes the device offline, so MainActivity shows its offline
        // message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof SimpleCouponDetailsFragment);
    }

    @Test
    public void notificationsOffShowsNothing() throws Exception {
        preferences.setAutomaticNotifications(false);

        push("401", "coupon");

        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With notifications off, the push does not store its campaign id.
        assertEquals("", preferences.getNotificationCampaignId());
    }

    @Test
    public void eachPushLaunchesAndNotifiesWithItsOwnCampaign() throws Exception {
        preferences.setAutomaticNotifications(true);

        push("401", "coupon");
        // getNextStartedActivity removes the intent it returns, so each push's launch is read
        // right after that push.
        assertEquals("401", shadowOf(app).getNextStartedActivity().getStringExtra(Preferences.NOTIFICATION_CAMPAIGN_ID));
        push("502", "news");
        assertEquals("502", shadowOf(app).getNextStartedActivity().getStringExtra(Preferences.NOTIFICATION_CAMPAIGN_ID));
        assertEquals("502", preferences.getNotificationCampaignId());

        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // Two notifications mean the second push did not replace the first.
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            String id = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Preferences.NOTIFICATION_CAMPAIGN_ID);
            // push uses the alert as the text, so each notification must keep the text of its own
            // campaign: 401 with coupon, 502 with news.
            assertEquals(id.equals("401") ? "coupon" : "news", notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /**
     * SplashActivity loads the data from the stand-in and starts MainActivity, as at a launch.
     */
    private ActivityController<MainActivity> startApp() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, awaitStarted()).setup();
    }

    private ActivityController<MainActivity> startAnsweredApp() throws Exception {
        preferences.setFirstTimePushAnswered();
        preferences.setAutomaticNotifications(true);
        ActivityController<MainActivity> main = startApp();
        // current is null until MainActivity adds its first fragment, the news list.
        TestSupport.idleUntil("news list", () -> current(main) != null);
        return main;
    }

    /**
     * The push as the system delivers it, then a tap on its notification; returns the started
     * intent. The launch the receiver makes on its own is dropped.
     */
    private Intent receiveAndTap(String campaignId, String alert) throws Exception {
        push(campaignId, alert);
        // Empties the queue of started activities, so the intent read after send() can only come
        // from the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the receiver's own launch
        }
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.app_name), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alert, notifications.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sending the PendingIntent makes the shadow application record the activity it starts.
        notifications.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    /**
     * The tapped intent starts SplashActivity over the running MainActivity, which comes back to
     * the front and waits until the condition holds; returns the fragment it shows.
     */
    private Fragment openWhileRunning(ActivityController<MainActivity> main, Intent tap,
                                      BooleanSupplier done) throws Exception {
        // Pausing first matches a user leaving the app to tap the notification.
        main.pause();
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        // SplashActivity must forward to MainActivity and not open the campaign itself.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // newIntent hands the forwarded intent to the existing MainActivity before it resumes, as
        // when the activity is brought back to the front.
        main.newIntent(next).resume();
        TestSupport.idleUntil("notification opened", done);
        return current(main);
    }

    private void push(String campaignId, String alert) {
        // The GCM receive action, so the broadcast reaches the app's registered push receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("alert", alert);
        // campaignType gets the same value as the alert, so "coupon" and "news" choose the
        // campaign's kind as well as the notification text.
        push.putExtra("campaignType", alert);
        push.putExtra("campaignId", campaignId);
        app.sendBroadcast(push);
        // The receiver's work on the main looper runs before push returns, so callers can check
        // the result right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it takes off the queue, since a
        // plain local could not be assigned inside it.
        Intent[] started = new Intent[1];
        TestSupport.idleUntil("next activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static Fragment current(ActivityController<MainActivity> main) {
        // MainActivity puts its fragments in android.R.id.content, so this finds the one on
        // screen, or null before any is added.
        return main.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits for the tasks started with execute(), which run one after the other.
     */
    private static void awaitSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were submitted, so countDown runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // If the earlier tasks take longer than 20 seconds, the test fails here rather than
        // hanging.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * The push id the stand-in holds for this device, read as GetUserPreferencesAsyncTask reads it.
     */
    private String storedPushId() {
        String xml = DataLoader.httpGetRequest(RequestFields.URL + RequestFields.GET_USER_PREFERENCES, preferences.getAppToken());
        // Takes the first pushId attribute in the reply. An empty attribute gives "" and a missing
        // one gives null, so the wait in the first test keeps polling until the id arrives.
        Matcher pushId = Pattern.compile("pushId=\"([^\"]*)\"").matcher(xml);
        return pushId.find() ? pushId.group(1) : null;
    }
}
