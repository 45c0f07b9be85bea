package de.eltarix.GNSSCommander.App;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;

import de.eltarix.GNSSCommander.Cfg.ActivityBoardCfg;
import de.eltarix.GNSSCommander.Dbg.ActivityExtended;
import de.eltarix.GNSSCommander.Help.ActivityHelp;
import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.GNSSCommander.Main.SettingsStore;
import de.eltarix.GNSSCommander.Map.ActivityMap;
import de.eltarix.GNSSCommander.Pref.ActivityPreference;
import de.eltarix.app.activity.BaseActivity;
import de.eltarix.app.activity.PermissionResult;
import de.eltarix.app.activity.ServiceActivity;
import de.eltarix.app.dialog.DialogBuilder;
import de.eltarix.service.BaseService;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.ui2.ExpandableAdapter;
import de.eltarix.coreapk.Coord3D;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSTString;
import de.eltarix.coreapk.GSVString;
import de.eltarix.coreapk.HDTString;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.coreapk.PTLString;
import de.eltarix.coreapk.RMCString;
import de.eltarix.gnsscommander.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * <p><strong>ActivityMainApp</strong></p>
 * App activity
 */
public class ActivityMainApp extends ServiceActivity {
    private GnssStatusPager statusPanel = null;
    private UsbReceiver usbReceiver = new UsbReceiver();
    private boolean pendingStart = true;
    private boolean licenseCheckPending = true;
    private int ntripRetryCount = 0;
    private boolean internalGpsActive = false;
    private boolean closingFromIntent = false;

    public ActivityMainApp() {
        super(BaseActivity.BackAction.HideActivity);
        initNavController();
    }

    /**
     * Gets the bound NMEA service
     *
     * @return NMEABoundService instance
     */
    private NMEABoundService getNmeaService() {
        NmeaServiceConnector serviceConnection = (NmeaServiceConnector) getServiceRef();
        return serviceConnection.getBoundService();
    }

    /**
     * Data copy
     */
    private void copyDataFiles() {
        File filesDir = getApplicationContext().getFilesDir();
        // The marker file name carries the app version. When it is missing, all old version_
        // markers are deleted and every asset is copied again, overwriting older copies.
        File versionFile = new File(filesDir + File.separator + "version_2.8.2.3");
        boolean newVersion = !versionFile.exists();
        if (newVersion) {
            try {
                String[] names = filesDir.list();
                if (names != null)
                    for (String s : names)
                        if (s.startsWith("version_"))
                            if (!(new File(filesDir + File.separator + s).delete()))
                                MainLogger.logError("can't delete version file!");

                if (!versionFile.createNewFile())
                    MainLogger.logError("can't touch version file!");

            } catch (IOException e) {
                MainLogger.logException(e);
            }
        }
        File appDataDir = MainApplication.getAppDataDir();
        // Each asset is first restored from the APK; a newer file of the same name in the app data
        // directory then replaces it and is deleted.
        File file = copyAssetIfNeeded(filesDir, "demo.nmea", newVersion);
        if (file != null)
            copyFromAppHome(appDataDir, "demo.nmea", file);
        file = copyAssetIfNeeded(filesDir, "boards.xml", newVersion);
        if (file != null)
            copyFromAppHome(appDataDir, "boards.xml", file);
        file = copyAssetIfNeeded(filesDir, "RefSys.csl", newVersion);
        if (file != null)
            copyFromAppHome(appDataDir, "RefSys.csl", file);
        file = copyAssetIfNeeded(filesDir, "casters.xml", newVersion);
        if (file != null)
            copyFromAppHome(appDataDir, "casters.xml", file);
    }

    /**
     * Apply changed configuration parameters
     */
    private void applyConfiguration() {
        MainLogger.logFuncEntry();
        // Without a bound service, only the settings are applied; all service-side steps run on
        // the next attach.
        if (getNmeaService() == null) {
            MainLogger.logError("NMEA service not bound");
            getGpsState().applySettings(this);
        } else {
            // The old settings are copied before applySettings replaces them; every later step
            // compares old with new to decide what to restart.
            SettingsStore oldSettings = getSettings().copy();
            SettingsStore settings = getGpsState().applySettings(getApplicationContext());
            // The license is checked before sources restart, so the Bluetooth and NTRIP gates see
            // the current license status.
            checkLicenseState(settings);
            onDataFilesSynced(oldSettings, settings);
            applyRuntimeChanges(oldSettings, settings);
            restartIfSourceChanged(oldSettings, settings);
            applyNtripSettings(oldSettings, settings);
            applyReferenceSettings(settings);
            applyMockHeight(settings);
            applyKeepScreenOn(settings);
        }
        statusPanel.updateAll(this, isDeviceOffline(), isNtripConnected());
    }

    /**
     * Request storage permission [for the debug log]
     */
    private void requestStoragePermission() {
        PermissionResult result = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        if (PermissionResult.Granted == result)
            openDebugLog();
        else if (PermissionResult.NotGranted == result)
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, false, null);
        else
            MainLogger.logError("Permission EXT_STORAGE denied: " + result.toString());
    }

    /**
     * Ensure that the app home exists
     *
     * @return true if dir is accessible
     */
    private boolean ensureDataDirectory() {
        // prepare the app home folder
        File appHome = MainApplication.getAppDataDir();
        return appHome.exists() || appHome.mkdirs();
    }

    /**
     * Open the debug log and set the libusb debug level
     */
    private void openDebugLog() {
        if (!MainLogger.isLogActive() && ensureDataDirectory()) {
            NMEABoundService.setLibUsbDebugLevel(SettingsStore.isLibusbLogEnabled(this));
            MainLogger.openLog(false);
        }
    }

    /**
     * Request permission for mocked location provider
     */
    private void requestMockProvider() {
        PermissionResult result = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, true, null);
        if (PermissionResult.Granted == result)
            enableMockedProvider();
        else if (PermissionResult.NotGranted == result)
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, false, null);
        else
            MainLogger.logError("Permission GPS_ACCESS_FINE [mocking] denied: " + result.toString());
    }

    /**
     * Activate the mocked location provider
     */
    private void enableMockedProvider() {
        NMEABoundService nmeaService = getNmeaService();
        if (nmeaService != null) {
            nmeaService.setAsMockedProvider();
        }
    }

    /**
     * Request access to internal GPS (limited info)
     */
    private void requestLocationReader() {
        PermissionResult result = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, true, null);
        if (PermissionResult.Granted == result)
            startInternalGps();
        else if (PermissionResult.NotGranted == result)
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 3, false, null);
        else
            MainLogger.logError("Permission GPS_ACCESS_FINE [reader] denied: " + result.toString());
    }

    /**
     * Start internal GPS
     */
    private void startInternalGps() {
        NMEABoundService nmeaService = getNmeaService();
        if (nmeaService != null) {
            nmeaService.startInternalGpsReader(this);
            internalGpsActive = true;
        }
    }

    /**
     * Resume GNSS reader
     */
    private void resumeReader() {
        MainLogger.logFuncEntry();
        SettingsStore settings = getSettings();
        if (settings.dataSource > 0) {
            startSelectedSource();
        }
        statusPanel.updateAll(null, isDeviceOffline(), isNtripConnected());
    }

    /**
     * Stop GNSS reader
     */
    private void stopReader() {
        MainLogger.logFuncEntry();
        internalGpsActive = false;
        if (!isDeviceOffline()) {
            NMEABoundService gnssService = getNmeaService();
            if (gnssService == null)
                MainLogger.logError("NMEA service is not bound");
            else
                gnssService.stopCurrentReader();
        }
        statusPanel.updateAll(null, true, false);
    }

    /**
     * Start the selected reader source
     */
    private void startSelectedSource() {
        SettingsStore settings = getSettings();
        NMEABoundService nmeaService = getNmeaService();
        MainLogger.logInfo("gps-inp=%d; gps-dev-usb=%d", settings.dataSource, settings.usbDeviceType);
        // The current reader always stops first, even when the new source then fails or only asks
        // for a permission.
        stopReader();
        if (nmeaService == null) {
            MainLogger.logError("Service is not bound");
        } else {
            boolean success = false;
            String message = null;
            // Source codes: 1 replays demo.nmea from the files directory, 3 is USB, 2 is the
            // internal GPS after a location permission check, 4 is Bluetooth, 5 is serial; any
            // other value leaves the reader stopped.
            if (1 == settings.dataSource) {
                File demoFile = new File(getApplicationContext().getFilesDir(), "demo.nmea");
                if (demoFile.exists())
                    if (nmeaService.startFileReader(demoFile.getAbsolutePath())) {
                        success = true;
                        message = "nmea simulation started";
                    } else
                        success = false;
            } else if (3 == settings.dataSource) {
                final NmeaServiceConnector serviceConn = (NmeaServiceConnector) getServiceRef();
                if (serviceConn.connectUsbReader(getApplicationContext(), settings)) {
                    success = true;
                    message = "usb started";
                } else
                    success = false;
            } else if (2 == settings.dataSource) {
                // The internal GPS and Bluetooth may finish asynchronously, after a permission
                // dialog or an enable request, so they return early.
                requestLocationReader();
                return;
            } else if (4 == settings.dataSource) {
                if (startBluetoothReader())
                    MainLogger.logInfo("bt device started");
                return;
            } else if (5 == settings.dataSource) {
                if (nmeaService.startSerialReader(3, "HSL", settings.serialBaud)) {
                    success = true;
                    message = "serial port started";
                } else
                    success = false;
            } else
                return;

            if (success)
                MainLogger.logDebug(message);
        }
    }

    /**
     * Selection & initialization of the bluetooth device
     */
    private boolean startBluetoothReader() {
        SettingsStore settings = getSettings();
        String errorMsg;

        // check if the device supports bluetooth
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            errorMsg = "device doesn't support bluetooth";
        } else if (2 != settings.licStatus) {
            errorMsg = "bluetooth only available in pro-version";
            MainLogger.logError(errorMsg);
            Toast.makeText(this, R.string.msg_demo_unavailable, Toast.LENGTH_LONG).show();
            return false;
        } else {
            // check if bluetooth is enabled
            if (!btAdapter.isEnabled()) {
                // Bluetooth off: the user is asked to enable it, and onActivityResult with request
                // 2 calls this method again on success.
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, 2);
                return false;
            }

            NMEABoundService gnssService = getNmeaService();
            String addr = settings.getMoreBtRest();
            MainLogger.logInfo("BT address: " + addr);
            // The address is checked before getRemoteDevice, which rejects malformed addresses.
            if (!BluetoothAdapter.checkBluetoothAddress(addr))
                errorMsg = "invalid address: " + addr;
            else if (gnssService == null)
                return false;
            else
                return gnssService.startBluetoothGpsReader(btAdapter.getRemoteDevice(addr));
        }

        MainLogger.logError(errorMsg);
        return false;
    }

    /**
     * Disconnect from NTRIP service
     */
    private void stopNtripConnection() {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService == null)
            MainLogger.logError("NMEA service is not bound");
        else {
            MainLogger.logFuncEntryVerbose();
            getGpsState().markInitialized();
            gnssService.stopNtripAutoConnect();
            gnssService.stopNtripData();
            // Once more than 10 NTRIP connects have been made under a trial license (status 3),
            // the trial is checked again on disconnect and the counter starts over.
            if (3 == getSettings().licStatus && ntripRetryCount > 10) {
                gnssService.sendCheckFreeTrial(1, 200);
                ntripRetryCount = 0;
            }
        }
    }

    /**
     * Connect to NTRIP service
     */
    private void startNtripConnection() {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService == null)
            MainLogger.logError("NMEA service is not bound");
        else {
            MainLogger.logFuncEntryVerbose();
            SettingsStore settings = getSettings();
            int msgId;
            // NTRIP needs a pro (2) or trial (3) license, a host that is not empty and a port
            // other than 0; every failed check ends in a long toast.
            if (2 != settings.licStatus && 3 != settings.licStatus)
                msgId = R.string.msg_demo_unavailable;
            else if (TextUtils.isEmpty(settings.gprsSvrHost) || settings.gprsSvrPort == 0)
                msgId = R.string.msg_ntrip_invalid_host;
            else {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (!isConnected)
                    msgId = R.string.msg_ntrip_no_internet;
                else {
                    // The counter grows on each connect attempt that gets past the license, host
                    // and network checks; only stopNtripConnection reads it and resets it.
                    ntripRetryCount++;
                    Toast.makeText(this, R.string.msg_ntrip_connecting, Toast.LENGTH_SHORT).show();
                    // The port is cast to short, so values above 32767 wrap to negative numbers
                    // before they reach the service.
                    gnssService.loadNtripData(settings.gprsSvrHost, (short) settings.gprsSvrPort, settings.gprsSvrMount, settings.gprsCfgUser, settings.gprsCfgPwd, true);
                    return;
                }
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update RTCM routing for cfg command transfer & NTRIP data transmission
     */
    private void applyRtcmRouting() {
        NMEABoundService gnssService = getNmeaService();
        SettingsStore settings = getSettings();
        if (gnssService != null) {
            boolean hasUsbReader = settings.dataSource == 3;
            boolean hasBtReader = settings.dataSource == 4;
            boolean hasSerialReader = settings.dataSource == 5;
            // check RTCM routing setting
            if (settings.usbFwdRtcm && hasUsbReader) {
                // set USB route for RTCM data [if allowed]
                if (settings.usbDeviceType == 0) {
                    MainLogger.logInfo("routeNTRIPtoUSB 0x04");
                    gnssService.routeRTCMtoUSB((short) 4);
                }
            } else if (settings.btFwdRtcm && hasBtReader) {
                MainLogger.logInfo("routeNTRIPtoBT");
                gnssService.routeRTCMtoBT();
            } else if (settings.serialFwdRtcm && hasSerialReader) {
                MainLogger.logInfo("routeNTRIPtoSerial");
                gnssService.routeRTCMtoSerial(3, "HSL");
            } else {
                // [re-]stop RTCM transfer
                MainLogger.logInfo("stop RTCM routing");
                gnssService.stopRTCMRouting();
            }
        }
    }

    /**
     * Send the startup commands to the connected GNSS device
     */
    private void sendCustomCommand() {
        // The routing is refreshed each time the device comes online, because the reader may have
        // changed since the last configuration apply.
        applyRtcmRouting();
        NMEABoundService gnssService = getNmeaService();
        if (gnssService != null) {
            SettingsStore settings = getSettings();
            if (TextUtils.getTrimmedLength(settings.configStartup) > 0) {
                if (!gnssService.isDeviceOffline()) {
                    String commands = settings.configStartup.trim() + "\r\n";
                    // USB and serial take the startup commands as a command with CRLF; Bluetooth
                    // gets the raw bytes through the RTCM channel, and the other sources get
                    // nothing.
                    if (settings.dataSource == 3 || settings.dataSource == 5) {
                        gnssService.sendCommand(commands, null, 10);
                    } else if (settings.dataSource == 4) {
                        gnssService.sendRTCMtoBT(commands.getBytes());
                    }
                }
            }
        }
    }

    /**
     * Show about dialog
     */
    private void showAboutDialog() {
        DialogBuilder dialogBuilder = new DialogBuilder(this, R.string.base_mnu_about, -1);
        dialogBuilder.configureView(this, R.layout.frag_about, R.drawable.ic_about_black_24dp, R.color.colorPrimary, R.string.base_ok, -1);

        TextView txv;
        txv = (TextView) dialogBuilder.findView(R.id.txv_version);
        if (txv != null)
            txv.setText(getString(R.string.base_app_version_long) + " 2.8.2.3");
        txv = (TextView) dialogBuilder.findView(R.id.txv_about_dev);
        if (txv != null)
            txv.setText(getString(R.string.frag_about_dev) + " \u00b7 Sample Labs \u00b7 Jane Doe");
        txv = (TextView) dialogBuilder.findView(R.id.txv_libusb_lic);
        txv.setMovementMethod(LinkMovementMethod.getInstance());
        String homepage = "<a href=\"" + getString(R.string.frag_about_libusb4) + "\">" + getString(R.string.frag_about_libusb3) + "</a>";
        txv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(homepage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(homepage));

        ((TextView) dialogBuilder.findView(R.id.txv_privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyDialog();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Show privacy dialog
     */
    private void showPrivacyDialog() {
        final DialogBuilder dialogBuilder = new DialogBuilder(this, R.string.mnu_privacy, -1);
        dialogBuilder.configureView(this, R.layout.frag_privacy, R.drawable.ic_privacy_black_24dp, R.color.colorPrimary, R.string.base_ok, -1);

        ExpandableAdapter hierarchyAdapter = new ExpandableAdapter(this);
        hierarchyAdapter.addGroupRes(R.string.perm_net_hdr, R.string.perm_net_cnt);
        hierarchyAdapter.addGroupRes(R.string.perm_media_hdr, R.string.perm_media_cnt);
        hierarchyAdapter.addGroupRes(R.string.perm_gps_hdr, R.string.perm_gps_cnt);
        hierarchyAdapter.addGroupRes(R.string.perm_mock_hdr, R.string.perm_mock_cnt);
        hierarchyAdapter.addGroupRes(R.string.perm_usb_hdr, R.string.perm_usb_cnt);
        hierarchyAdapter.addGroupRes(R.string.perm_bt_hdr, R.string.perm_bt_cnt);
        ExpandableListView elvContent = (ExpandableListView) dialogBuilder.findView(R.id.elvContent);
        elvContent.setAdapter(hierarchyAdapter);
        elvContent.expandGroup(0);
        dialogBuilder.show();
    }

    /**
     * Open settings UI
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(this, ActivityPreference.class);
        startActivityForResult(settingsIntent, 1);
    }

    /**
     * Open help UI
     */
    private void openHelp() {
        startActivity(new Intent(this, ActivityHelp.class));
    }

    /**
     * Copy data files from assets if necessary
     *
     * @param targetDir target directory
     * @param fileName   target filename
     * @param force      true to force the copying
     * @return the target file, null on error
     */
    private File copyAssetIfNeeded(File targetDir, String fileName, boolean force) {
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        try {
            file = new File(targetDir, fileName);
            // createNewFile returns true only when the file did not exist, so existing files are
            // kept unless force is set. Any failure returns null, and the caller then skips the
            // copy from the app home.
            boolean fileCreated = file.createNewFile();
            if (fileCreated || force) {
                MainLogger.logInfo("copy from assets: " + fileName);
                byte[] buffer = new byte[1024];
                is = getAssets().open(fileName);
                os = new FileOutputStream(file.getAbsolutePath());
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.flush();
            }
        } catch (Exception e) {
            MainLogger.logException(e);
            file = null;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return file;
    }

    /**
     * Apply map-projection settings
     *
     * @param settings actual settings
     */
    private void applyReferenceSettings(SettingsStore settings) {
        // No null check: this is reached only from applyConfiguration after the service was found
        // bound.
        NMEABoundService gnssService = getNmeaService();
        // A user-chosen reference system takes priority. When none is chosen, the active system is
        // cleared only when RTCM mode is off, so a system received through RTCM stays in place.
        if (settings.transSysUse)
            gnssService.setActiveRefSystem(settings.transSys);
        else if (NMEADataServer.RTCM_MODE.RTCM_OFF == settings.getRtcmMode())
            gnssService.setActiveRefSystem(null);

        if (settings.transLocUse)
            gnssService.setLocalOffset(new Coord3D(settings.transLocX, settings.transLocY, settings.transLocZ));
        else
            gnssService.setLocalOffset(null);

        gnssService.setAntennaHeight(settings.transAntZ);
    }

    /**
     * Actions after data-files have been synchronized
     *
     * @param oldSettings preference value before
     * @param settings    new preference value
     */
    private void onDataFilesSynced(SettingsStore oldSettings, SettingsStore settings) {
        // check if data-files have been synchronized [only effects an update]
        if (oldSettings.syncFiles != settings.syncFiles && oldSettings.syncFiles != -1) {
            MainLogger.logInfo("data-files synchronized");
            // before loading: close file
            if (oldSettings.dataSource == 1) {
                stopReader();
                copyDataFiles();
                startSelectedSource();
            } else {
                copyDataFiles();
            }

            // load the reference systems file
            File filesDir = getApplicationContext().getFilesDir();
            String refSysName = filesDir.getAbsolutePath() + File.separator + "RefSys.csl";
            NMEABoundService gnssService = getNmeaService();
            gnssService.loadRefSystems(refSysName);
        }
    }

    /**
     * Check if there are new data within the app home & to be copied
     *
     * @param appDataDir source directory
     * @param fileName   source filename
     * @param destFile   target file
     */
    private void copyFromAppHome(File appDataDir, String fileName, File destFile) {
        try {
            File srcFile = new File(appDataDir, fileName);
            if (srcFile.exists()) {
                long srcLastModified = srcFile.lastModified();
                // Copy only when the source has a valid timestamp and is newer than the target.
                // The source is deleted even when it was not copied, so a stale file never
                // lingers.
                boolean doCopy = srcLastModified > 0 && srcLastModified > destFile.lastModified();
                // check date of source file
                if (doCopy) {
                    MainLogger.logInfo("copy from app-home: " + fileName);
                    // source file is younger than the file in the files-dir
                    byte[] buffer = new byte[1024];
                    // The streams are not closed on the exception path; an IOException during the
                    // copy is only logged.
                    InputStream in = new FileInputStream(srcFile.getAbsolutePath());
                    OutputStream out = new FileOutputStream(destFile.getAbsolutePath());

                    // copy and flush the buffer
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();

                    // close input and output
                    in.close();
                    out.close();
                }
                // delete source file
                if (!srcFile.delete())
                    MainLogger.logInfo("unable to delete: " + srcFile.getAbsolutePath());
            }
        } catch (IOException ex) {
            MainLogger.logException(ex);
        }
    }

    //----------------------------
    // events to handle

    /**
     * Event handler for reference-system info
     *
     * @param mesg info-message
     */
    private void appendStatus(String mesg) {
        getGpsState().setRefSysInfo(mesg);
        statusPanel.setMainApp(this);
    }

    /**
     * Enable/disable logging of raw NMEA-traffic as file
     *
     * @param enable enabled/disabled
     */
    private void setRawLogging(boolean enable, boolean autoFileName) {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService != null) {
            if (enable) {
                requestRawLogging(autoFileName);
            } else
                gnssService.saveRawData(null, false);
        }
    }

    /**
     * Open user manual
     */
    private void openManual() {
        String pdfLink;
        String iso3Country = "";
        try {
            iso3Country = Locale.getDefault().getISO3Country();
        } catch (MissingResourceException e) {
            MainLogger.logException(e);
        }
        // German, Swiss and Austrian locales get the German manual, and every other locale,
        // including one without a country, gets the English one. getISO3Country throws for unknown
        // countries, so the empty default is kept.
        if (iso3Country.equals("DEU") || iso3Country.equals("CHE") || iso3Country.equals("AUT"))
            pdfLink = getString(R.string.manual_href_de);
        else
            pdfLink = getString(R.string.manual_href_en);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfLink)));
    }

    /**
     * Open extended debug gps dialog
     */
    private void openDebugScreen() {
        Intent screen = new Intent(this, ActivityExtended.class);
        startActivity(screen);
    }

    /**
     * Open map dialog
     */
    private void openMap() {
        Intent mapActivity = new Intent(this, ActivityMap.class);
        startActivity(mapActivity);
    }

    /**
     * Open board config
     */
    private void openBoardConfig() {
        Intent screen = new Intent(this, ActivityBoardCfg.class);
        startActivity(screen);
    }

    /**
     * Open change-log dialog
     */
    private void showChangelog() {
        DialogBuilder dlgChangelog = new DialogBuilder(this, R.string.changelog, -1);
        dlgChangelog.configureView(this, R.layout.frag_changelog, R.drawable.ic_about_black_24dp, R.color.colorPrimary, R.string.base_ok, -1);
        // initialize the expandable list
        ExpandableAdapter hierarchyAdapter = new ExpandableAdapter(this);
        String[] versions = getResources().getStringArray(R.array.change_log_versions);
        String[] contents = getResources().getStringArray(R.array.change_log_contents);
        int verlen = versions.length;
        int cntlen = contents.length;
        // The version and content arrays are paired by index, and any extra entries in the longer
        // array are skipped. Inside one entry, "#" separates the bullet points.
        for (int i = 0; i < verlen && i < cntlen; i++) {
            StringBuilder sb = new StringBuilder();
            String[] split = contents[i].split("#");
            for (int j = 0; j < split.length; j++) {
                if (j > 0)
                    sb.append("\n");
                sb.append(" + ");
                sb.append(split[j]);
            }
            hierarchyAdapter.addOrUpdateGroup(versions[i], sb.toString());
        }
        ExpandableListView elvData = (ExpandableListView) dlgChangelog.findView(R.id.elvData);
        elvData.setAdapter(hierarchyAdapter);
        elvData.expandGroup(0);
        dlgChangelog.show();
    }

    /**
     * Exit APP
     */
    private void exitApp() {
        MainLogger.logInfo("exit");
        BaseServiceConnection conn = getServiceRef();
        if (conn != null)
            conn.unbindFromActivity();
        stopAppService();
        setResult(RESULT_OK);
        // Exit unbinds and stops the service first, so it does not keep running after the task is
        // removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    /**
     * Show FREE-TRIAL dialog
     */
    private void showTrialDialog() {
        AlertDialog.Builder dlgIOConfig = new AlertDialog.Builder(this);
        dlgIOConfig.setTitle(getString(R.string.msg_trial_register));
        dlgIOConfig.setMessage(getString(R.string.msg_trial_lic_info));
        dlgIOConfig.setPositiveButton(R.string.cmn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requestFreeTrial();
                dialog.dismiss();
            }
        });
        dlgIOConfig.setNegativeButton(R.string.cmn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                declineTrial();
                dialog.cancel();
            }
        });
        dlgIOConfig.show();
    }

    /**
     * DECLINE trial / demo-licence
     */
    private void declineTrial() {
        SettingsStore settings = getSettings();
        licenseCheckPending = false;
        settings.licDenyTrial = true;
        settings.licTrialReq = true;
        settings.saveLicense(getApplicationContext());
        statusPanel.updateAll(this, isDeviceOffline(), isNtripConnected());
        String status = 2 == settings.licStatus
                ? getString(R.string.lic_status_pro)
                : settings.licCurrStatus;
        setSubtitleText(status);
    }

    /**
     * Request FREE-TRIAL
     */
    private void requestFreeTrial() {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService != null)
            gnssService.sendFreeTrialRequest(1, 200, "2.8.2.3");
    }

    /**
     * Check state of the licence - ensure servers verification
     */
    private void checkLicenseState(SettingsStore settings) {
        NMEABoundService gsvc = getNmeaService();
        // Passing -1 matches none of the reply codes, so this only re-checks stored key lines and
        // refreshes the subtitle.
        refreshLicense(-1);
        boolean isUnregistered = 0 == settings.licStatus;
        // Status 1 with the name and email filled in means sign-up data is waiting; it is sent
        // again on every configuration apply until the status changes.
        if (1 == settings.licStatus && !settings.licFirstName.isEmpty() && !settings.licLastName.isEmpty() && !settings.licEmail.isEmpty()) {
            // licence unknown on server - requested data registered
            gsvc.sendCheckSignUp(1, 200, settings.licFirstName, settings.licLastName, settings.licCompany, settings.licEmail);
        } else if (3 == settings.licStatus || isUnregistered) {
            // On the first pass after start, a declined trial only clears the pending flag. An
            // unregistered user who has not asked yet gets the dialog. Otherwise the trial state
            // is queried from the server.
            if (licenseCheckPending) {
                if (settings.licDenyTrial)
                    licenseCheckPending = false;
                else if (isUnregistered && !settings.licTrialReq)
                    showTrialDialog();
                else
                    gsvc.sendCheckFreeTrial(1, 200);
            } else if (settings.consumeTrialCall(this)) {
                if (isUnregistered) {
                    settings.licDenyTrial = false;
                    settings.licTrialLeft = 0;
                    settings.saveLicense(getApplicationContext());
                    gsvc.sendFreeTrialRequest(1, 200, "2.8.2.3");
                }
            }
        }
    }

    /**
     * Apply parameters that can be changed at runtime
     *
     * @param oldSettings preference value before
     * @param settings    new preference value
     */
    private void applyRuntimeChanges(SettingsStore oldSettings, SettingsStore settings) {
        // apply log setting
        if (oldSettings.debugLog != settings.debugLog) {
            if (settings.debugLog)
                openDebugLog();
            else
                MainLogger.closeLog();
        }

        // set LIBUSB-logging
        if (oldSettings.libusbLog != settings.libusbLog)
            NMEABoundService.setLibUsbDebugLevel(settings.libusbLog);

        // enable/disable GPS-Out logging
        if (oldSettings.gpsoutFileSave != settings.gpsoutFileSave)
            setRawLogging(settings.gpsoutFileSave, settings.gpsoutAddTs);
    }

    /**
     * Request for logging raw gnss data
     *
     * @param autoFileName true to generate filename automatic
     */
    private void requestRawLogging(boolean autoFileName) {
        PermissionResult result = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        if (PermissionResult.Granted == result)
            saveRawData(autoFileName);
        else if (PermissionResult.NotGranted == result)
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, false, autoFileName);
        else
            MainLogger.logError("Permission WRITE_EXTERNAL [nmea-log] denied: " + result.toString());
    }

    /**
     * Apply mocked height settings
     *
     * @param settings new settings
     */
    private void applyMockHeight(SettingsStore settings) {
        NMEABoundService gnssService = getNmeaService();
        if (settings.mockUse) {
            // set mocked location provider
            NMEABoundService.MockHeight mockHeight = NMEABoundService.MockHeight.Orthometric;
            // mockHeight 0 selects ellipsoidal height, 2 selects local height, and every other
            // value keeps orthometric height.
            if (settings.mockHeight == 0)
                mockHeight = NMEABoundService.MockHeight.Ellipsoidal;
            else if (settings.mockHeight == 2)
                mockHeight = NMEABoundService.MockHeight.Local;
            MainLogger.logInfo("Mocking height: %s", mockHeight.toString());
            gnssService.setMockingHeight(mockHeight);
            // enable location mocking provider
            requestMockProvider();
        } else {
            // remove the mocked location provider
            gnssService.removeMockedProvider();
        }
    }

    /**
     * Restart GNSS reader if source settings changed
     *
     * @param oldSettings preference value before
     * @param settings    new preference value
     */
    private void restartIfSourceChanged(SettingsStore oldSettings, SettingsStore settings) {
        // reset what's required
        boolean setSource = false;
        // Any change to the source, baud rate, input mode or Bluetooth setting restarts the
        // reader; an offline device is retried on every configuration apply.
        if (settings.dataSource != oldSettings.dataSource)
            setSource = true;
        else if (settings.usbBaud != oldSettings.usbBaud)
            setSource = true;
        else if (settings.serialBaud != oldSettings.serialBaud)
            setSource = true;
        else if (settings.usbDeviceType != oldSettings.usbDeviceType)
            setSource = true;
        else if (!settings.moreBt.equals(oldSettings.moreBt))
            setSource = true;
        else if (isDeviceOffline())
            setSource = true;

        // process cfg changes
        if (setSource)
            startSelectedSource();
    }

    /**
     * Event handler for RTCM-correction warnings
     *
     * @param msg info-message
     */
    private void appendWarning(String msg) {
        getGpsState().setRtcmParams(msg);
    }

    /**
     * Save logged raw NMEA-data
     *
     * @param autoFileName true to generate filename automatic
     */
    private void saveRawData(boolean autoFileName) {
        if (ensureDataDirectory()) {
            // get service
            NMEABoundService gnssService = getNmeaService();
            if (gnssService != null)
                gnssService.saveRawData(GpsState.getRawDataFile().getAbsolutePath(), autoFileName);
        }
    }

    /**
     * Handle requested CLOSE
     */
    private boolean handleCloseIntent(Intent intent) {
        boolean closeApp = intent.getBooleanExtra("de.eltarix.GNSSCommander.CLOSE_APP", false);
        if (closeApp)
            MainLogger.logInfo("close app: INTENT_CLOSE");
        // When automatic USB start is disabled, a launch caused by a USB attach closes the app at
        // once.
        if (!closeApp && !SettingsStore.isAutoUsbEnabled(this)) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
                // dislike auto acquisition @ USB attached: close APP
                MainLogger.logInfo("close app: USB attached");
                closeApp = true;
            }
        }
        if (closeApp) {
            setResult(RESULT_CANCELED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else
                finish();
        }
        return closeApp;
    }

    /**
     * Keep the screen on if requested by the settings
     */
    private void applyKeepScreenOn(SettingsStore settings) {
        if (settings.displayStayAwake)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Apply NTRIP related settings
     *
     * @param oldSettings preference value before
     * @param newSettings new preference value
     */
    private void applyNtripSettings(SettingsStore oldSettings, SettingsStore newSettings) {
        // apply RTCM output settings
        applyRtcmRouting();
        // set current NTRIP configuration on the service
        NMEABoundService gnssService = getNmeaService();
        // A value of 0 disables each reconnect and stop trigger when its checkbox is off.
        gnssService.setNtripReconnectOnTime(newSettings.gprsConTimeUse ? newSettings.gprsConTime : (short) 0);
        gnssService.setNtripReconnectOnDist(newSettings.gprsConDistUse ? newSettings.gprsConDist : (short) 0);
        gnssService.setNtripStopIfStatic(newSettings.gprsStopFixUse ? newSettings.gprsStopFix : (short) 0);
        // re-connect: if config-changed ...
        if (isNtripConnected())
            if (!newSettings.gprsSvrHost.equals(oldSettings.gprsSvrHost) ||
                    !newSettings.gprsSvrMount.equals(oldSettings.gprsSvrMount) ||
                    !newSettings.gprsCfgUser.equals(oldSettings.gprsCfgUser) ||
                    !newSettings.gprsCfgPwd.equals(oldSettings.gprsCfgPwd) ||
                    newSettings.gprsSvrPort != oldSettings.gprsSvrPort)
                stopNtripConnection();
        // Auto-connect is armed only when it is enabled and the GPS state is not yet
        // initialized; stopNtripConnection marks it initialized, so a manual disconnect keeps
        // auto-connect off from then on.
        if (!newSettings.gprsConAutoUse || getGpsState().isInitialized())
            gnssService.stopNtripAutoConnect();
        else
            gnssService.setNtripAutoConnect(newSettings.gprsSvrHost, (short) newSettings.gprsSvrPort, newSettings.gprsSvrMount, newSettings.gprsCfgUser, newSettings.gprsCfgPwd, true);
        // set current RTCM-transformation configuration on the service
        gnssService.parseRTCM31Data(newSettings.getRtcmMode(), !newSettings.transSysUse);
    }

    /**
     * Event handler for position info
     *
     * @param mesg info-message
     */
    private void appendInfo(String mesg) {
        getGpsState().setPositionInfo(mesg);
    }

    /**
     * GNSS reader state changed
     *
     * @param isOffline current state
     */
    private void onOfflineChanged(boolean isOffline) {
        MainLogger.logInfo("isOffline: %b", isOffline);
        // NTRIP is shown as connected only while the device is online.
        statusPanel.updateAll(null, isOffline, !isOffline && isNtripConnected());
        if (!isOffline)
            sendCustomCommand();
    }

    /**
     * Show connection problems to the user
     *
     * @param errCode an NTRIP error code
     */
    private void showNtripError(int errCode) {
        int msgId;
        // Error code 0 means a connection failure; any other code is reported as a wrong mount
        // point.
        if (errCode == 0)
            msgId = R.string.msg_ntrip_conn_error;
        else
            msgId = R.string.msg_ntrip_conn_wrong_mountpoint;
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
    }

    /**
     * Refresh license info
     */
    private void refreshLicense(int send) {
        NMEABoundService gsvc = getNmeaService();
        if (gsvc == null)
            MainLogger.logError("NMEA service is not bound");
        else {
            SettingsStore settings = getSettings();
            boolean save = false;
            // A 51 reply carries new key lines from the service; they are stored only when the
            // first line is not empty, so an empty reply keeps the saved keys.
            if (51 == send) {
                String[] keyLines = gsvc.getLicenceKeyLines();
                if (!keyLines[0].isEmpty()) {
                    settings.licKeyline1 = keyLines[0];
                    settings.licKeyline2 = keyLines[1];
                    settings.licKeyline3 = keyLines[2];
                    settings.saveLicense(this);
                }
            }
            boolean userReady = !settings.licFirstName.isEmpty() && !settings.licLastName.isEmpty() && !settings.licEmail.isEmpty();
            boolean isReg = 1 == settings.licStatus || 2 == settings.licStatus;
            boolean isTrial = 3 == settings.licStatus || settings.licStatus == 0;
            // A license is checked only when it is registered or pro, the user's name and email
            // are set and all three key lines are present; a failed check downgrades only a pro
            // status (2) to 0, and leaves status 1 unchanged.
            if (isReg && userReady && !settings.licKeyline1.isEmpty() && !settings.licKeyline2.isEmpty() && !settings.licKeyline3.isEmpty()) {
                // check if registration is valid
                if (gsvc.checkLicence(1, 200, settings.licFirstName + " " + settings.licLastName, settings.licCompany, settings.licEmail, settings.licKeyline1, settings.licKeyline2, settings.licKeyline3)) {
                    settings.licStatus = 2;
                    save = true;
                } else if (settings.licStatus == 2) {
                    settings.licStatus = 0;
                    save = true;
                }
            } else if (isTrial && (53 == send)) {
                // check if the free-trial request was processed
                short daysLeft = gsvc.getFreeTrialDaysLeft();
                // Example: 14 days left turns status 0 into 3 and stores 14. A value of 0 turns
                // status 3 back into 0 and marks the trial as declined. A negative value only
                // resets status 3 to 0.
                if (daysLeft > 0) {
                    if (settings.licTrialLeft != daysLeft) {
                        settings.licTrialLeft = daysLeft;
                        save = true;
                    }
                    if (settings.licStatus == 0) {
                        settings.licStatus = 3;
                        save = true;
                    }
                } else {
                    if (settings.licStatus == 3) {
                        settings.licStatus = 0;
                        save = true;
                    }
                    // trial expired
                    if (daysLeft == 0) {
                        if (!settings.licDenyTrial) {
                            settings.licDenyTrial = true;
                            save = true;
                        }
                        if (settings.licTrialLeft != 0) {
                            settings.licTrialLeft = 0;
                            save = true;
                        }
                    }
                }
                // After any trial reply the request counts as made, so checkLicenseState will not
                // show the trial dialog again.
                if (!settings.licTrialReq) {
                    settings.licTrialReq = true;
                    save = true;
                }
            } else if (50 == send) {
                // registration denied
                settings.licStatus = 0;
                save = true;
            }
            // Settings are saved and the panel is redrawn only when a field really changed; the
            // subtitle is refreshed on every call.
            if (save) {
                settings.saveLicense(this);
                statusPanel.updateAll(this, isDeviceOffline(), isNtripConnected());
            }
            String status = settings.licCurrStatus;
            setSubtitleText(2 == settings.licStatus ? getString(R.string.lic_status_pro) : status);
        }
    }

    /**
     * Handles permission request results.
     *
     * @param requestCode Request code associated with the permission request.
     * @param result      PermissionResult reported.
     * @param data        additional data
     */
    @Override
    protected void onPermissionResult(int requestCode, PermissionResult result, Object data) {
        if (PermissionResult.Granted == result) {
            // Request codes match the calls above: 1 debug log, 2 mock provider, 3 internal GPS, 4
            // raw log; the file-name flag travels as data and defaults to true.
            if (1 == requestCode)
                openDebugLog();
            else if (2 == requestCode)
                enableMockedProvider();
            else if (3 == requestCode)
                startInternalGps();
            else if (4 == requestCode)
                saveRawData(data instanceof Boolean ? (boolean) data : true);
        }
    }

    /**
     * Release the binding to the activity, service connector owns
     *
     * @param conn Service-connector instance, this activity currently owns.
     */
    @Override
    public void releaseConnection(ServiceConnection conn) {
        unbindService(conn);
    }

    /**
     * Restore instance's state on creation
     *
     * @param savedInstanceState previous state
     */
    @Override
    protected void setInitialTabPages(Bundle savedInstanceState) {
        statusPanel = new GnssStatusPager(this);
        setupTabs(statusPanel, R.string.act_gnss_status, 0);
        statusPanel.restoreState(savedInstanceState, viewPager);
    }

    /**
     * Process a message from the service connected to this activity
     *
     * @param msg         message to handle
     * @param fromService service reference
     */
    @Override
    public void dispatchMessage(Message msg, BaseService fromService) {
        switch (msg.what) {
            case 50:
            case 51:
            case 52:
            case 53:
                // Any license reply from the service ends the pending startup check, so the next
                // applyConfiguration no longer asks for a trial and takes the consumeTrialCall
                // branch instead.
                licenseCheckPending = false;
                refreshLicense(msg.what);
                break;
            case NMEABoundService.MSG_NMEA_GGA_CHANGED:
                GGAString ggaString = (GGAString) msg.obj;
                statusPanel.onGga(ggaString);
                getGpsState().updateQuality(ggaString);
                MainLogger.dumpHeapStats();
                break;
            case NMEABoundService.MSG_NMEA_PTL_CHANGED:
                statusPanel.onPtl((PTLString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_GST_CHANGED:
            case NMEABoundService.MSG_NMEA_GST_INTERNAL:
                // GST of the external device (6) or of the internal GPS (15)
                if ((NMEABoundService.MSG_NMEA_GST_INTERNAL == msg.what) != internalGpsActive)
                    break;
                GSTString gstInfo = (GSTString) msg.obj;
                statusPanel.onGst(gstInfo);
                getGpsState().updateDeviation(gstInfo);
                break;
            case NMEABoundService.MSG_NMEA_GSA_CHANGED:
                statusPanel.onGsa((GSAString) msg.obj);
                break;
            // Satellite data from message 16 is shown only while the internal GPS reader is
            // active; message 4 below is the counterpart for every other reader, so only one
            // source ever fills the satellite view.
            case NMEABoundService.MSG_NMEA_GVC_INTERNAL:
                if (internalGpsActive)
                    statusPanel.onGsv((GSVString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_GVC_CHANGED:
                if (!internalGpsActive)
                    statusPanel.onGsv((GSVString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_RMC_CHANGED:
                statusPanel.onRmc((RMCString) msg.obj);
                break;
            case NMEABoundService.MSG_NMEA_HDT_CHANGED:
                statusPanel.onHdt((HDTString) msg.obj);
                break;
            case NMEABoundService.MSG_INPUT_OPENED:
                onOfflineChanged(false);
                break;
            case NMEABoundService.MSG_INPUT_CLOSED:
                onOfflineChanged(true);
                break;
            case NMEABoundService.MSG_NTRIP_REFSYS:
                appendStatus((String) msg.obj);
                break;
            case NMEABoundService.MSG_NTRIP_REFSYS_PARAMS:
                appendWarning((String) msg.obj);
                break;
            case NMEABoundService.MSG_NTRIP_RTCM_USED_FIX:
                appendInfo((String) msg.obj);
                break;
            case NMEABoundService.MSG_NTRIP_OPENED:
                statusPanel.updateAll(null, isDeviceOffline(), true);
                break;
            case NMEABoundService.MSG_NTRIP_CLOSED:
                statusPanel.updateAll(null, isDeviceOffline(), false);
                break;
            case NMEABoundService.MSG_NTRIP_FAILED:
                statusPanel.updateAll(null, isDeviceOffline(), false);
                showNtripError(msg.arg2);
                break;
            case NMEABoundService.MSG_10XX_CONNECTED:
                statusPanel.updateAll(null, isDeviceOffline(), isNtripConnected());
                break;
        }
    }

    /**
     * Connection to service confirmed, this activity now owns
     *
     * @param serviceRef Service that has be connected
     */
    @Override
    public void attachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
        // The first attach after start, or after the settings screen returns OK, applies the full
        // configuration; later attaches only redraw the panel and retry USB when no device is
        // connected.
        if (pendingStart) {
            pendingStart = false;
            applyConfiguration();
        } else {
            statusPanel.updateAll(this, isDeviceOffline(), isNtripConnected());
            // USB reader selected but no device connected => start reader now
            if (3 == getSettings().dataSource && !getNmeaService().isUsbDeviceConnected()) {
                startSelectedSource();
            }
        }
    }

    /**
     * Open transform preferences
     *
     * @param transAntEnabled transfer antenna setting
     */
    public void openTransformSettings(boolean transAntEnabled) {
        Intent intent = new Intent(this, ActivityPreference.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ActivityPreference.TransformPref.class.getName());
        Bundle bundle = new Bundle();
        bundle.putBoolean(getString(R.string.frag_gps_antenna), transAntEnabled);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, bundle);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivityForResult(intent, 1);
    }

    /**
     * Connect Android-bind call
     *
     * @param service    intent to bind
     * @param conn       Service-connector
     * @param flags      flags
     */
    @Override
    public boolean bindService2(Intent service, ServiceConnection conn, int flags) {
        return bindService(service, conn, flags);
    }

    /**
     * Disconnection from service confirmed, this activity no longer owns
     *
     * @param serviceRef Service that has be connected
     */
    @Override
    public void detachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
    }

    /**
     * Handle menu-item selection
     *
     * @param resId resid of selected menu item
     * @return always false
     */
    @Override
    protected boolean onMenuItemSelected(int resId) {
        switch (resId) {
            case R.id.mnu_nav_help:
                openHelp();
                break;
            case R.id.mnu_nav_manual:
                openManual();
                break;
            case R.id.mnu_nav_settings:
                openSettings();
                break;
            case R.id.mnu_nav_about:
                showAboutDialog();
                break;
            case R.id.mnu_nav_debug:
                openDebugScreen();
                break;
            case R.id.mnu_nav_map:
                openMap();
                break;
            case R.id.mnu_nav_config:
                openBoardConfig();
                break;
            case R.id.mnu_nav_exit:
                exitApp();
                break;
        }
        return false;
    }

    /**
     * Shows the change-log
     *
     * @param resId resource id
     */
    @Override
    public void onNavHeaderClick(int resId) {
        showChangelog();
    }

    /**
     * Gets the default title
     *
     * @return resid of the default title
     */
    @Override
    protected int getDefaultTitle() {
        return R.string.app_name;
    }

    /**
     * Linked layout of this activity
     *
     * @return resid of layout
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Returns the resource id of the tab-layout to use
     *
     * @return resource of sliding-tabs
     */
    @Override
    protected int getTabLayoutId() {
        return R.id.base_awt_tabs;
    }

    /**
     * Returns the resource id of the pager to use
     *
     * @return resource of the pager
     */
    @Override
    protected int getTabPagerId() {
        return R.id.base_awt_pager;
    }

    /**
     * Get the resource id of the navigation-drawer layout
     *
     * @return resource of navigation-drawer layout
     */
    @Override
    protected int getNavDrawerLayoutId() {
        return R.id.main_drawer_layout;
    }

    /**
     * Get the resource id of the navigation-drawer menu
     *
     * @return resource of navigation-drawer menu
     */
    @Override
    protected int getNavDrawerMenuId() {
        return R.id.main_nav_view;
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
     * The sub-activities callback method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the settings screen: the new settings are applied on the next service
        // attach. Request 2 is the Bluetooth enable prompt.
        if (RESULT_OK == resultCode)
            if (1 == requestCode)
                pendingStart = true;
            else if (2 == requestCode)
                startBluetoothReader();
    }

    /**
     * Setup-App activity & binds to OS activity context
     *
     * @param savedInstanceState previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GpsState and the debug log are set up before super.onCreate, so both are ready before
        // the base class binds the service. Assets are copied only on a fresh start, not on a
        // restore.
        getGpsState().init(getApplicationContext());
        if (SettingsStore.isDebugLogEnabled(this))
            requestStoragePermission();
        if (savedInstanceState == null)
            copyDataFiles();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the intent closes the app, the receiver is never registered; onDestroy checks the
        // same flag, so it never unregisters a receiver that was not registered.
        closingFromIntent = intent != null && handleCloseIntent(intent);
        if (!closingFromIntent) {
            setNavHeaderInfo(null, getString(R.string.base_app_version_long) + " 2.8.2.3", -1);

            // attach screen controller
            attachController();

            // register receiver for USB-Events
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Unregister the USB receiver
     */
    @Override
    protected void onDestroy() {
        MainLogger.logFuncEntry();
        if (!closingFromIntent)
            unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * New Intent arrived - store it
     *
     * @param intent new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only close requests replace the stored intent; other new intents leave getIntent
        // unchanged.
        if (intent.hasExtra("de.eltarix.GNSSCommander.CLOSE_APP"))
            setIntent(intent);
    }

    /**
     * Do things onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Do things onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save instance's state
     *
     * @param outState data to store in state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The panel state is written before the base class saves, and setInitialTabPages restores it
        // when the activity is recreated.
        statusPanel.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Gets settings reference
     *
     * @return settings
     */
    SettingsStore getSettings() {
        return ((MainApplication) getApplication()).gpsState.getSettings();
    }

    /**
     * Indicate use of NTRIP
     *
     * @return true if in use
     */
    boolean isNtripConnected() {
        NMEABoundService gnss = getNmeaService();
        return gnss != null && gnss.isNtripConnected();
    }

    /**
     * Indicate state of the device
     *
     * @return true if disconnected
     */
    boolean isDeviceOffline() {
        NMEABoundService gnss = getNmeaService();
        // An unbound service counts as online here, so callers never restart the reader before the
        // service is bound.
        return gnss != null && gnss.isDeviceOffline();
    }

    /**
     * Gets connector to bound activity
     *
     * @return connector instance for this activity
     */
    @Override
    public BaseServiceConnection getConnection() {
        return new NmeaServiceConnector();
    }

    /**
     * Disconnect/Connect from/to the NMEA device
     */
    void updateReaderState() {
        if (isDeviceOffline()) {
            resumeReader();
        } else {
            stopReader();
        }
    }

    /**
     * Disconnect/Connect from/to NTRIP
     */
    public void toggleNtrip() {
        if (isNtripConnected()) {
            stopNtripConnection();
        } else {
            startNtripConnection();
        }
    }

    /**
     * Open GPS I/O preferences
     */
    public void openGpsIoSettings() {
        Intent intent = new Intent(this, ActivityPreference.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ActivityPreference.GPSIoPref.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivityForResult(intent, 1);
    }

    /**
     * Open NTRIP preferences
     */
    public void openNtripSettings() {
        Intent intent = new Intent(this, ActivityPreference.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ActivityPreference.NtripPref.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivityForResult(intent, 1);
    }

    /**
     * USB dis-/connect
     */
    class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
            MainLogger.logInfo("USB attached = %b; i=%s", attached, intent.toString());
            // USB events matter only when USB is the chosen source: attaching restarts the reader,
            // and detaching stops it.
            if (3 == getSettings().dataSource) {
                if (attached)
                    startSelectedSource();
                else
                    stopReader();
            }
        }
    }
}
