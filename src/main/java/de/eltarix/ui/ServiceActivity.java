/*
 * Preference activity that keeps the app service started and bound while visible: onStart starts
 * and binds it, onStop unbinds it, and onResume and onPause mark the activity as in the foreground
 * or not. It is the BoundHost the service connection calls back into to bind and unbind.
 */
package de.eltarix.ui;

import android.content.Intent;
import android.content.ServiceConnection;

import de.eltarix.nav.ServiceController;
import de.eltarix.log.Logger;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.service.BoundHost;

public abstract class ServiceActivity extends BasePreferenceActivity implements BoundHost {


    /**
     * Built during field initialisation, so getConnection runs on this activity before onCreate; a
     * null connection throws there and the activity cannot be created.
     */
    private ServiceController serviceController = new ServiceController(this);


    @Override
    public void releaseConnection(ServiceConnection serviceConnection) {
        unbindService(serviceConnection);
    }


    @Override
    public boolean bindService2(Intent intent, ServiceConnection serviceConnection, int flags) {
        return bindService(intent, serviceConnection, flags);
    }


    protected BaseServiceConnection getServiceBinder() {
        return serviceController.getBinder();
    }


    @Override
    protected void onPause() {

        Logger.logFuncEntryVerbose();
        super.onPause();
        serviceController.setForeground(false);
    }

    @Override
    protected void onResume() {

        Logger.logFuncEntryVerbose();
        super.onResume();
        serviceController.setForeground(true);
    }


    @Override
    protected void onStart() {

        Logger.logFuncEntryVerbose();
        super.onStart();
        serviceController.startService(this);
    }


    @Override
    protected void onStop() {

        Logger.logFuncEntryVerbose();
        super.onStop();
        // Only unbinds; the started service is not stopped here.
        serviceController.unbind();
    }

}
