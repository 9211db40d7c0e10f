package welvetra.whitelabeled.xxx.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.activities.SplashActivity;
import welvetra.whitelabeled.xxx.enums.CouponType;

/**
 * Posts the status bar notification of a push; tapping it opens the splash screen with the push's
 * campaign id, which the app then opens as news or coupon.
 */
public class NotificationUtil {

    /**
     * One notification per campaign: the campaign id's hash is both the notification id and the
     * request code of its intent, so a new push for the same campaign replaces the old one and
     * different campaigns keep their own extras. A null campaign id uses 0. The coupon type is
     * not needed here: MainActivity finds the item by campaign id among news and coupons.
     */
    public static void createNotification(Context context, String title, String message, CouponType couponType,
                                          String campaignId) {
        // Equal campaign ids give equal hashes, so a second push for a campaign updates its
        // notification instead of adding one.
        int notificationId = campaignId == null ? 0 : campaignId.hashCode();

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(Preferences.NOTIFICATION_CAMPAIGN_ID, campaignId);
        // These flags bring a running splash screen to the front, where onNewIntent stores the new
        // id, instead of opening a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT puts this push's extras into an existing pending intent with the
        // same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
