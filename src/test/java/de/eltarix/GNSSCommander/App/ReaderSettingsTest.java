package de.eltarix.GNSSCommander.App;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.SerialDevice;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reader settings of the main screen as they reach the native library (run under flock /tmp/serial.lock). */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppHost.shutdown();
        MainLogger.closeLog();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    @Test
    public void startupCommandsReachTheSerialDeviceWhenItComesOnline() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            prefs().putString(app.getString(R.string.pkey_gpsin_read), "5")
                    .putString(app.getString(R.string.pkey_config_startup), "$PCMD,1\n$PCMD,2\n").commit();
            AppHost.launch(ActivityMainApp.class);
            StringBuilder got = new StringBuilder();
            AppHost.waitFor("startup commands", 8000, () -> {
                try {
                    got.append(new String(device.read(1, 20), StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return got.toString().equals("$PCMD,1\n$PCMD,2\r\n");
            });
        }
    }

    /** Bluetooth is for licensed users only; the licence stand-in always refuses. */
    @Test
    public void bluetoothSourceIsRefusedWithoutLicence() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs().putString(app.getString(R.string.pkey_gpsin_read), "4")
                .putString(app.getString(R.string.pkey_gpsin_more_bt), "00:11:22:33:44:55").commit();
        AppHost.launch(ActivityMainApp.class);
        assertEquals(app.getString(R.string.msg_demo_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.service.get().isDeviceOffline());
    }

    @Test
    public void debugLogWritesJavaAndNativeLinesToTheTraceFile() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().putBoolean(app.getString(R.string.pkey_debug_log), true).commit();
        AppHost.launch(ActivityMainApp.class);
        File log = MainLogger.getLogFile();
        AppHost.waitFor("demo reader in the trace", 8000, () -> read(log).contains("NMEADataServer status: 1 p1=0x2 "));
        assertTrue(read(log).contains("MainLogger.java openNativeLog: de.eltarix.gnsscommander"));
        assertTrue(read(log).contains("NMEADataServer startServer: 127.0.0.1:3125"));
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
