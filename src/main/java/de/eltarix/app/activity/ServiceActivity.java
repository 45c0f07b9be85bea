package de.eltarix.app.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import de.eltarix.log.Logger;
import de.eltarix.nav.ServiceController;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.service.BoundHost;

public abstract class ServiceActivity extends BaseActivity implements BoundHost {

    private ServiceController serviceController;

    public ServiceActivity(BackAction backAction){
        super(backAction);

        // Passes itself as BoundHost so the controller binds and unbinds through this activity's
        // context.
        serviceController = new ServiceController(this);
    }

    //- Service control ------------------------------------------------------------------------------------------------

    /**
     * Stop the application service.
     */
    protected void stopAppService() {
        Logger.logDebug("stop app service on " + toString());
        serviceController.stopService(this);
    }

    protected BaseServiceConnection getServiceRef(){
        return serviceController.getBinder();
    }

    @Override
    public void releaseConnection(ServiceConnection conn) {
        unbindService(conn);
    }

    @Override
    public boolean bindService2(Intent intent, ServiceConnection conn, int flags) {
        return bindService(intent, conn, flags);
    }

    //- Activity Callbacks ---------------------------------------------------------------------------------------------

    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    protected void onPause() {
        Logger.logFuncEntryVerbose();

        super.onPause();

        // Called after super, so the service sees the change once the pause has happened.
        serviceController.setForeground(false);
    }

    /***
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        Logger.logFuncEntryVerbose();
        super.onResume();

        serviceController.setForeground(true);
    }

    /**
     * Starts the application service when the activity becomes visible.
     */
    @Override
    protected void onStart(){
        Logger.logFuncEntryVerbose();

        super.onStart();

        // Starts the service on every onStart; onStop only unbinds, so the service keeps running
        // while the activity is hidden.
        serviceController.startService(this);
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        Logger.logFuncEntryVerbose();

        super.onStop();

        // Unbinding here matches the start in onStart. Stopping the service needs an explicit
        // stopAppService.
        serviceController.unbind();
    }
}//class
