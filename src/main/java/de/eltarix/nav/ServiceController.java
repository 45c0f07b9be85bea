/*
 * Starts, binds, stops and unbinds an app service for an activity through the connection object a
 * BoundHost supplies, and tells that connection whether the activity is in the foreground. The
 * connection is fetched once in the constructor and used by every method.
 */
package de.eltarix.nav;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import de.eltarix.log.Logger;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.service.BoundHost;

public class ServiceController {

    private BaseServiceConnection binder;


    public ServiceController(BoundHost host) {
        this.binder = host.getConnection();
        // Failing at construction lets every later call use the connection without a null check.
        if (this.binder == null) {
            throw new RuntimeException("Invalid Service-Binder!");
        }
    }

    public void unbind()  {
        this.binder.unbindFromActivity();
    }

    public void setForeground(boolean foreground) {
        this.binder.setActivityAttached(foreground);
    }


    public boolean startService(Activity activity) {

        boolean success = false;

        Logger.logDebug("start app service on " + this.toString());

        Intent intent = this.binder.getServiceIntent(activity.getBaseContext());
        String errorHint = "Invalid service start-intent";

        if (intent != null) {

            // From Android O on, a service that is not a background service goes through
            // startForegroundService; older versions and background services use startService.
            if (this.binder.isBackgroundService() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                activity.startService(intent);
            } else {
                activity.startForegroundService(intent);
            }

            // The service is started before binding; binding needs the activity as a BoundHost,
            // and without one false is returned with no log while the service stays started.
            if (activity instanceof BoundHost) {
                success = this.binder.bindToActivity((BoundHost) activity, intent);
                if (!success) {
                    errorHint = "service bind error";
                }
            } else {
                return false;
            }
        }

        // A null intent leaves success false and logs the default hint.
        if (!success) {
            Logger.logError(errorHint);
        }

        return success;
    }


    public BaseServiceConnection getBinder() {
        return binder;
    }


    public void stopService(Activity activity) {

        Logger.logDebug("stop app service on " + this.toString());
        Intent intent = this.binder.getServiceIntent(activity.getBaseContext());
        if (intent != null) {
            activity.stopService(intent);
        }
    }
}
