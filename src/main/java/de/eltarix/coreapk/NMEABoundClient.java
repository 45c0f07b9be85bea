/*
 * Receives parsed sentence callbacks from the base data client, each carrying a native address.
 * Each address is wrapped in a reusable non-owning JNI wrapper, cloned into an independent object
 * and passed to the bound service: message clients, mock location, and the content provider.
 * Reader status updates (input opened or closed, NTRIP state, RTCM reference system, 10xx device)
 * become service messages and also set flags on the service's NMEA server. The last GGA clone is
 * kept, so GST accuracy correction and getCurrentLocation work from the most recent fix.
 */
package de.eltarix.coreapk;

import android.os.Message;

import java.util.Locale;

/**
 * DataClient specialized for NMEA data, forwarding
 * data updates to the service, where it is
 * passed through to connected clients.
 */
class NMEABoundClient extends NMEADataClient
{
    private static final String LOG_BOUND_CLIENT = "NMEABoundClient.java";

    /**
     * Target of all forwarding; every callback skips its service work while this is null.
     */
    private NMEABoundService m_BoundSvc;
    /**
     * Mirrors the NTRIP state last passed to onUpdateNtripStatus; onGSTChanged reads it to decide
     * whether the 10xx accuracy correction applies.
     */
    private boolean m_NtripConnected = false;

    /**
     * Wrapper reused across GGA callbacks. It is attached with destroy=false, so it never frees
     * the native sentence; it only points at data handed in by the current callback.
     */
    private GGAString m_GGAUpdate = null;
    /** Clone of the last GGA: valid after its callback, unlike m_GGAUpdate, and read on other threads. */
    private volatile GGAString m_LastGGA = null;
    /**
     * Each wrapper below follows the same reuse pattern. GSV and GVC have separate wrappers so
     * per-sentence and per-cycle GSV callbacks never share one attachment.
     */
    private GSTString m_GSTUpdate = null;
    private GSAString m_GSAUpdate = null;
    private HDTString m_HDTUpdate = null;
    private RMCString m_RMCUpdate = null;
    private PTLString m_PTLUpdate = null;
    private GSVString m_GSVUpdate = null;
    private GSVString m_GVCUpdate = null;


    NMEABoundClient(NMEABoundService bSvc)
    {
        TraceLogger.logDebugMsg(LOG_BOUND_CLIENT, "ctor", this.toString());
        m_BoundSvc = bSvc;
    }


    /**
     * Updates the NMEA server flags before notifying the service, so anything reacting to the
     * notification already sees the new state. NTRIP-opened passes dataProcess=false; a later RTCM
     * reference-system report with a nonzero deviceId sets it true and keeps the current
     * connection state.
     */
    private void onUpdateNtripStatus(boolean connected, boolean dataProcess)
    {
        m_NtripConnected = connected;
        if (null != m_BoundSvc)
        {
            if (null != m_BoundSvc.m_NMEAServer)
            {
                m_BoundSvc.m_NMEAServer.m_IsNtripConnected  = connected;
                m_BoundSvc.m_NMEAServer.m_IsProcessingRtcm = dataProcess;
            }
            m_BoundSvc.notifyNtripStatus(connected, dataProcess);
        }
    }


    /**
     * Needs both the service and its NMEA server. When either is null, the offline flag stays
     * unchanged and the content provider input is not switched. Input is disabled while offline
     * and re-enabled when back online.
     */
    private void onUpdateOfflineMode(boolean offline)
    {
        if ((null != m_BoundSvc)
                &&
            (null != m_BoundSvc.m_NMEAServer))
        {
            m_BoundSvc.m_NMEAServer.m_IsDeviceOffline = offline;
            m_BoundSvc.contentProvSetInput(null, !offline);
        }
    }


    /**
     * Returns null before the first GGA arrives and whenever the last GGA reports NO_FIX.
     * Otherwise it returns the position of the newest cloned GGA.
     */
    Coord3D getCurrentLocation()
    {
        if (null != m_LastGGA)
        {
            if (m_LastGGA.getGPSQuality() != GGAString.GPSQUALITY.NO_FIX)
            {
                return m_LastGGA.getPosition();
            }
        }
        return null;    // no fix;
    }


    ////////////////////////////////////////////////////////////////////////////
    //Event processing
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDataMissing(int sourceType)
    {
        if ((null != m_BoundSvc) && m_BoundSvc.hasMsgClients())
        {
            // arg1 carries the source type; arg2 is unused.
            Message msg = Message.obtain(null, NMEABoundService.MSG_DATA_MISSING, sourceType,0);
            m_BoundSvc.notifyClients(msg);
            TraceLogger.logDebugMsg(LOG_BOUND_CLIENT, "onDataMissing",
                    String.format(Locale.US, "since=%d", sourceType));
        }
    }


    @Override
    protected void onGGAChanged(long addr)
    {
        // Wrappers are created lazily on the first callback of their type and then reused.
        if (null == m_GGAUpdate)
        {
            m_GGAUpdate = new GGAString();
        }
        // attachJNI does nothing when both the address and the destroy flag are unchanged. This
        // keeps repeated callbacks with the same address cheap.
        m_GGAUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            // The clone becomes m_LastGGA before any forwarding, and this happens even when no
            // message clients exist. GST correction and getCurrentLocation therefore always see
            // the newest GGA.
            GGAString gga = m_LastGGA = m_GGAUpdate.clonePJO();
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_GGA_CHANGED, gga);
                m_BoundSvc.notifyClients(msg);
            }
            // GGA and GST feed the same mock position. Each caller passes only its own part and
            // null for the other.
            m_BoundSvc.setMockingPosition(gga, null);
            m_BoundSvc.notifyGpsSystemStatus(gga);
            m_BoundSvc.contentProvSetGGA(gga);
        }
    }


    @Override
    protected void onGSAChanged(long addr)
    {
        if (null == m_GSAUpdate)
        {
            m_GSAUpdate = new GSAString();
        }
        m_GSAUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            GSAString gsa = m_GSAUpdate.clonePJO();
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_GSA_CHANGED, gsa);
                m_BoundSvc.notifyClients(msg);
            }
            m_BoundSvc.setMockingGSA(gsa);
            m_BoundSvc.contentProvSetGSA(gsa);
        }
    }


    @Override
    protected void onGSTChanged(long addr)
    {
        if (null == m_GSTUpdate)
        {
            m_GSTUpdate = new GSTString();
        }
        m_GSTUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            GSTString gst = m_GSTUpdate.clonePJO();
            // The correction applies only when three things hold: NTRIP is connected, a 10xx
            // device is selected, and a GGA has been received. It uses the last GGA's fix quality
            // and the device name stored by the 10XX_CONNECTED status.
            if ( m_NtripConnected && m_BoundSvc.is10xxDeviceSelected()
                 &&
                 (null != m_LastGGA) )
            {
                gst.fix10xxAccuracy(m_LastGGA.getGPSQuality(), m_BoundSvc.get10xxDeviceName());
            }
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_GST_CHANGED, gst);
                m_BoundSvc.notifyClients(msg);
            }
            m_BoundSvc.setMockingPosition(null, gst);
            m_BoundSvc.contentProvSetGST(gst);
        }
    }


    @Override
    protected void onGSVChanged(long addr)
    {
        if (null == m_GSVUpdate)
        {
            m_GSVUpdate = new GSVString();
        }
        m_GSVUpdate.attachJNI(addr, false);
        // The GSV clone is only made when message clients exist. Unlike most other sentences, GSV
        // goes nowhere else.
        if ((null != m_BoundSvc) && m_BoundSvc.hasMsgClients())
        {
            Message msg = Message.obtain(null,
                    NMEABoundService.MSG_NMEA_GSV_CHANGED, m_GSVUpdate.clonePJO());
            m_BoundSvc.notifyClients(msg);
        }
    }


    @Override
    protected void onGSVCycleChanged(long addr)
    {
        if (null == m_GVCUpdate)
        {
            m_GVCUpdate = new GSVString();
        }
        m_GVCUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            // Cycle-level GSV goes to the mock provider even without message clients.
            GSVString gvc = m_GVCUpdate.clonePJO();
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_GVC_CHANGED, gvc);
                m_BoundSvc.notifyClients(msg);
            }
            m_BoundSvc.setMockingGSV(gvc);
        }
    }


    @Override
    protected void onHDTChanged(long addr)
    {
        if (null == m_HDTUpdate)
        {
            m_HDTUpdate = new HDTString();
        }
        m_HDTUpdate.attachJNI(addr, false);
        // HDT only reaches message clients; no mock or content-provider update happens.
        if ((null != m_BoundSvc) && m_BoundSvc.hasMsgClients())
        {
            Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_HDT_CHANGED,
                      m_HDTUpdate.clonePJO());
            m_BoundSvc.notifyClients(msg);
        }
    }


    @Override
    protected void onPTLChanged(long addr)
    {
        if (null == m_PTLUpdate)
        {
            m_PTLUpdate = new PTLString();
        }
        m_PTLUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            PTLString ptl = m_PTLUpdate.clonePJO();
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_PTL_CHANGED, ptl);
                m_BoundSvc.notifyClients(msg);
            }
            m_BoundSvc.setMockingPTL(ptl);
            m_BoundSvc.contentProvSetPTL(ptl);
        }
    }


    @Override
    protected void onRMCChanged(long addr)
    {
        if (null == m_RMCUpdate)
        {
            m_RMCUpdate = new RMCString();
        }
        m_RMCUpdate.attachJNI(addr, false);
        if (null != m_BoundSvc)
        {
            RMCString rmc = m_RMCUpdate.clonePJO();
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_NMEA_RMC_CHANGED, rmc);
                m_BoundSvc.notifyClients(msg);
            }
            m_BoundSvc.setMockingRMC(rmc);
            m_BoundSvc.contentProvSetRMC(rmc);
        }
    }


    @Override
    protected void onRTCMDataMsgs(String rtcmMsgs)
    {
        if ((null != m_BoundSvc) && m_BoundSvc.hasMsgClients())
        {
            Message msg = Message.obtain(null, NMEABoundService.MSG_RTCM_MSG_LIST, rtcmMsgs);
            m_BoundSvc.notifyClients(msg);
        }
    }


    @Override
    protected void onRTCMDataRead(byte[] rtcm)
    {
        if (null != m_BoundSvc)
        {
            // RTCM corrections are forwarded to Bluetooth regardless of message clients.
            m_BoundSvc.sendRTCMtoBT(rtcm);
        }
    }


    @Override
    protected void onRawDataRead(byte[] rawData)
    {
        if (null != m_BoundSvc)
        {
            if (m_BoundSvc.hasMsgClients())
            {
                Message msg = Message.obtain(null, NMEABoundService.MSG_RAW_DATA_READ, rawData);
                m_BoundSvc.notifyClients(msg);
            }
        }
    }


    /**
     * Handling status updates from reader thread and device add/remove
     * events.
     * Status updates are forwarded to the bound service and if necessary
     * updates also local members.
     * @param statusType - type of the status update
     * @param deviceId - first status parameter
     * @param severity - second status parameter
     */
    @Override
    protected void onStatusUpdate(int statusType, int deviceId, int severity)
    {
        // Each branch may build a message and run side effects; the message is sent only at the
        // end. A status type matching no branch leaves msg null, so nothing is sent.
        if (null != m_BoundSvc)
        {
            Message msg = null;

            // Broken and closed input are both treated as offline. The USB device is closed first,
            // then offline mode is set.
            if ((SUB_STATUS_INPUT_BROKEN == statusType) ||
                (SUB_STATUS_INPUT_CLOSED == statusType) )
            {
                // device went offline
                m_BoundSvc.closeUsbDeviceSilent();
                msg = Message.obtain(null,
                        NMEABoundService.MSG_INPUT_CLOSED, deviceId, severity);
                onUpdateOfflineMode(true);
            }
            else if (SUB_STATUS_INPUT_OPENED == statusType)
            {
                // device back online
                msg = Message.obtain(null,
                        NMEABoundService.MSG_INPUT_OPENED, deviceId, severity);
                onUpdateOfflineMode(false);
            }

            else if (SUB_STATUS_NTRIP_OPENED == statusType)
            {
                msg = Message.obtain(null,
                        NMEABoundService.MSG_NTRIP_OPENED, deviceId, severity);
                onUpdateNtripStatus(true, false);
            }
            else if (SUB_STATUS_NTRIP_CLOSED == statusType)
            {
                msg = Message.obtain(null,
                        NMEABoundService.MSG_NTRIP_CLOSED, deviceId, severity);
                onUpdateNtripStatus(false, false);
            }
            else if (SUB_STATUS_NTRIP_FAILED == statusType)
            {
                msg = Message.obtain(null,
                        NMEABoundService.MSG_NTRIP_FAILED, deviceId, severity);
                onUpdateNtripStatus(false, false);
            }
            else if (SUB_STATUS_RTCM_REFSYS == statusType)
            {
                // A deviceId of 0 sends the message without the third parameter. A nonzero
                // deviceId attaches getStatusUpdateParam3() and marks RTCM as being processed.
                if (0 == deviceId)
                {
                    msg = Message.obtain(null,
                            NMEABoundService.MSG_NTRIP_REFSYS, deviceId, severity, null);
                }
                else
                {
                    msg = Message.obtain(null,
                            NMEABoundService.MSG_NTRIP_REFSYS, deviceId, severity, getStatusUpdateParam3());
                    onUpdateNtripStatus(m_NtripConnected, true);
                }
            }
            else if (SUB_STATUS_RTCM_REFSYS_PARAMS == statusType)
            {
                if (0 == deviceId)
                {
                    // Both arg fields are zero here; only the presence of the third parameter
                    // differs by deviceId.
                    msg = Message.obtain(null, NMEABoundService.MSG_NTRIP_REFSYS_PARAMS, 0, 0, null);
                }
                else
                {
                    msg = Message.obtain(null, NMEABoundService.MSG_NTRIP_REFSYS_PARAMS, 0, 0, getStatusUpdateParam3());
                }
            }

            else if (SUB_STATUS_RTCM_USED_FIX == statusType)
            {
                // Only deviceId 1 produces a message; any other value leaves msg null.
                if (1 == deviceId)
                {
                    msg = Message.obtain(null, NMEABoundService.MSG_NTRIP_RTCM_USED_FIX, 0, 0, getStatusUpdateParam3());
                }
            }
            else if (SUB_STATUS_10XX_CONNECTED == statusType)
            {
                // device product name reported by the reader
                String product = getStatusUpdateParam3();
                // The name is stored on the service before notifying, so later GST callbacks can
                // pass it to fix10xxAccuracy.
                m_BoundSvc.set10xxDeviceName(product);
                msg = Message.obtain(null, NMEABoundService.MSG_10XX_CONNECTED, 0, 0, product);
            }
            // The state changes above happen even when no clients are bound; only delivery of the
            // message depends on clients.
            if ((null != msg) && m_BoundSvc.hasMsgClients())
            {
                m_BoundSvc.notifyClients(msg);
            }
        }
    }
}
