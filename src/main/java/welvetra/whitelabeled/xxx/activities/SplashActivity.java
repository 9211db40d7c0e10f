package welvetra.whitelabeled.xxx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.utils.NetworkUtils;

/**
 * Launcher screen: registers the device and loads the data through MobileCouponModule when
 * online, or restores the saved backups when offline. The module calls startMainActivity once the
 * data is there. A notification's campaign id that comes with the intent is stored for
 * MainActivity, which opens that news item or coupon.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Stored before the check below, so the id is kept whichever way this screen goes on.
        storeNotificationCampaignId(getIntent());

        MobileCouponModule module = MobileCouponModule.getInstance();
        // The module opens the main screen only once per run; when it is already open (for
        // example a notification tapped while the app runs), it is brought back to the front,
        // where it picks up the stored campaign id.
        if (module.isMainActivityStarted()) {
            startMainActivity();
            return;
        }

        // Marked as started before the load begins; onDestroy clears the flag again.
        module.init(this);
        module.setSplashActivityStarted(true);

        if (isNetworkAvailable()) {
            module.loadData();
        } else {
            module.parseDataAsyncTask();
        }
    }

    /**
     * A notification tapped while this screen is still loading brings it to the front with the
     * new campaign id.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent from here on rather than the one that first
        // started this screen.
        setIntent(intent);
        storeNotificationCampaignId(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared however this screen ends, including the finish() after the next screen is
        // opened.
        MobileCouponModule.getInstance().setSplashActivityStarted(false);
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    /**
     * Opens the category filter until it has been set up once, MainActivity after that, and
     * closes this screen. The work is posted to the UI thread in case the module calls this from
     * a background thread. An already open main screen is brought to the front instead of being
     * opened twice.
     */
    public void startMainActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Preferences preferences = MobileCouponModule.getInstance().getPreferences();
                Class<? extends Activity> next = preferences.isFilterCategoryInit() ? MainActivity.class
                        : FilterCategoriesActivity.class;
                Intent intent = new Intent(SplashActivity.this, next);
                // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance through
                // onNewIntent, instead of making a second one, and closes any screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finished so that Back from the next screen does not come back here.
                finish();
            }
        });
    }

    /**
     * The application clears the stored id on every cold start, so the id carried by the intent
     * is stored again here.
     */
    private void storeNotificationCampaignId(Intent intent) {
        String campaignId = intent.getStringExtra(Preferences.NOTIFICATION_CAMPAIGN_ID);
        // A missing or empty id leaves the stored one as it is, so a plain launch does not
        // overwrite a pending id.
        if (!TextUtils.isEmpty(campaignId)) {
            MobileCouponModule.getInstance().getPreferences()
                    .putString(Preferences.NOTIFICATION_CAMPAIGN_ID, campaignId);
        }
    }
}
