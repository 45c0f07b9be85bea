/*
 * A bound service base that gives in-process clients its own instance through a local binder and
 * sends Messages to a list of registered Messenger clients. A connection binds, calls
 * setBackgroundService to fix the mode, then registers its Messenger with addNewMsgClient.
 * notifyClients walks that list and drops a client whose send throws RemoteException. The first
 * setBackgroundService call after onCreate that passes false creates a notification channel and
 * promotes the service to the foreground with the notification a subclass returns from
 * getForegroundNotification. The client list is cleared on destroy.
 */
package de.eltarix.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.eltarix.log.Logger;

import java.util.ArrayList;

public class BaseService extends Service
{
    /**
     * Returned from every onBind so a client in the same process can call getService and use this
     * instance directly.
     */
    final protected IBinder m_Binder = new LocalBinder();
    protected static final int SVC_FOREGND_NOTIFY_ID = 200208385;
    /**
     * Id of the channel created on API 26 and later for the foreground notification.
     */
    protected static final String SVC_FOREGND_CHANNEL_ID = "EltaRix.SvcBase.NC_ID";
    protected static final String SVC_FOREGND_CHANNEL_NAME = "EltaRix.SvcBase.Channel";

    private final ArrayList<Messenger> m_MsgClients = new ArrayList<>();
    /**
     * Mode marker: -1 means not yet decided, 0 background, 1 foreground; only the first
     * setBackgroundService call after onCreate changes it.
     */
    int m_IsBackground = -1;

    /**
     * Only a client in the same process receives this class itself, which lets
     * BaseServiceConnection recognise it and reach the service object.
     */
    class LocalBinder extends Binder
    {
        BaseService getService()
        {
            return BaseService.this;
        }
    }

    // Use this function to create the required channel in the notification area.
    private void createForegroundNotificationChannel()
    {
        try
        {
            // Notification channels exist only from API 26, so on older versions nothing is
            // created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = SVC_FOREGND_CHANNEL_ID;
                String channelName = SVC_FOREGND_CHANNEL_NAME;

                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                // A null sound makes notifications on this channel silent while still tagging them
                // with notification usage.
                channel.setSound(null, attrBuilder.build());

                Object nmObj = getSystemService(Context.NOTIFICATION_SERVICE);
                if(nmObj != null)
                {
                    NotificationManager m = (NotificationManager) nmObj;
                    m.createNotificationChannel(channel);
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
    }

    /**
     * Requires a notification from the subclass: a null one throws an uncaught RuntimeException to
     * the caller of setBackgroundService, while a failure inside startForeground is only logged.
     */
    private void setForegroundSvcState()
    {
        Logger.logInfo("bkgnd=%d", m_IsBackground);
        Notification nf = getForegroundNotification();
        if(nf != null)
        {
            try
            {
                Logger.logInfo("start foreground service");
                startForeground(SVC_FOREGND_NOTIFY_ID, nf);
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }
        else
            throw new RuntimeException("Invalid Foreground-Notification!");
    }

    /**
     * Rejects a Messenger already in the list by a linear equals scan and returns false; otherwise
     * appends it and returns the add result.
     */
    public boolean addNewMsgClient(Messenger client)
    {
        Logger.logDebug(client == null ? "invalid client" : client.toString());
        for (Messenger msgClient : m_MsgClients)
        {
            if (msgClient.equals(client))
            {
                Logger.logError("duplicated key: " + msgClient.toString());
                return false;
            }
        }
        return m_MsgClients.add(client);
    }

    /**
     * Returns null here, so a subclass that may run in the foreground must override this or
     * setForegroundSvcState throws.
     */
    protected Notification getForegroundNotification()
    {
        return null; // --> needs to be implemented by derived service
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true; a SecurityException
     * from the check is logged and gives false.
     */
    protected boolean hasLocationPermission()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            else
                return true;
        }
        catch (SecurityException se)
        {
            Logger.logException(se);
        }

        return false;
    }

    public boolean hasMsgClients()
    {
        return !m_MsgClients.isEmpty();
    }

    /**
     * Follows the same rules as hasLocationPermission: true below API 23, false after a logged
     * SecurityException.
     */
    protected boolean hasWriteExternalPermission()
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            else
                return true;
        }
        catch (SecurityException se)
        {
            Logger.logException(se);
        }

        return false;
    }





    /**
     * Iterates backwards so that removing a dead client by index does not shift entries not yet
     * visited. A Message can be queued only once, so every client except index 0 gets its own copy
     * from Message.obtain and index 0 gets the original last. For example, with three clients,
     * indices 2 and 1 get copies and index 0 gets msg; with one client, msg itself is sent.
     */
    public void notifyClients(Message msg)
    {
        int i = 0;
        int count = m_MsgClients.size();
        for (i = count - 1; i >= 0; --i)
        {
            try
            {
                if((count > 1) && (i > 0))
                    m_MsgClients.get(i).send(Message.obtain(msg));
                else
                    m_MsgClients.get(i).send(msg);
            }
            catch (RemoteException e)
            {
                // client is dead, remove from bindings
                Logger.logException(e);
                // Uses the int overload, so the entry at index i is removed rather than an object
                // equal to i.
                m_MsgClients.remove(i);
            }
            catch (Exception e)
            {
                Logger.logException(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.logInfo("base::intent: " + (intent == null ? "null" : intent.toString()));
        return m_Binder;
    }

    @Override
    public void onCreate()
    {
        Logger.logFuncEntryVerbose();
        super.onCreate();

        // A fresh instance starts undecided, so the first connection to bind decides background or
        // foreground.
        m_IsBackground = -1;

    }

    @Override
    public void onDestroy()
    {
        Logger.logFuncEntryVerbose();
        m_MsgClients.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.logInfo("base::intent: " + (intent == null ? "null" : intent.toString()));
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    public boolean removeMsgClient(Messenger client)
    {
        Logger.logDebug(client == null ? "invalid client" : client.toString());
        return m_MsgClients.remove(client);
    }

    /**
     * Only acts while the mode is undecided. For example, passing true stores 0 and nothing else
     * happens; passing false stores 1, creates the channel and starts the foreground state; any
     * later call just logs.
     */
    void setBackgroundService(boolean bgnd)
    {
        Logger.logInfo("new=%b : old=%d", bgnd, m_IsBackground);
        if(m_IsBackground < 0)
        {
            m_IsBackground = bgnd ? 0 : 1;
            if(!bgnd)
            {
                createForegroundNotificationChannel();
                setForegroundSvcState();
            }
        }
    }
}
