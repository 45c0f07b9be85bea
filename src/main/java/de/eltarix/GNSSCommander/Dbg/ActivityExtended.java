package de.eltarix.GNSSCommander.Dbg;

import android.Manifest;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.GNSSCommander.Main.SettingsStore;
import de.eltarix.app.activity.BaseActivity;
import de.eltarix.app.activity.PermissionResult;
import de.eltarix.app.activity.ServiceActivity;
import de.eltarix.service.BaseService;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.ui2.RecyclerPagerAdapter;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.HDTString;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.NMEADataClient;
import de.eltarix.coreapk.RMCString;
import de.eltarix.gnsscommander.R;

import java.io.File;

/**
 * Debug screen: the receiver status and the raw data of the GNSS source, in two tabs.
 */
public class ActivityExtended extends ServiceActivity {
    /**
     * Both fragments live as long as the activity, so messages can reach them before their views
     * exist.
     */
    private StatusFragment statusTab = new StatusFragment();
    private RawDataFragment rawDataTab = new RawDataFragment();

    public ActivityExtended() {
        super(BaseActivity.BackAction.CloseActivity);
    }

    /**
     * Gets the bound NMEA service
     *
     * @return NMEABoundService instance, null if not bound
     */
    private NMEABoundService getNmeaService() {
        NmeaServiceConnector serviceConnection = (NmeaServiceConnector) getServiceRef();
        return serviceConnection.getBoundService();
    }

    /**
     * Gets the GPS state of the application
     *
     * @return the used {@link GpsState}
     */
    GpsState getGpsState() {
        return ((MainApplication) getApplication()).gpsState;
    }

    /**
     * Gets settings reference
     *
     * @return settings
     */
    SettingsStore getAppSettings() {
        return getGpsState().getSettings();
    }

    /**
     * Start logging the raw data into a file (as the main screen does)
     */
    void saveRawDataToFile() {
        boolean autoFileName = getAppSettings().gpsoutAddTs;
        PermissionResult result = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        // Granted starts at once. NotGranted asks again with request 4, whose answer comes back in
        // onPermissionResult with autoFileName as data. Any other result is only logged.
        if (PermissionResult.Granted == result)
            saveRawData(autoFileName);
        else if (PermissionResult.NotGranted == result)
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, false, autoFileName);
        else
            MainLogger.logError("Permission WRITE_EXTERNAL [nmea-log] denied: " + result.toString());
    }

    /**
     * Stop logging the raw data
     */
    void stopSavingRawData() {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService != null)
            gnssService.saveRawData(null, false);
    }

    /**
     * Save logged raw NMEA-data
     *
     * @param autoFileName true to generate filename automatic
     */
    private void saveRawData(boolean autoFileName) {
        File appHome = MainApplication.getAppDataDir();
        // The data directory must exist before the service writes into it; if it can't be made, no
        // log is started and nothing is reported.
        if (appHome.exists() || appHome.mkdirs()) {
            NMEABoundService gnssService = getNmeaService();
            if (gnssService != null)
                gnssService.saveRawData(GpsState.getRawDataFile().getAbsolutePath(), autoFileName);
        }
    }

    /**
     * The raw tab's list exists only once its row has been laid out; data before that is dropped.
     */
    private boolean isRawTabReady() {
        // getView is null before the fragment's view is created, and the instanceof check is then
        // false.
        return (rawDataTab.getView() instanceof ViewGroup) && ((ViewGroup) rawDataTab.getView()).getChildCount() > 0;
    }

    /**
     * GNSS reader state changed (or is shown for the first time)
     *
     * @param offline current state
     */
    private void onOfflineChanged(boolean offline) {
        NMEABoundService gnssService = getNmeaService();
        // NTRIP is shown as connected only while the device is online.
        boolean ntripConnected = !offline && gnssService != null && gnssService.isNtripConnected();
        statusTab.updateStatusFlags(this, offline, ntripConnected);
        rawDataTab.updateRawStatus(this, offline);
    }

    @Override
    protected void onPermissionResult(int requestCode, PermissionResult result, Object data) {
        // Request 4 is the raw log; the file-name flag travels as data.
        if (PermissionResult.Granted == result && 4 == requestCode)
            saveRawData(data instanceof Boolean ? (boolean) data : true);
    }

    /**
     * Sets up the two tabs once the pager has been found
     *
     * @param savedInstanceState previous state
     */
    @Override
    protected void setInitialTabPages(Bundle savedInstanceState) {
        RecyclerPagerAdapter pager = new RecyclerPagerAdapter(getSupportFragmentManager(), R.string.activity_title_extended);
        // The order of addFragment is the tab order: status first, raw data second.
        pager.addFragment(statusTab, getString(R.string.ext_tab_status), 0);
        pager.addFragment(rawDataTab, getString(R.string.ext_tab_rawdata), 0);
        setupTabs(pager, R.string.activity_title_extended, 0);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.activity_title_extended;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_extended;
    }

    @Override
    protected int getTabLayoutId() {
        return R.id.base_awt_tabs;
    }

    @Override
    protected int getTabPagerId() {
        return R.id.base_awt_pager;
    }

    /**
     * Process a message from the service connected to this activity
     *
     * @param msg         message to handle
     * @param fromService service reference
     */
    @Override
    public void dispatchMessage(Message msg, BaseService fromService) {
        // obj casts rely on the service sending each message with its matching type; other message
        // codes are ignored.
        switch (msg.what) {
            case NMEABoundService.MSG_NMEA_GGA_CHANGED:
                statusTab.setGga((GGAString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_HDT_CHANGED:
                statusTab.setHdt((HDTString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_RMC_CHANGED:
                statusTab.setRmc((RMCString) msg.obj);
                break;
            case NMEABoundService.MSG_RAW_DATA_READ:
                if (isRawTabReady())
                    rawDataTab.appendRawData((byte[]) msg.obj);
                break;
            case NMEABoundService.MSG_RTCM_MSG_LIST:
                statusTab.setRtcmInfo((String) msg.obj);
                break;
            case NMEABoundService.MSG_NTRIP_REFSYS:
                // The reference-system texts are kept in the GpsState, as the main screen does.
                getGpsState().setRefSysInfo((String) msg.obj);
                // The three NTRIP messages refresh different scopes of the status tab: everything,
                // the status, or only the position state.
                statusTab.refreshAll(this);
                break;
            case NMEABoundService.MSG_NTRIP_REFSYS_PARAMS:
                getGpsState().setRtcmParams((String) msg.obj);
                statusTab.refreshStatus(this);
                break;
            case NMEABoundService.MSG_NTRIP_RTCM_USED_FIX:
                getGpsState().setPositionInfo((String) msg.obj);
                statusTab.updateStatus(this);
                break;
            case NMEABoundService.MSG_INPUT_OPENED:
                onOfflineChanged(false);
                break;
            case NMEABoundService.MSG_INPUT_CLOSED:
                onOfflineChanged(true);
                break;
        }
    }

    /**
     * Connection to service confirmed: ask for the raw data and show the current state
     *
     * @param serviceRef Service that has be connected
     */
    @Override
    public void attachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
        NMEABoundService gnssService = (NMEABoundService) serviceRef;
        // Attach passes false and detach passes true for the same group, so the raw stream is
        // asked for only while this screen is bound.
        gnssService.modifyListener(NMEADataClient.GRP_RAW, NMEADataClient.SUB_GRP_ALL, false);
        // The open and closed messages may have been sent before binding, so the current state is
        // shown here.
        onOfflineChanged(gnssService.isDeviceOffline());
        statusTab.updateStatus(this);
    }

    /**
     * Disconnection from service: the raw data is no longer needed
     *
     * @param serviceRef Service that has be connected
     */
    @Override
    public void detachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
        ((NMEABoundService) serviceRef).modifyListener(NMEADataClient.GRP_RAW, NMEADataClient.SUB_GRP_ALL, true);
    }

    @Override
    public BaseServiceConnection getConnection() {
        return new NmeaServiceConnector();
    }
}
