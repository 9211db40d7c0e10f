/*
 * A broadcast receiver whose refresh helper reloads module data only while an activity is marked
 * visible. It prints any exception the reload throws.
 */
package welvetra.whitelabeled.xxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive does nothing, so refreshData is never reached from here.
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private void refreshData(String campaignId) {
        try {

            if (MobileCouponApplication.isActivityVisible()) {
                MobileCouponModule.getInstance().loadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
