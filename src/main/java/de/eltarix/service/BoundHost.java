/*
 * Callbacks a BaseServiceConnection needs from the component binding through it: binding itself,
 * attaching and detaching the service, receiving forwarded messages and releasing the connection.
 */
package de.eltarix.service;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Message;

public interface BoundHost
{
    void attachService(BaseService service);
    void dispatchMessage(Message message, BaseService service);
    boolean bindService2(Intent service, ServiceConnection conn, int flags);
    void detachService(BaseService service);
    void releaseConnection(ServiceConnection connection);
    BaseServiceConnection getConnection();
}
