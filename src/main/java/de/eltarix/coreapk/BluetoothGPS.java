/*
 * Keeps one serial Bluetooth link to a GPS device alive on a background WorkerThread, passing each
 * non-empty chunk of received bytes to the NMEADataServer and writing caller-supplied RTCM bytes
 * back over the same socket. connect() stores the device and starts the worker, which loops:
 * reconnect() opens the socket within a timeout and reports the outcome to the server, then read()
 * pumps data until the stream fails, and the loop reconnects. The device, the socket and its
 * output stream are shared between the caller's thread, the worker and a short-lived
 * ConnectThread; cancel() stops them by setting a flag and closing the socket.
 */
package de.eltarix.coreapk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import de.eltarix.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/*********************************************************
 * class BluetoothGPS
 *
 * Handles bidirectional data transmission via serial
 * Bluetooth classic (RFCOMM / SPP).
 * - NMEA data is received and routed to the data server,
 * - RTCM data packets are sent to the device
 *
 ********************************************************/

class BluetoothGPS {

    private static final UUID SPP_UUID =
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //---------------------------------------------------
    // ctor

    BluetoothGPS(NMEADataServer notifyServer_) {
        m_DataServer = notifyServer_;
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    //---------------------------------------------------
    // methods

    boolean connect(BluetoothDevice btDevice_) {
        if (m_BtAdapter == null || (!m_BtAdapter.isEnabled())) {
            if (m_BtAdapter == null)
                Logger.logInfo("device doesn't support bluetooth");
            else
                Logger.logInfo("bluetooth is disabled");
        }
        else {
            if (btDevice_ != null) {
                Logger.logInfo(btDevice_.toString());
                // A worker from an earlier connect() is only told to stop, not joined; it ends on
                // its own once its flag is set and its socket closed.
                if (m_WorkerThread != null) {
                    m_WorkerThread.cancel();
                }
                // Must be set before the WorkerThread is built, because its constructor creates
                // the socket from m_BtDevice.
                m_BtDevice = btDevice_;
                m_WorkerThread = new WorkerThread();
                // If the RFCOMM socket could not be created the worker is never started; it is
                // dropped by disconnect() below.
                if (m_WorkerThread.isSocketValid()) {
                    m_WorkerThread.start();
                    return true;
                }
            }
            else {
                Logger.logInfo("device reference is null");
            }
        }
        // Reached on every failure path, so a failed connect also stops any previous worker and
        // clears the device.
        disconnect();
        return false;
    }

    void disconnect() {
        Logger.logFuncEntryVerbose();
        if (m_WorkerThread != null) {
            m_WorkerThread.cancel();
            m_WorkerThread = null;
        }
        // Clearing the device also keeps a worker still in its loop from creating a new socket,
        // since createSocket() then returns false.
        m_BtDevice = null;
    }

    /**
     * Does nothing while no worker exists; otherwise it writes on the caller's thread and may
     * block there.
     */
    void sendRTCMData(final byte[] buffer_) {
        if (m_WorkerThread != null) {
            m_WorkerThread.sendRTCMData(buffer_);
        }
    }

    //---------------------------------------------------
    // private data

    private final BluetoothAdapter m_BtAdapter;
    private BluetoothDevice m_BtDevice = null;
    private final NMEADataServer m_DataServer;
    private WorkerThread m_WorkerThread = null;

    //---------------------------------------------------
    //
    // WorkerThread class
    //
    // manages read / write operations of a BluetoothSocket
    //

    private class WorkerThread extends Thread {

        // ctor
        WorkerThread() {
            createSocket();
        }

        // methods
        boolean isSocketValid() {
            return (m_Socket != null);
        }

        @Override   // Thread
        public void run() {
            // Each pass either runs a full read session or waits out one failed attempt; after
            // repeated failures the timeout for the next attempt steps 2, 3, 4, 5 and back to 2
            // seconds, and any success resets it to 2.
            while (!m_DoCancel) {
                if (reconnect(m_ConnTimeout)) {
                    m_ConnTimeout = CONN_TIMEOUT_MIN;
                    // Blocks until the stream ends or fails, after which the socket is gone and
                    // the next pass creates a new one.
                    read();
                }
                else if (m_ConnTimeout < 5) {
                    m_ConnTimeout++;
                }
                else {
                    m_ConnTimeout = CONN_TIMEOUT_MIN;
                }
            }  // while
            final BluetoothSocket socket = m_Socket;
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ioe_) {
                }
                finally {
                    m_Socket = null;
                }
            }
        }

        /**
         * Writes only once read() has published the output stream of a connected socket; before
         * that or after a failure the buffer is silently dropped, and write errors are logged, not
         * passed on.
         */
        void sendRTCMData(final byte[] buffer_) {
            // The worker or cancel() may null the stream meanwhile, so it is read once.
            final OutputStream outStream = m_OutStream;
            if ((m_Socket != null) && (outStream != null)) {
                try {
                    outStream.write(buffer_);    // blocking operation
                } catch (IOException ioe_) {
                    Logger.logException(ioe_);
                }
            }
        }

        void cancel() {
            Logger.logFuncEntryVerbose();
            try {
                // Set before the close so that run(), woken from a blocked read by that close,
                // sees it and leaves its loop instead of reconnecting.
                m_DoCancel = true;
                if (m_Socket != null) {
                    m_Socket.close();
                }
            }
            catch (IOException ioe_) {
                Logger.logException(ioe_);
            }
            finally {
                m_Socket = null;
                m_OutStream = null;
            }
        }    // cancel()

        //-----------------------------------------------
        // private worker methods

        private boolean createSocket() {
            boolean retVal = true;
            // An existing socket is kept and counts as success; a new one is only made once read()
            // or reconnect() has closed and nulled the old one, and a null device returns false.
            if (m_Socket == null) {
                if (m_BtDevice != null) {
                    Logger.logInfo(m_BtDevice.toString());
                    try {
                        m_Socket = m_BtDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    } catch (Exception e_) {
                        Logger.logException(e_);
                        retVal = false;
                        m_Socket = null;
                    }
                } else {
                    retVal = false;
                }
            }
            return retVal;
        }

        private void read() {
            Logger.logFuncEntryVerbose();
            try {
                final BluetoothSocket socket = m_Socket;
                // Without a socket or data server it returns at once and run() goes on to
                // reconnect.
                if ((socket == null) || (m_DataServer == null)) {
                    return;
                }
                InputStream inStream = socket.getInputStream();
                m_OutStream = socket.getOutputStream();
                int read = 0;

                while (read >= 0) {
                    // Returns -1 at end of stream, which ends the loop; a closed socket throws
                    // and goes to the catch.
                    read = inStream.read(m_Buffer, 0, READ_BUF_SIZE);
                    if (read > 0) {
                        // Passes the shared m_Buffer and the byte count; the next read overwrites
                        // the same buffer.
                        m_DataServer.routeNmeaToServer(m_Buffer, read);
                    }
                    SystemClock.sleep(50);
                }
                // The remote device ended the stream: the socket is dropped as on a read failure.
                throw new IOException("end of stream");
            } catch (IOException ioe_) {
                Logger.logException(ioe_);
                // Closing and nulling the socket lets the next reconnect() create a fresh one, and
                // clearing the output stream stops sendRTCMData() from writing to the dead link.
                if (m_Socket != null) {
                    try {
                        m_Socket.close();
                    } catch (Exception e_) {
                    } finally {
                        m_Socket = null;
                        m_OutStream = null;
                    }
                }
            }
        }


        private boolean reconnect(int timeoutSec_) {
            boolean retVal = true;
            Logger.logInfo("conn-timeout: %ds", timeoutSec_);
            // cancel() may null m_Socket from another thread, so this attempt keeps its own reference.
            BluetoothSocket socket = null;
            // Fails at once on cancel or when no socket can be made; an already connected socket
            // succeeds without any wait or new connect.
            if ((m_DoCancel) || (!createSocket()) || (null == (socket = m_Socket))) {
                retVal = false;
            }
            else if (!socket.isConnected()) {

                // pause some time before connection attempt
                for (int i = 0; i < 20; i++) {
                    // The pause before connecting is 20 × 50 ms, about one second, and stops early
                    // on cancel.
                    if (m_DoCancel) {
                        break;
                    }
                    SystemClock.sleep(50);
                }

                // use worker thread to connect, timeout safeguarded here
                new ConnectThread().start();
                // Polls every 50 ms for timeoutSec_ seconds, e.g. 3 s gives 60 polls; the blocking
                // connect runs in ConnectThread so this loop can give up and react to cancel.
                for (int i = 0; i < (timeoutSec_ * 20); i++) {
                    if (m_DoCancel || socket.isConnected()) {
                        break;
                    }
                    SystemClock.sleep(50);
                }

                if (m_DoCancel) {
                    retVal = false;
                }
                else if (!socket.isConnected()) {
                    Logger.logInfo("BT connection timeout: %ds", timeoutSec_);
                    try {
                        // Closing makes the pending connect in ConnectThread fail, and nulling
                        // m_Socket makes the next attempt build a new socket.
                        socket.close();
                    } catch (Exception e_) {
                    } finally {
                        m_Socket = null;
                    }
                    retVal = false;
                }
            }
            if (m_DataServer != null) {
                m_DataServer.sendBluetoothGpsReaderStatus(retVal);
            }
            return retVal;
        }

        //-----------------------------------------------
        // ConnectThread class

        private class ConnectThread extends Thread {
            // Thread methods
            @Override
            public void run() {
                // Any failure, including the one caused when reconnect() closes the socket on
                // timeout, is only logged; reconnect() learns of success by polling isConnected().
                try {
                    Logger.logInfo("socket.connect");
                    if ((!m_DoCancel) && (m_Socket != null)) {
                        m_BtAdapter.cancelDiscovery();
                        m_Socket.connect();
                    }
                } catch (Exception e_) {
                    Logger.logException(e_);
                }
            }
        }

        //-----------------------------------------------
        // private data

        private static final int CONN_TIMEOUT_MIN = 2;	// seconds
        private static final int READ_BUF_SIZE = 1024;

        private int m_ConnTimeout = CONN_TIMEOUT_MIN;
        // Volatile: cancel() and sendRTCMData() run on other threads than the worker.
        private volatile OutputStream m_OutStream = null;
        private final byte[] m_Buffer = new byte [READ_BUF_SIZE];
        /**
         * Set only by cancel() and never cleared, so a cancelled WorkerThread cannot be reused.
         */
        private volatile boolean m_DoCancel = false;
        /**
         * Volatile because cancel() and sendRTCMData() on the caller's thread, the worker and
         * ConnectThread all read or replace it.
         */
        private volatile BluetoothSocket m_Socket = null;

    }    // WorkerThread class

}    // BluetoothGPS class
