/*
 * Handles an incoming push broadcast when the user has automatic notifications on. It reads the
 * alert text, campaign type and campaign id from the extras and drops pushes with no alert. It
 * then reloads data when an activity is visible and posts a notification through NotificationUtil.
 * Finally it stores the campaign id in Preferences and opens SplashActivity straight away with
 * that id.
 */
package welvetra.whitelabeled.xxx.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.activities.SplashActivity;
import welvetra.whitelabeled.xxx.enums.CouponType;

public class GcmReceiver extends BroadcastReceiver {

    private static final String ALERT = "alert";

    private static final String CAMPAIGN_TYPE = "campaignType";

    public static final String LAUNCHED_FROM_NOTIFICATION = "launchedFromNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        if (preferences.isAutomaticNotifications()) {
            Bundle extras = intent.getExtras();
            String title = context.getString(R.string.app_name);

            String message = extras.getString(ALERT);
            String campaignTypeString = extras.getString(CAMPAIGN_TYPE);
            // Stays null when the push carries no campaignType extra, and is passed to the
            // notification as null.
            CouponType couponType = null;
            if (campaignTypeString != null) {
                couponType = CouponType.getCouponTypeByName(campaignTypeString);
            }
            String campaignId = extras.getString("campaignId");
            // This is checked only after the extras are read; a push without alert text posts
            // nothing, stores no campaign id and launches nothing.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            refreshData(message);

            NotificationUtil.createNotification(context, title, message, couponType, campaignId);
            preferences.putString(Preferences.NOTIFICATION_CAMPAIGN_ID, campaignId);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setClass(context, SplashActivity.class);
            launchIntent.putExtra(Preferences.NOTIFICATION_CAMPAIGN_ID, campaignId);
            // SINGLE_TOP and REORDER_TO_FRONT bring an already running SplashActivity forward
            // instead of stacking a new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // FLAG_UPDATE_CURRENT puts this push's campaign id into a PendingIntent kept from an
            // earlier push, which would otherwise launch with the old id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // send starts SplashActivity immediately, in addition to the notification posted
                // above.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

    }

    private void refreshData(String message) {
        try {
            // Data is reloaded only while an activity is visible; any exception from loadData is
            // printed and swallowed, so the notification is still posted.
            if (MobileCouponApplication.isActivityVisible()) {
                MobileCouponModule.getInstance().loadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
