/*
 * Tracks one runtime permission request at a time: requestPermission either answers at once or
 * starts a platform request and remembers its code and payload, and handleRequestResult later
 * matches the platform's callback against that code. The pending code, zero when idle, links the
 * two calls and blocks a second request while one is outstanding.
 */
package de.eltarix.nav;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import de.eltarix.app.activity.PermissionResult;
import de.eltarix.log.Logger;

public class PermissionHelper {

    private int pendingRequestCode = 0;
    /**
     * Payload of the last started request; handleRequestResult does not clear it, so it can still
     * be read after the result arrives.
     */
    public Object pendingPayload = null;


    public PermissionResult handleRequestResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.logInfo("ReqCode:%d %s", requestCode, permissions.length > 0 ? permissions[0] : "null");

        PermissionResult result = PermissionResult.Invalid;

        // Results for another code, or arriving with nothing pending, stay Invalid so the caller
        // can pass them on.
        if ((requestCode == this.pendingRequestCode) && (this.pendingRequestCode > 0)) {

            this.pendingRequestCode = 0; // reset

            if (grantResults.length > 0) {

                // Only the first grant result is read, as each request started here asks for a
                // single permission.
                result = grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ? PermissionResult.Granted
                        : PermissionResult.NotGranted;
            }
        }

        return result;
    }


    public PermissionResult requestPermission(Activity activity, String permission, int requestCode, boolean silent, Object payload) {

        PermissionResult result;
        try {
            // Below Android M permissions are granted at install, so the check is skipped and
            // Granted returned.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {

                if (silent) {
                    result = PermissionResult.NotGranted;
                } else if (this.pendingRequestCode > 0) {
                    Logger.logInfo("Permission request is active - wait for result handler");
                    result = PermissionResult.Failed;
                } else {
                    // The code has to be positive, because zero marks that no request is pending.
                    if (requestCode > 0) {
                        this.pendingRequestCode = requestCode;
                        this.pendingPayload = payload;
                        activity.requestPermissions(new String[]{permission}, requestCode);
                        result = PermissionResult.Requested;
                    } else {
                        result = PermissionResult.Invalid;
                        Logger.logError("Invalid permission request code: %d", requestCode);
                    }
                }
            } else {
                result = PermissionResult.Granted;
            }
        }
        catch(SecurityException ex) {
            result = PermissionResult.Invalid;
            Logger.logException(ex);
            // Clears the pending state so a failed request does not block later ones.
            this.pendingRequestCode = 0;
            this.pendingPayload = null;
        }

        return result;
    }

}
