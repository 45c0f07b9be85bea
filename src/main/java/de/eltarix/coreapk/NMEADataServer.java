package de.eltarix.coreapk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Message;

import java.util.Locale;

/**
 * Java side of the native NMEA server. It owns the native handle m_PtrNative, the USB connection
 * and the internal and Bluetooth GPS helpers, and forwards settings and data to native code. Most
 * calls do nothing, or return false or an error value, while m_PtrNative is 0; only startServer
 * creates the native object.
 */
public class NMEADataServer extends JniBase {

    private static final String COREAPK_USB_PERMISSION = "de.eltarix.coreapk.USB_PERMISSION";
    private static final String COREAPK_USB_BAUDRATE = "de.eltarix.coreapk.USB_BAUDRATE";
    private static final String LOG_FILE_JAVA = "NMEADataServer.java";

    private BroadcastReceiver m_BcReceiver = null;
    private NMEABoundService m_BoundSvc;
    private UsbDeviceConnection m_UsbConnection = null;
    private InternalGPS m_InternalGps = null;
    private BluetoothGPS m_BluetoothGps = null;

    private final Object m_SyncUsbLock = new Object();

    //===== Status vars

    boolean m_IsDeviceOffline = true;
    boolean m_IsNtripConnected = false;
    boolean m_IsProcessingRtcm = false;


    //===== Construction

    public NMEADataServer(NMEABoundService boundSvc) {
        m_BoundSvc = boundSvc;
    }


    //===== Private functions

    /**
     * Close the Android USB device (connection)
     */
    private boolean closeUsbConnection() {
        boolean readerStopped = false;
        synchronized (m_SyncUsbLock) {
            if(m_UsbConnection != null) {
                try {
                    // First stop the current reader
                    if(0 != m_PtrNative) {
                        TraceLogger.logDebugMsg(
                                LOG_FILE_JAVA, "closeUsbConnection", "stop current reader");
                        jniStopCurrentReader(m_PtrNative);
                        readerStopped = true;
                    }

                    // Now close the USB connection
                    TraceLogger.logDebugMsg(
                            LOG_FILE_JAVA, "closeUsbConnection","close USB filedescriptor");
                    m_UsbConnection.close();
                } catch (Exception ex) {
                    TraceLogger.logDebugMsg(
                            LOG_FILE_JAVA, "closeUsbConnection", ex.toString());
                }
                m_UsbConnection = null;
            }
        }
        return readerStopped;
    }

    /**
     * Map the Java RTCM modes to native values.
     * @param rtcmMode  Java definition of RTCM_MODE.
     * @return Native RTCM_FIX_MODE.
     */
    private int getNativeFixMode(RTCM_MODE rtcmMode) {
        int nativeMode = 0; //FIX_NONE;
        switch(rtcmMode) {
            case RTCM_SYS: nativeMode = 1; //FIX_SYS
                break;
            case RTCM_XYZ: nativeMode = 2; //FIX_XYZ
                break;
            case RTCM_XY:  nativeMode = 3; //FIX_XY
                break;
            case RTCM_Z:   nativeMode = 4; //FIX_Z
                break;
        }
        return nativeMode;
    }

    @Override
    protected long implCreateJNI() {
        return jniCreate();
    }

    @Override
    protected long implCloneJNI() {
        return 0;
    }

    private void scanConnected10xxBoard(String cfgPath) {
        if(0 != m_PtrNative) {
            jniScan10xxDeviceName(m_PtrNative, cfgPath);
        }
    }

    static void setLibUsbDebugLevel(boolean enabled) {
        jniSetLibUsbDebugLevel(enabled);
    }

    /**
     * Start the reader listening the Android USB device.
     * @param usbMgr        Instance of Android USB manager.
     * @param usbDev        Instance of Android USB device.
     * @param baudRate      Baud rate for the data connection.
     * @return True if the reader could be started
     */
    private boolean startUSBReader(UsbManager usbMgr, UsbDevice usbDev, long baudRate) {
        boolean wasStarted = false;
        if(0 != m_PtrNative) {
            // The returned flag is ignored here; a reader still running on another source is
            // stopped by the public startUSBReader through stopCurrentReader.
            closeUsbConnection();
            String usbDevPath = usbDev.getDeviceName();
            m_UsbConnection = usbMgr.openDevice(usbDev);
            if(m_UsbConnection == null)
            {
                TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbMgr)", "openDevice failed: " + usbDevPath);
            }
            else
            {
                // Start the USB reader by passing this connection plus the rest of the USB device's info
                int fd = m_UsbConnection.getFileDescriptor();
                int vendorId = usbDev.getVendorId();
                int productId = usbDev.getProductId();
                TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbMgr)",
                        "JNI: StartUSBReader; " + String.format(Locale.US,"vp=0x%X:0x%X fd=%d; fs=%s", vendorId, productId, fd, usbDevPath));

                wasStarted = jniStartUSBReader(
                        m_PtrNative,
                        vendorId,
                        productId,
                        baudRate,
                        fd,
                        usbDevPath );

                if(!wasStarted) {
                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbMgr)", "jniStartUSBReader failed");
                    // Try to close connection to USB device
                    closeUsbConnection();
                }
                else {
                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbMgr)", "jniStartUSBReader OK");
                    // The board scan runs only after a successful start, since it needs the
                    // running USB reader.
                    scanConnected10xxBoard(m_BoundSvc.getBoardsCfgPath());
                }
            }
        }
        return wasStarted;
    }

    /**
     * Same as closeUsbConnection, but without telling the native reader, for cases where the
     * reader must not be touched.
     */
    void closeUsbConnectionSilent() {
        synchronized (m_SyncUsbLock) {
            if(m_UsbConnection != null) {
                try {
                    // Now close the USB connection
                    TraceLogger.logDebugMsg(
                            LOG_FILE_JAVA, "closeUsbConnectionSilent","close USB filedescriptor");
                    m_UsbConnection.close();
                } catch (Exception ex) {
                    TraceLogger.logDebugMsg(
                            LOG_FILE_JAVA, "closeUsbConnectionSilent", ex.toString());
                }
                m_UsbConnection = null;
            }
        }
    }

    String getActiveRefSystem() {
        return jniGetActiveRefSystem(m_PtrNative);
    }

    /**
     * Get the current active USB device. Used by the listener for device USB events.
     * @return Returns the current connected or null.
     */
    UsbDeviceConnection getCurrentUsbDev() {
        return m_UsbConnection;
    }

    Coord3D getLocalOffset() {
        Coord3D coord3D = new Coord3D();
        if (m_PtrNative != 0) {
            // The native code fills the three elements in the order X, Y, Z.
            double[] locOffset3 = new double[3];
            if (jniGetLocalOffset(m_PtrNative, locOffset3)) {
                coord3D = new Coord3D(locOffset3[0], locOffset3[1], locOffset3[2]);
            }
        }
        return coord3D;
    }

    String getRefSystemsPath() {
        return jniGetRefSystemsPath(m_PtrNative);
    }

    @Override
    protected void implDestroyJNI(long ptrNative) {
        closeUsbConnection();
        jniDestroy(ptrNative);
    }

    /**
     * Test whether the internal smartphone GPS is already used or not.
     * @return Returns true or false.
     */
    boolean isInternalGpsUsed() {
        return(m_InternalGps != null && m_InternalGps.isListening());
    }

    boolean loadNtripData(
            String ipAddr,  short ipPort, String mountPoint, String userName, String password, boolean sendPositionToServer) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "loadNtripData", ipAddr );
        if(Licence.isUnlicenced()) {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "loadNtripData", "Unlicensed!");
            return false;
        }

        if(0 != m_PtrNative) {
            return jniLoadNtripData(m_PtrNative, ipAddr, ipPort, mountPoint, userName, password, sendPositionToServer);
        }
        return false;
    }

    boolean loadRefSystems(String refSysPath) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "loadRefSystems", refSysPath);
        if(0 != m_PtrNative) {
            return jniLoadRefSystems(m_PtrNative, refSysPath);
        }
        return false;
    }


    //===== Callback functions

    /**
     * Callback from the internal GPS listener to set a new internal GSTString record.
     * @param gstString The GSTString record.
     */
    void onInternalGST(GSTString gstString) {
        // Forwarded only while the internal GPS is the active, listening source, so stale
        // callbacks after a source switch are dropped.
        if(m_BoundSvc.hasMsgClients() && isInternalGpsUsed()) {
            Message msg = Message.obtain(null,
                    NMEABoundService.MSG_NMEA_GST_INTERNAL, gstString);
            m_BoundSvc.notifyClients(msg);
        }
    }

    /**
     * Callback from the internal GPS listener to set a new internal GSVString record.
     * @param gsvString The GSVString record.
     */
    void onInternalGSV(GSVString gsvString) {
        if(m_BoundSvc.hasMsgClients() && isInternalGpsUsed()) {
            Message msg = Message.obtain(null,
                    NMEABoundService.MSG_NMEA_GVC_INTERNAL, gsvString);
            m_BoundSvc.notifyClients(msg);
        }
    }

    void parseRTCM31Data(RTCM_MODE rtcmMode, boolean useRefSys) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "parseRTCM31Data", String.format("useRefSys=%b mode=%s", useRefSys, rtcmMode.toString()));
        if(0 != m_PtrNative) {
            int nativeFixMode = getNativeFixMode(rtcmMode);
            jniParseRTCM31Data(m_PtrNative, nativeFixMode, useRefSys);
        }
    }

    void routeNmeaToServer(String nmeaStr) {
        if(0 != m_PtrNative) {
            // This variant passes text only; the binary variant passes a null string instead, so
            // native code accepts exactly one of the two inputs.
            jniAddExternalNmeaData(m_PtrNative, nmeaStr, null, 0);
        }
    }

    /**
     * Send binary NMEA data to the server, e.g. received via Bluetooth.
     * @param dataArray Binary data received.
     * @param read Number of bytes
     */
    void routeNmeaToServer(byte[] dataArray, int read) {
        if (0 != m_PtrNative) {
            // Only the first read bytes of dataArray are valid; the rest of the buffer may hold
            // old data.
            jniAddExternalNmeaData(m_PtrNative, null, dataArray, read);
        }
    }

    /**
     * Route received RTCM messages via Bluetooth.
     * @return true on success
     */
    boolean routeRTCMtoBT() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToBT", "");
        if(Licence.isUnlicenced()) {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToBT", "Unlicensed!");
            return false;
        }

        if(0 != m_PtrNative) {
            return jniRouteRTCMtoBT(m_PtrNative);
        }
        return false;
    }

    /**
     * Route received RTCM messages via a serial port.
     * @return true on success.
     */
    boolean routeRTCMtoSerial(int portNr, String portName) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToSerial", "");

        if(Licence.isUnlicenced()) {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToSerial", "Unlicensed!");
            return false;
        }

        if(0 != m_PtrNative) {
            return jniRouteRTCMtoSerial(m_PtrNative, portNr, portName);
        }
        return false;
    }

    /**
     * Route received RTCM messages via USB.
     * @return true on success.
     */
    boolean routeRTCMtoUSB(short sourceType) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToUSB", String.format(Locale.US,"out=%d",sourceType));

        if(Licence.isUnlicenced()) {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "routeRTCMToUSB", "Unlicensed!");
            return false;
        }

        if(0 != m_PtrNative) {
            return jniRouteRTCMtoUSB(m_PtrNative, sourceType);
        }
        return false;
    }

    void saveNtripData(String fileName) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "saveNtripData", fileName);
        if(0 != m_PtrNative) {
            jniSaveNtripData(m_PtrNative, fileName);
        }
    }

    void saveRawData(String fileName, boolean enableSaving) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "saveRawData", fileName);
        if(0 != m_PtrNative) {
            jniSaveRawData(m_PtrNative, fileName, enableSaving);
        }
    }

    /**
     * Inform clients from the bound service that the Bluetooth reader has been connected or
     * disconnected.
     * @param isConnected Pass true if the reader has been started or false if the reader has been stopped
     */
    void sendBluetoothGpsReaderStatus(boolean isConnected) {
        if(m_BoundSvc != null && m_BoundSvc.hasMsgClients()) {
            int msgId = isConnected
                    ? NMEABoundService.MSG_INPUT_OPENED
                    : NMEABoundService.MSG_INPUT_CLOSED;
            Message msg = Message.obtain(null,
                    msgId,
                    NMEADataClient.SUB_RAW_BLUETOOTH,
                    0);
            m_BoundSvc.notifyClients(msg);
        }
    }

    /**
     * Send command to a connected Bluetooth GPS device, e.g. RTCM message.
     * @param cmdString The command string.
     */
    public void sendCmdToBluetooth(String cmdString) {
        if(m_BluetoothGps != null) {
            // Uses the platform default charset.
            byte[] byteArr = cmdString.getBytes();
            m_BluetoothGps.sendRTCMData(byteArr);
        }
    }

    SEND_CFG_RESPONSE sendCommand(String command, String waitForAck, int millisecToWait) {
        String nativeTrace = String.format(Locale.US, "cmd=%s maxWait=%d", command.trim(), millisecToWait);
        if(waitForAck != null) {
            nativeTrace += " ack = " + waitForAck.trim();
        }
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "sendCommand", nativeTrace);

        // -1 stays in place when there is no native object and falls through to CFG_ERROR, as any
        // native code other than 0, 1 or 2 does.
        int nativeResponse = -1;
        if(0 != m_PtrNative) {
            nativeResponse = jniSendCommand(
                    m_PtrNative,
                    command,
                    waitForAck,
                    millisecToWait);
        }

        //Map native response to java enum
        SEND_CFG_RESPONSE jResponse = SEND_CFG_RESPONSE.CFG_ERROR;
        if(nativeResponse == 0) {
            jResponse = SEND_CFG_RESPONSE.CFG_OK;
        }
        else  if(1 == nativeResponse) {
            jResponse = SEND_CFG_RESPONSE.CFG_TIMEOUT;
        }
        else  if(2 == nativeResponse) {
            jResponse = SEND_CFG_RESPONSE.CFG_NO_RESPONSE;
        }

        return jResponse;
    }

    /**
     * Send RTCM data to the connected Bluetooth GPS device.
     * @param rtcmBuf The RTCM data.
     */
    void sendRTCMtoBT(byte[] rtcmBuf) {
        if(m_BluetoothGps != null) {
            m_BluetoothGps.sendRTCMData(rtcmBuf);
        }
    }

    boolean setActiveRefSystem(String name) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setActiveRefSystem", name);
        return 0 != m_PtrNative && jniSetActiveRefSystem(m_PtrNative, name);
    }

    void setAntennaHeight(double theHeight) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setAntennaHeight", String.format(Locale.US,"%.3f m", theHeight));
        if(0 != m_PtrNative) {
            jniSetAntennaHeight(m_PtrNative, theHeight);
        }
    }

    void setLocalOffset(Coord3D locationCoord) {
        String nativeTrace = locationCoord == null ? "null" : locationCoord.toString();
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setLocalOffset", nativeTrace);

        // A null coordinate resets the offset to (0,0,0) instead of being ignored.
        if(0 != m_PtrNative) {
            double locOffsetX = locationCoord != null ? locationCoord.getX() : 0.0;
            double locOffsetY = locationCoord != null ? locationCoord.getY() : 0.0;
            double locOffsetZ = locationCoord != null ? locationCoord.getZ() : 0.0;
            jniSetLocalOffset(m_PtrNative, locOffsetX, locOffsetY, locOffsetZ);
        }
    }

    void setNtripAutoConnect(String ipAddr,  short ipPort, String mountPoint, String userName, String password, boolean sendPositionToServer) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setNtripAutoConnect", ipAddr);
        if(Licence.isUnlicenced()) {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setNtripAutoConnect", "Unlicensed!");
            return;
        }

        if(0 != m_PtrNative) {
            jniSetNtripAutoConnect(m_PtrNative, ipAddr, ipPort, mountPoint, userName, password, sendPositionToServer);
        }
    }

    void setNtripReconnectOnDist(short distToLastPos) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setNtripReconnectOnDist", String.format(Locale.US, "dist=%d", distToLastPos));
        if(0 != m_PtrNative) {
            jniSetNtripReconnectOnDist(m_PtrNative, distToLastPos);
        }
    }

    void setNtripReconnectOnTime(short interval) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setNtripReconnectOnTime", String.format(Locale.US, "time=%d", interval));
        if(0 != m_PtrNative) {
            jniSetNtripReconnectOnTime(m_PtrNative, interval);
        }
    }

    void setNtripStopIfStatic(short interval) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "setNtripStopIfStatic", String.format(Locale.US, "time=%d", interval));
        if(0 != m_PtrNative) {
            jniSetNtripStopIfStatic(m_PtrNative, interval);
        }
    }

    boolean startBluetoothGpsReader(BluetoothDevice theBluetoothDevice) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startBluetoothGpsReader", "");

        // First stop an existing reading
        stopCurrentReader();

        if(0 != m_PtrNative) {
            // true registers native code as a receiver of external data, which is then fed through
            // routeNmeaToServer.
            boolean isStarted = jniStartExternalListener(m_PtrNative, true);
            if(isStarted) {
                // Start the Bluetooth reader
                if(m_BluetoothGps == null) {
                    m_BluetoothGps = new BluetoothGPS(this);
                }
                // Connect to the device
                isStarted = m_BluetoothGps.connect(theBluetoothDevice);

                if(isStarted) {
                    if(m_BoundSvc != null) {
                        return m_BoundSvc.modifyListener(
                                NMEADataClient.GRP_RTCM,
                                NMEADataClient.SUB_RTCM_RAW,
                                false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    boolean startFileReader(String theFilename) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startFileReader", theFilename);
        // First stop an existing reading
        stopCurrentReader();

        return 0 != m_PtrNative && jniStartFileReader(m_PtrNative, theFilename);
    }

    /**
     * Start a reader which receives NMEA from the Android internal GPS system.
     * @param locationMgr Android locations manager.
     * @return true if the internal GPS listener was started.
     */
    boolean startInternalGpsReader(LocationManager locationMgr) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startInternalGpsReader", "");

        // First stop an existing reading
        stopCurrentReader();

        if(0 != m_PtrNative) {
            // The result is ignored; the internal GPS starts even if native listener setup failed.
            jniStartExternalListener(m_PtrNative, false);

            // Start the internal GPS
            if(m_InternalGps == null) {
                m_InternalGps = new InternalGPS(this);
            }
            return m_InternalGps.startListener(locationMgr);
        }
        return false;
    }

    boolean startSerialReader(int portNr, String portName, long baudRate) {
        TraceLogger.logDebugMsg(
                LOG_FILE_JAVA,
                "startSerialReader",
                String.format(Locale.US, "tty%s%d [baud=%d]", portName, portNr, baudRate));
        // First stop an existing reading
        stopCurrentReader();

        return 0 != m_PtrNative && jniStartSerialReader(m_PtrNative, portNr, portName, baudRate);
    }

    /**
     * Start the TCP server to listen for NMEA clients with a special IP-address and port.
     * @param ipAddr Passed IP-address.
     * @param ipPort Passed port.
     * @return true if the server was started - otherwise false.
     */
    boolean startServer(String ipAddr, short ipPort) {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startServer", ipAddr);

        // Has the class already been initialised?
        if(0 == m_PtrNative) {
            createJNI();
        }

        return jniStartServer(m_PtrNative, ipAddr, ipPort);
    }

    /**
     * Start a reader which receives NMEA from an externally connected GPS device, e.g
     * a u-blox module.
     * @param usbDevice     Instance of Android USB device.
     * @param baudRate      Baud rate for the data connection.
     * @param context       Application context for some Android mechanics
     * @return 0 if the reader was started, 1 if waiting for the USB permission, -1 on error.
     */
    int startUSBReader(
            UsbDevice usbDevice,
            long baudRate,
            Context context)
    {
        // First stop an existing reading
        stopCurrentReader();

        //Sanity
        String errorMessage;
        if(usbDevice == null) {
            errorMessage = "UsbDevice is null!";
        }
        else {
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            if(usbManager != null) {
                String deviceName = usbDevice.getDeviceName();
                if (usbManager.hasPermission(usbDevice)) {
                    // The USB device is already granted => start the reader
                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", "Has permission: " + deviceName);
                    return startUSBReader(usbManager, usbDevice, baudRate) ? 0 : -1;
                }
                else {
                    // Register broadcast, wait for the user's answer to the permission request
                    // Yes, this creates a Broadcast Receiver per USB connect (!)
                    m_BcReceiver = new BroadcastReceiver() {
                        // Runs once per permission answer for this request; it ignores other
                        // actions and always unregisters itself afterwards, whether or not
                        // permission was granted.
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (COREAPK_USB_PERMISSION.equals(intent.getAction())) {
                                UsbManager localUsbMgr = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                                UsbDevice localUsbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", "USB permission granted!");
                                    // The baud rate comes back through the broadcast extra set
                                    // when the request was made; 9600 is used only if that extra
                                    // is missing.
                                    long baudRate = intent.getLongExtra(COREAPK_USB_BAUDRATE, 9600);
                                    // Starts the reader with the device taken from the intent
                                    // rather than the one captured by the outer call, and its
                                    // result is not reported to the caller, which already got 1.
                                    startUSBReader(localUsbMgr, localUsbDev, baudRate);
                                }
                                else {
                                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", "USB permission *not* granted!");
                                }

                                // Unregister the receiver to avoid receiver leak
                                try {
                                    // Unregistering can throw if the receiver is no longer
                                    // registered; the exception is logged and swallowed so that
                                    // the field is still cleared below.
                                    context.unregisterReceiver(this);
                                } catch (Exception ex) {
                                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", ex.toString());
                                }
                                m_BcReceiver = null;
                            }
                        }
                    };

                    TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", "Get permission: " + deviceName);
                    // The receiver must be registered before the permission request is sent, or a
                    // fast answer could arrive with no one listening.
                    context.registerReceiver(m_BcReceiver, new IntentFilter(COREAPK_USB_PERMISSION));
                    Intent usbIntent = new Intent(COREAPK_USB_PERMISSION);
                    usbIntent.putExtra(COREAPK_USB_BAUDRATE, baudRate);
                    // Request code 0 with the same action makes every request share one
                    // PendingIntent; FLAG_UPDATE_CURRENT puts this request's baud rate into it.
                    PendingIntent usbPendingIntent = PendingIntent.getBroadcast(context, 0, usbIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Request permission for this USB device
                    usbManager.requestPermission(usbDevice, usbPendingIntent);

                    //Wait for a Broadcast of the user answer to request permission of the device
                    return 1;
                }
            }
            else
            {
                errorMessage = "USB-Manager not available";
            }
        }
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startUSBReader(UsbDev)", errorMessage);
        return -1;
    }

    /**
     * Stop the current reader: internal, external from an android device or file.
     */
    void stopCurrentReader() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopCurrentReader", "");

        if(m_InternalGps != null) {
            m_InternalGps.stopListener();
        }

        if(m_BluetoothGps != null) {
            m_BluetoothGps.disconnect();
        }

        // Closing the USB connection already stops the native reader
        if(!closeUsbConnection()) {
            if(0 != m_PtrNative) {
                jniStopCurrentReader(m_PtrNative);
            }
        }

        // Reset some status members
        m_IsDeviceOffline = true;
        m_IsNtripConnected = false;
        m_IsProcessingRtcm = false;

        // Public communication status is done directly through the interface
        if(m_BoundSvc != null) {
            Message msg = Message.obtain(null,
                    NMEABoundService.MSG_INPUT_CLOSED,
                    0, 0);
            m_BoundSvc.notifyClients(msg);

            m_BoundSvc.modifyListener(
                    NMEADataClient.GRP_RTCM,
                    NMEADataClient.SUB_RTCM_RAW,
                    true
            );
            m_BoundSvc.notifyGpsSystemStatus(null);
        }
    }

    void stopNtripAutoConnect() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopNtripAutoConnect", "");
        if(0 != m_PtrNative) {
            jniStopNtripAutoConnect(m_PtrNative);
        }
    }

    void stopNtripData() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopNtripData", "");
        if(0 != m_PtrNative) {
            jniStopNtripData(m_PtrNative);
        }
    }

    void stopRTCMRouting() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopRTCMRouting", "");
        if(0 != m_PtrNative) {
            jniStopRTCMRouting(m_PtrNative);
        }
    }

    /**
     * Stop the current reader and finally the server thread.
     */
    void stopServer() {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopServer", "");

        // Is the class been initialised
        if(0 != m_PtrNative) {
            // Stop an existing reader
            stopCurrentReader();

            // Stop the server thread
            jniStopServer(m_PtrNative);
        }
    }


    //==== Native JNI

    private static native void jniSetLibUsbDebugLevel(boolean wantDebug);
    private native long jniCreate();
    private native void jniDestroy(long ptrNative);
    private native void jniParseRTCM31Data(long ptrNative, int mode, boolean useRefSys);

    private native boolean jniRouteRTCMtoBT(long ptrNative);
    private native boolean jniRouteRTCMtoSerial(long ptrNative, int portNr, String portName);
    private native boolean jniRouteRTCMtoUSB(long ptrNative, short sourceType);
    private native void jniStopRTCMRouting(long ptrNative);
    private native int jniSendCommand(long ptrNative, String command, String waitForAck, int millisecToWait);

    private native boolean jniScan10xxDeviceName(long ptrNative, String cfgPath);
    private native boolean jniAddExternalNmeaData(long ptrNative, String nmeaString, byte[] buffer, int len);

    private native void jniSetNtripAutoConnect(
            long ptrNative,
            String ipAddr,
            short ipPort,
            String mountPoint,
            String userName,
            String password,
            boolean sendPositionToServer);
    private native boolean jniLoadNtripData(
            long ptrNative,
            String ipAddr,
            short ipPort,
            String mountPoint,
            String userName,
            String password,
            boolean sendPositionToServer);
    private native void jniStopNtripData(long ptrNative);
    private native void jniSaveNtripData(long ptrNative, String fileName);
    private native void jniStopNtripAutoConnect(long ptrNative);

    private native void jniSetNtripReconnectOnDist(long ptrNative, short meter);
    private native void jniSetNtripReconnectOnTime(long ptrNative, short seconds);
    private native void jniSetNtripStopIfStatic(long ptrNative, short time);

    private native boolean jniLoadRefSystems(long ptrNative, String refSysPath);
    private native boolean jniGetLocalOffset(long ptrNative, double[] locOffset3);
    private native boolean jniSetActiveRefSystem(long ptrNative, String name);

    private native void jniSetAntennaHeight(long ptrNative, double height);
    private native void jniSetLocalOffset(long ptrNative, double locOffsetX, double locOffsetY, double locOffsetZ);

    private native void jniSaveRawData(long ptrNative, String fileName, boolean enableRawSave);

    private native String jniGetActiveRefSystem(long ptrNative);
    private native String jniGetRefSystemsPath(long ptrNative);

    // Server functions
    private native boolean jniStartServer(long ptrNative, String ipAddr, short ipPort);
    private native boolean jniStartFileReader(long ptrNative, String filename);
    private native boolean jniStartSerialReader(long ptrNative, int portNr, String portName, long baudRate);
    private native boolean jniStartUSBReader(
            long ptrNative,
            int vendorId,
            int productId,
            long baudrate,
            int deviceFileDescriptor,
            String deviceFileSystem);
    private native boolean jniStartExternalListener(long ptrNative, boolean isBluetooth);
    private native void jniStopServer(long ptrNative);
    private native void jniStopCurrentReader(long ptrNative);

    //===== Public class enums

    public enum RTCM_MODE {
        RTCM_OFF,
        RTCM_XYZ,
        RTCM_XY,
        RTCM_Z,
        RTCM_SYS
    }

    public enum SEND_CFG_RESPONSE {
        CFG_OK,
        CFG_TIMEOUT,
        CFG_NO_RESPONSE,
        CFG_ERROR
    }

}
