package de.eltarix.coreapk;

/**
 * Wraps a native data client whose handle is m_PtrNative; 0 means no native object exists yet. The
 * protected on... methods do nothing by default, and subclasses override those they need.
 */
public class NMEADataClient extends JniBase {

    private static final String LOG_DATA_CLI = "NMEADataClient.java";

    public static final int GRP_STATUS = 0;  // Group Status
    public static final int GRP_RAW = 1;  // Group Raw
    public static final int GRP_NMEA = 2;  // Group NMEA
    public static final int GRP_RTCM = 3;  // Group RTCM

    /* --- Subgroups of groups ---  */
    // Subgroups for GRP_STATUS 0
    public static final int SUB_STATUS_INPUT_OPENED = 0x01;  // Input DataSource Port opened [param1, param2=0]
    public static final int SUB_STATUS_INPUT_CLOSED = 0x02;  // Input DataSource Port closed [param1, param2=0]
    public static final int SUB_STATUS_INPUT_BROKEN = 0x03;  // Input DataSource Port broken (cant open) [param1, param2=0]
    public static final int SUB_STATUS_10XX_CONNECTED = 0x09;  // Base Station Connection established (shown until signal broken) [param1, param2=0]

    public static final int SUB_STATUS_NTRIP_OPENED = 0x04;  // NTRIP connection Connected [param1, param2]
    public static final int SUB_STATUS_NTRIP_CLOSED = 0x05;  // NTRIP connection closed [param1, param2]
    public static final int SUB_STATUS_NTRIP_FAILED = 0x06;  // NTRIP connection with Error [param1, param2]

    public static final int SUB_STATUS_RTCM_REFSYS = 0x07;  // RTCM Reference Position changed [param1, param2]
    public static final int SUB_STATUS_RTCM_REFSYS_PARAMS = 0x0A;  // RTCM Reference Position Parameters [param1, param2]
    public static final int SUB_STATUS_RTCM_USED_FIX = 0x0B;  // Fix to calculate the Base Station correction [param1, param2]

    public static final int SUB_STATUS_RAW_DATA_MISSING = 0x08;  // No RAW data receiption for configured time span [param1=SourceType, param2=0]

    // Subgroups for GRP_RAW 1
    public static final int SUB_RAW_PORT      = 0x01;  // Newly read raw data from Port
    public static final int SUB_RAW_FILE      = 0x02;  // Newly read raw data from File
    public static final int SUB_RAW_USB       = 0x04;  // Newly read raw data from USB Port
    public static final int SUB_RAW_BLUETOOTH = 0x08;  // Newly read raw data from Bluetooth Port
    public static final int SUB_RAW_TCPIP     = 0x10;  // Newly read raw data from TCP/IP
    public static final int SUB_RAW_EXTERNAL  = 0x20;  // Newly read raw data from external source

    // Subgroups for GRP_NMEA 2

    public static final int SUB_GRP_NONE  = 0x00;  // No subgroup
    /**
     * All 32 bits are set, so the int value is -1. It is logged as FFFFFFFF by modifyListener.
     */
    public static final int SUB_GRP_ALL   = 0xFFFFFFFF;  // All subgroups
    /**
     * NMEA subgroups are single bits and can be OR-ed into one mask, e.g. GGA|RMC = 0x102.
     */
    public static final int SUB_NMEA_NMEA = 0x01;  // Subgroup for all NMEA
    public static final int SUB_NMEA_GGA  = 0x02; // Global Positioning System Fix Data
    public static final int SUB_NMEA_GLL  = 0x04; // Geographic Position - Latitude/Longitude
    public static final int SUB_NMEA_GSA  = 0x08; // GNSS DOP and Active Satellites
    public static final int SUB_NMEA_GSV  = 0x10; // GNSS Satellites in View
    public static final int SUB_NMEA_GSV_CYCLE = 0x20; // Enables submessage GSV, GSV-1, GSV-x...
    public static final int SUB_NMEA_GST  = 0x40; // GNSS Pseudorange Error Statistics
    public static final int SUB_NMEA_ZDA  = 0x80; // Time & Date - UTC, day, month, year, local time zone
    public static final int SUB_NMEA_RMC  = 0x100; // Recommended Minimum Data
    public static final int SUB_NMEA_HDT  = 0x200; // Heading
    public static final int SUB_NMEA_PTL  = 0x400; // Proprietary PTL sentence

    // Subgroups for GRP_RTCM 3
    public static final int SUB_RTCM_RAW = 0x01;  // Listen to complete RTCM RAW
    public static final int SUB_RTCM_MSG_LIST = 0x02;  // Listen to received RTCM-Messagenumbers

    /**
     * Returns the native handle stored in m_PtrNative; 0 means no object was created.
     */
    private native long jniCreate();
    private native void jniDestroy(long pPtrNative);

    private native boolean jniStartClient(long pPtrNative, String szHostname, short pPort);
    private native boolean jniModifyListener(long pPtrNative, int pGroup, int pSubGroup, boolean pRemove);
    private native void jniStopClient(long pPtrNative);

    private native String jniGetStatusUpdateParam3(long pPtrNative);

    protected  void onDataMissing(int pSourceType) {};
    protected void onGGAChanged(long pPtrGGA) {};
    protected void onGSAChanged(long pPtrGSA) {};
    protected void onGSTChanged(long pPtrGST) {};
    protected void onGSVChanged(long pPtrGSV) {};
    protected void onGSVCycleChanged(long pPtrGSVCycle) {};
    protected void onHDTChanged(long pPtrHDT) {};
    protected void onPTLChanged(long pPtrPTL) {};
    protected void onRawDataRead(byte[] data) {};
    protected void onStatusUpdate(int pNotifyCode, int pParam1, int pParam2) {};
    protected void onRMCChanged(long pPtrRMC) {};
    protected void onRTCMDataRead(byte[] data) {};
    protected void onRTCMDataMsgs(String pJsonUpdate) {};

    /**
     * Asks the native object for the extra string that belongs to a status update. It passes
     * m_PtrNative without checking it for 0.
     */
    protected String getStatusUpdateParam3()
    {
        return (jniGetStatusUpdateParam3(m_PtrNative));
    }

    public boolean startClient(String pHostname, short pPort) {

        TraceLogger.logDebugMsg(LOG_DATA_CLI, "startClient", pHostname);

        // Creates the native object on first start only, so calling start again reuses the same
        // handle.
        if (0L == m_PtrNative) {
            createJNI();
        }

        return (jniStartClient(m_PtrNative, pHostname, pPort));
    }

    public void stopClient()  {

        TraceLogger.logDebugMsg(LOG_DATA_CLI, "stopClient", "");

        // Does nothing if no native object was ever created.
        if (0L != m_PtrNative) {
            jniStopClient(m_PtrNative);
        }
    }

    public boolean modifyListener(int pGroup, int pSubgroup, boolean pRemove) {
        TraceLogger.logDebugMsg(LOG_DATA_CLI, "modifyListener", String.format("0x%X:0x%X (%b)", pGroup, pSubgroup, pRemove));
        // Returns false without calling into native code while no native object exists. Listeners
        // can therefore be changed only after startClient has created one.
        return ((0L != m_PtrNative) && jniModifyListener(m_PtrNative, pGroup, pSubgroup, pRemove));
    }

    @Override
    protected long implCloneJNI() {
        return 0;
    }

    @Override
    protected long implCreateJNI() {
        return (jniCreate());
    }

    @Override
    protected void implDestroyJNI(long pPtrNative) {
        jniDestroy(pPtrNative);
    }

}
