/*
 * Wraps the device's location settings, the user's stored location choices and the UI that asks
 * for them. The choices live in the Preferences from MobileCouponModule.
 * setLocationTrackingEnabled records both the answer and the fact that the user was asked. The
 * tracking prompt asks for the runtime location permission on Android M and later, and shows its
 * own yes/no dialog before M. The services dialog either sends the user to system settings or
 * records a postponement. Methods that build a PermissionsHelper cast the context to Activity, so
 * they need an Activity context.
 */
package welvetra.whitelabeled.xxx.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.interfaces.Command;

public class LocationUtil {
    /**
     * Used for settings lookups, dialogs and starting the settings screen; the Android M paths
     * require it to be an Activity.
     */
    private Context context;

    public LocationUtil(Context context) {
        this.context = context;
    }

    /**
     * Check if location services are enabled on device
     * @return True if enabled - otherwise false
     */
    @SuppressLint("InlinedApi")
    public boolean isLocationSerivcesEnabled(){
        boolean isLocationEnabled = true;

        // From KitKat on, the single LOCATION_MODE setting decides; older versions check the list
        // of allowed providers instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (SettingNotFoundException e) {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so services are reported as disabled.
                e.printStackTrace();
            }

            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no provider is allowed, so services count as
            // disabled.
            isLocationEnabled = !TextUtils.isEmpty(locationProviders);
        }

        return isLocationEnabled;
    }

    /**
     * Check if location services were canceled by user
     * @return True if don`t want to use location services - otherwise false
     */
    public boolean isLocationServicesSet(){
        // Reads the flag that the negative button of showEnableLocationServicesDialog sets to
        // true.
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        return preferences.isLocationServicesCancelled();
    }

    /**
     * Check if location tracking was set before
     * @return True if location tracking set before - otherwise false
     */
    public boolean isLocationTrackingSet(){
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        return preferences.isLocationTrackingSet();
    }

    /**
     * Set location tracking
     * @param isLocationTrackingEnabled check to enable location tracking - otherwise uncheck
     */
    public void setLocationTrackingEnabled(boolean isLocationTrackingEnabled){
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        preferences.setLocationTrackingEnabled(isLocationTrackingEnabled);
        // Marking tracking as set lets isLocationTrackingSet tell an explicit no apart from never
        // having been asked.
        preferences.setLocationTrackingSet(true);
    }

    /**
     * Check if my location tracking is enabled
     * @return True if is enabled - otherwise false
     */
    public boolean isMyLocationTrackingEnabled() {

        boolean isEnabled;

        // On M and later, the granted fine-location permission is the answer and the stored
        // preference is ignored. Earlier versions grant permissions at install time, so the user's
        // stored choice decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsHelper permissionsHelper = new PermissionsHelper((Activity) context);
            isEnabled = permissionsHelper.verifyPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        } else {
            Preferences preferences = MobileCouponModule.getInstance().getPreferences();
            isEnabled = preferences.isLocationTrackingEnabled();

        }
        return isEnabled;
    }

    /**
     * Show dialog to enable location tracking
     */
    public void showEnableLocationTrackingDialog(final OnLocationDialogCallback callback){

        // On M and later no app dialog is shown, because the system permission request takes its
        // place. callback must not be null here, since it is called without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsHelper permissionsHelper = new PermissionsHelper((Activity) context);
            // If the permission is already granted, the answer is stored at once. Otherwise one of
            // the commands runs when the hosting Activity passes the request's result to its
            // PermissionsHelper, which shares the stored commands.
            if (permissionsHelper.verifyPermissionAndAsk(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    PermissionsHelper.REQUEST_CODE_PERMISSION_LOCATION,
                    new Command() {
                        @Override
                        public void execute() {
                            setLocationTrackingEnabled(true);
                            callback.onPositiveButtonClicked();
                        }
                    },
                    new Command() {
                        @Override
                        public void execute() {
                            setLocationTrackingEnabled(false);
                            callback.onNegativeButtonClicked();
                        }
                    })) {
                // verifyPermissionAndAsk returned true, meaning the permission was already
                // granted, so the positive path runs at once without a prompt.
                setLocationTrackingEnabled(true);
                callback.onPositiveButtonClicked();
            }

        } else {
            // Before M there is no runtime permission, so the app's own dialog collects the choice
            // and stores it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.enable_location_description);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLocationTrackingEnabled(false);
                    callback.onNegativeButtonClicked();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLocationTrackingEnabled(true);
                    callback.onPositiveButtonClicked();
                }
            });

            builder.create().show();
        }



        // Runs right after the prompt is shown, before the user answers, so the user counts as
        // asked even if the prompt is dismissed.
        MobileCouponModule.getInstance().getPreferences().setLocationTrackingSet(true);
    }

    /**
     * Show dialog to enable location service
     */
    public void showEnableLocationServicesDialog(final OnLocationDialogCallback callback){
        // Unlike the tracking dialog, callback may be null here.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.location_services_disabled_description);
        dialog.setPositiveButton(context.getResources().getString(R.string.to_settings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // The callback runs before the settings screen is started.
                        if(callback!=null){
                            callback.onPositiveButtonClicked();
                        }
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);


                    }
                });
        dialog.setNegativeButton(context.getString(R.string.later),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        // Stored so that isLocationServicesSet reports true afterwards; the
                        // positive button leaves this flag unchanged.
                        MobileCouponModule.getInstance().getPreferences().setLocationServicesCancelled(true);
                        if(callback!=null){
                            callback.onNegativeButtonClicked();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Told which button the user chose; for the tracking prompt on M and later, also which way the
     * permission request went.
     */
    public interface OnLocationDialogCallback{
        public void onPositiveButtonClicked();
        public void onNegativeButtonClicked();
    }
}
