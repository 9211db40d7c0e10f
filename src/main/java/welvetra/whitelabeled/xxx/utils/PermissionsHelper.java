package welvetra.whitelabeled.xxx.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArrayMap;

import java.util.Map;

import welvetra.whitelabeled.xxx.interfaces.Command;

public class PermissionsHelper {

    /**
     * Request codes tell the results apart in onRequestPermissionsResult; each must be unique.
     */
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 123;

    public static final int REQUEST_CODE_PERMISSION_LOCATION = 124;

    public static final int REQUEST_CODE_PERMISSION_CALL = 125;

    /**
     * Keyed by request code; asking again with the same code replaces the stored callback. Shared by
     * all helpers, so a helper made to ask has its callbacks run by the one the Activity passes the
     * result to.
     */
    private static final Map<Integer, Command> permissionGrantedCallbacks = new ArrayMap<>();

    private static final Map<Integer, Command> permissionDeniedCallbacks = new ArrayMap<>();

    private final Activity context;

    public PermissionsHelper(Activity context) {
        this.context = context;
    }

    /**
     * Checks if permission is enabled. If it is not, the callback is stored and a dialog
     * appears asking user to provide permission
     * @param permission Name of permission to check.
     * @param requestCode Request code of permission to recognise callback
     * @param callback Callback to executed if permission is granted
     * @return Returns true if permission is already enabled, otherwise returns false and callback
     *         is executed in onRequestPermissionsResult()
     */
    public boolean verifyPermissionAndAsk(String permission, int requestCode, Command callback) {
        boolean hasPermission = verifyPermission(permission);
        if (!hasPermission) {
            // Only the granted callback is stored, so a later denial runs nothing unless a denied
            // callback was stored earlier under the same code.
            permissionGrantedCallbacks.put(requestCode, callback);

            ActivityCompat.requestPermissions(context,
                    new String[]{permission},
                    requestCode);
        }
        return hasPermission;
    }

    /**
     * Checks if permission is enabled. If it is not, the callbacks are stored and a dialog
     * appears asking user to provide permission
     * @param permission Name of permission to check.
     * @param requestCode Request code of permission to recognise callback
     * @param isGrantedCallback Callback to executed if permission is granted
     * @param isDeniedCallback Callback to executed if permission is denied
     * @return Returns true if permission is already enabled, otherwise returns false and callback
     *         is executed in onRequestPermissionsResult()
     */
    public boolean verifyPermissionAndAsk(String permission,
                                          int requestCode,
                                          Command isGrantedCallback,
                                          Command isDeniedCallback) {
        boolean hasPermission = verifyPermission(permission);
        if (!hasPermission) {
            permissionGrantedCallbacks.put(requestCode, isGrantedCallback);
            permissionDeniedCallbacks.put(requestCode, isDeniedCallback);

            ActivityCompat.requestPermissions(context,
                    new String[]{permission},
                    requestCode);
        }
        return hasPermission;
    }

    /**
     * Checks if permission of name passed as argument is enabled
     * @param permission Name of permission to check.
     * @return True if permission is enabled, false otherwise
     */
    public boolean verifyPermission(String permission) {
        // Uses the support library call so it also works below API 23, where install-time
        // permissions report as granted.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED);
        return hasPermission;
    }

    /** To be called in onRequestPermissionsResult(); executes the granted callback
     * registered for the request code, if any
     * @param requestCode Request code of the permission request
     */
    public void onPermissionGranted(int requestCode) {
        // Callbacks are kept after running, so a repeated result runs them again.
        if (permissionGrantedCallbacks.get(requestCode) != null) {
            permissionGrantedCallbacks.get(requestCode).execute();
        }
    }

    /** To be called in onRequestPermissionsResult(); executes the denied callback
     * registered for the request code, if any
     * @param requestCode Request code of the permission request
     */
    public void onPermissionDenied(int requestCode) {
        if (permissionDeniedCallbacks.get(requestCode) != null) {
            permissionDeniedCallbacks.get(requestCode).execute();
        }
    }
}
