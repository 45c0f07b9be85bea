/*
 * Client-side ServiceConnection that binds a BaseService through a BoundHost and forwards Messages
 * the service sends to that host. bindToActivity stores a weak reference to the host and asks it
 * to bind. When the system reports a LocalBinder, onServiceConnected sets the service mode,
 * registers this connection's Messenger as a message client and hands the service to the host
 * through attachService. Incoming messages reach the host's dispatchMessage only while the host is
 * still reachable and marked attached. unbindFromActivity reverses the steps: it unregisters the
 * Messenger, detaches and releases through the host, and drops the service reference.
 */
package de.eltarix.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import de.eltarix.log.Logger;

import java.lang.ref.WeakReference;

public abstract class BaseServiceConnection implements ServiceConnection
{
    /**
     * Passed to setBackgroundService on each connect; true keeps the service out of the
     * foreground.
     */
    private boolean backgroundService = false;
    protected BaseService boundService = null;
    /**
     * Weak, so this connection does not keep the host alive.
     */
    private WeakReference<BoundHost> activityRef = null;
    /**
     * Gates message delivery in ClientHandler; set true on connect and changeable by the host
     * through setActivityAttached.
     */
    private boolean activityAttached = false;
    /**
     * One Messenger per connection, so the object registered on connect is the same one removed on
     * unbind. Its Handler is built here with the current thread's Looper, so the connection must
     * be created on a thread that has one.
     */
    private Messenger clientMessenger = new Messenger(new ClientHandler(this));

    public BaseServiceConnection(boolean isBackgroundSvc)
    {
        backgroundService = isBackgroundSvc;
    }

    public abstract Intent getServiceIntent(Context context);

	@SuppressWarnings("WeakerAccess")
    public void setActivityAttached(boolean attached)
    {
        activityAttached = attached;
    }

    /**
     * Returns the host's bindService2 result only when not yet bound and the host is non-null. If
     * already bound, if the host is null, or if binding throws (the exception is logged), it
     * returns true.
     */
    public boolean bindToActivity(BoundHost activityRef, Intent serviceIntent)
    {
        Logger.logDebug("bind service: bound=%b", (boundService != null));
        if (boundService == null && activityRef != null)
        {
            try
            {
                Logger.logDebug("bind service to activity: " + activityRef.toString());
                this.activityRef = new WeakReference<>(activityRef);
                // BIND_ADJUST_WITH_ACTIVITY lets the service process importance follow whether the
                // activity is visible.
                return activityRef.bindService2(serviceIntent, this, Context.BIND_ADJUST_WITH_ACTIVITY);
            }
            catch (Exception e)
            {
                Logger.logException(e);
            }
        }

        return true;
    }

    public boolean isBackgroundService()
    {
        return backgroundService;
    }

    /**
     * Does nothing but log when no service is bound. If the host has already been collected, the
     * Messenger is still removed but boundService stays set.
     */
    public void unbindFromActivity()
    {
        BoundHost activity = null;

        Logger.logDebug("unbind service: bound=%b", (boundService != null));
        if(boundService != null)
        {
            try
            {
                if(!boundService.removeMsgClient(this.clientMessenger))
                {
                    Logger.logError("failed to remove msg-client");
                }

                if(activityRef != null)
                {
                    activity = activityRef.get();
                    if(activity != null)
                    {
                        Logger.logDebug("unbind service from " + activity.toString());
                        activity.detachService(boundService);
                        activity.releaseConnection(this);
                        activityRef.clear();
                        // Cleared only after the host has detached and released, so an exception
                        // in those calls leaves the reference in place.
                        boundService = null;
                    }
                    else
                        Logger.logError("Activity was cleared while Service-Binder is alive");
                }
            }
            catch (Exception e)
            {
                Logger.logException(e);
            }
        }
        else
            Logger.logError("Binder is not bound to service");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        String errorMsg = null;

        Logger.logInfo("service connected: " + (name == null ? "null" : name.toShortString()));
        // Only a same-process LocalBinder is accepted; any other binder leaves all state unchanged
        // and logs nothing.
        if (binder instanceof BaseService.LocalBinder)
        {
            boundService = ((BaseService.LocalBinder) binder).getService();
            if (boundService != null)
            {
                if (activityRef != null)
                {
                    // The mode is set before the client is registered, and since BaseService
                    // honours only the first call after creation, later connections cannot change
                    // it.
                    boundService.setBackgroundService(backgroundService);
                    if(!boundService.addNewMsgClient(clientMessenger))
                    {
                        Logger.logError("failed to add msg-client");
                    }

                    BoundHost activity = activityRef.get();
                    if (activity != null)
                    {
                        // Set before attachService so messages the service sends during attachment
                        // are already forwarded.
                        activityAttached = true;

                        activity.attachService(boundService);
                    }
                    else
                        errorMsg = "base activity is null";
                }
                else
                    errorMsg = "activity weak-ref is null";
            }
            else
                errorMsg = "bound service is null";
        }

        if(errorMsg != null)
        {
            Logger.logError(errorMsg);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.logInfo("service disconnected: " + (name == null ? "null" : name.toShortString()));
        // Only the service reference is cleared; the host reference and attached flag stay, so
        // messages that still arrive are dispatched with a null service.
        boundService = null;
    }

    /**
     * Static with a weak reference so queued messages do not keep the connection alive.
     */
    private static class ClientHandler extends Handler
    {
        private final WeakReference<BaseServiceConnection> serviceConRef;

        ClientHandler(BaseServiceConnection svcCon)
        {
            serviceConRef = new WeakReference<>(svcCon);
        }

        @Override
        public void handleMessage(Message message)
        {
            BaseServiceConnection svcCon = serviceConRef.get();
            if(svcCon != null
                    && svcCon.activityRef != null
                    && svcCon.activityAttached)
            {
                BoundHost host = svcCon.activityRef.get();
                if(host != null)
                    host.dispatchMessage(message, svcCon.boundService);
            }
        }
    }
}
