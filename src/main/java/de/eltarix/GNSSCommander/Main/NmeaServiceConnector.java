package de.eltarix.GNSSCommander.Main;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import de.eltarix.service.BaseServiceConnection;
import de.eltarix.coreapk.NMEABoundService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts and holds connection to service NMEABoundService.
 *
 * @noinspection UnusedReturnValue, WeakerAccess
 */
public class NmeaServiceConnector extends BaseServiceConnection {
    /**
     * Constructor
     */
    public NmeaServiceConnector() {
        // Passes false to the base connection; its meaning is defined there.
        super(false);
    }

    /**
     * Returns the intent to start the service with required parameters
     *
     * @param context Context used for path of RefSys.csl
     */
    @Override
    public Intent getServiceIntent(final Context context) {
        final Intent startIntent = new Intent(context, NMEABoundService.class);
        // Extras are read by the service; PORT is put as a short, so the receiving side must read
        // it as a short.
        startIntent.putExtra("PORT", (short) 3125);
        startIntent.putExtra("LISTEN_NMEA", 1898);
        startIntent.putExtra("ENABLE_DATA_PROV", true);
        // RefSys.csl is expected in the app's internal files directory.
        final String refsysPath = context.getFilesDir().getAbsolutePath() + File.separator + "RefSys.csl";
        startIntent.putExtra("REFSYS_PATH", refsysPath);
        return startIntent;
    }

    /**
     * Access the service (instead of binding)
     */
    public NMEABoundService getBoundService() {
        return boundService == null ? null : (NMEABoundService) boundService;
    }

    /**
     * Starts the USB reader on the first matching USB device.
     *
     * @param act Context used to get the USB manager
     * @param settings Settings store used to get the USB device type and baud rate
     * @return True if the USB reader was started
     */
    public boolean connectUsbReader(final Context act, final SettingsStore settings) {
        final UsbManager usbMgr = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        if (usbMgr == null) {
            MainLogger.logError("UsbManager is null");
            return false;
        }

        // Null when the service is not bound yet; then no device is tried.
        final NMEABoundService svc = (NMEABoundService) boundService;
        if (svc == null) {
            MainLogger.logError("BoundSvc is null");
            return false;
        }

        // Try each attached USB device
        final HashMap<String, UsbDevice> usbDevices = usbMgr.getDeviceList();
        MainLogger.logInfo("Check %d USB devices", usbDevices.size());
        for (Map.Entry<String, UsbDevice> usbEntry : usbDevices.entrySet()) {
            final UsbDevice usbDevice = usbEntry.getValue();

            final int baudRate = settings.usbBaud;
            MainLogger.logInfo("%s: 0x%X-0x%X (baud=%d)", usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId(), baudRate);
            // Only handled when the device type is 0 and the vendor ID is 0x0403; other devices are
            // logged and skipped.
            if (settings.usbDeviceType == 0 && 0x0403 == usbDevice.getVendorId()) {
                MainLogger.logInfo("open 10xx");
                // Passes the boards.xml path only when the file exists, otherwise null.
                svc.set10xxDeviceSelected(new File(act.getFilesDir(), "boards.xml").exists() ? new File(act.getFilesDir(), "boards.xml").getAbsolutePath() : null);
                final int perm = svc.startUSBReader(usbDevice, baudRate, act);
                // Result 0 ends with success and 1 ends with failure; any other value moves on to
                // the next device.
                if (0 == perm) {
                    return true;
                }
                if (1 == perm) {
                    return false;
                }
                // Otherwise try the next device
            }
        }

        // Reached when no device matched or every matching device returned a value other than 0 or
        // 1.
        return false;
    }
}
