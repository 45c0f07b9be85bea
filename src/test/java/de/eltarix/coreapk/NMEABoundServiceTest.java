package de.eltarix.coreapk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native library's data path through NMEABoundService, started with the app's intent and observed as a Messenger
 * client of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NMEABoundServiceTest {
    /**
     * Resolved against the working directory, so the tests run from the module folder.
     */
    static final File DEMO = new File("src/main/assets/demo.nmea").getAbsoluteFile();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Message> received = new ArrayList<>();
    private NMEABoundService svc;

    @Before
    public void setUp() {
        svc = AppHost.createService();
        // Started with the intent the app uses: flags 0, start id 1.
        AppHost.service.withIntent(new NmeaServiceConnector().getServiceIntent(RuntimeEnvironment.getApplication()))
                .startCommand(0, 1);
        // The looper recycles a message after handling it, so a copy is kept.
        svc.addNewMsgClient(new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m)))));
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The first of the demo file's epochs: GGA, 3 GSA, GSV of GPS, GLONASS and Galileo, GST, RMC, HDT. */
    static String firstEpoch() throws IOException {
        List<String> lines = Files.readAllLines(DEMO.toPath(), StandardCharsets.ISO_8859_1);
        // The first 14 lines form the epoch; the trailing CR LF ends its last sentence.
        return String.join("\r\n", lines.subList(0, 14)) + "\r\n";
    }

    static Message waitFor(List<Message> got, int what, int arg1) {
        // An array, so the lambda can hand back the match.
        Message[] found = new Message[1];
        AppHost.waitFor("message " + what, 8000, () -> {
            for (Message m : got)
                if (m.what == what && (arg1 < 0 || m.arg1 == arg1))
                    return (found[0] = m) != null;
            return false;
        });
        return found[0];
    }

    private Object first(int what) {
        return waitFor(received, what, -1).obj;
    }

    private int count(int what) {
        int n = 0;
        for (Message m : received)
            n += m.what == what ? 1 : 0;
        return n;
    }

    /** The values of the demo file's first epoch, as the service hands them to its clients. */
    private void assertFirstEpoch() {
        GGAString gga = (GGAString) first(NMEABoundService.MSG_NMEA_GGA_CHANGED);
        assertEquals(GGAString.GPSQUALITY.GPS_FIX, gga.getGPSQuality());
        // NMEA gives degrees and decimal minutes: 4808.22924 is 48 + 8.22924/60 = 48.137154°, held
        // in radians.
        assertEquals(Math.toRadians(48 + 8.22924 / 60), gga.getPosition().getLatitude(), 1e-9);
        assertEquals(Math.toRadians(11 + 34.52292 / 60), gga.getPosition().getLongitude(), 1e-9);
        assertEquals(519.182, gga.getPosition().getZ(), 1e-6);
        assertEquals("10:15:00", gga.getTime().getFmtTime());
        assertEquals(21, gga.getTrackedSatellites());
        assertEquals(47.6f, gga.getGeoidHeight(), 1e-4);
        RMCString rmc = (RMCString) first(NMEABoundService.MSG_NMEA_RMC_CHANGED);
        assertTrue(rmc.getNavStatus());
        assertEquals(62.0f, rmc.getCourse(), 1e-4);
        assertEquals(3.1f, rmc.getVariation(), 1e-4);
        GSAString gsa = (GSAString) first(NMEABoundService.MSG_NMEA_GSA_CHANGED);
        assertEquals(GSAString.FIXMODE.MODE_3D, gsa.getFixMode());
        assertEquals(1.33f, gsa.getPDOP(), 1e-4);
        assertEquals(1.12f, gsa.getVDOP(), 1e-4);
        GSTString gst = (GSTString) first(NMEABoundService.MSG_NMEA_GST_CHANGED);
        assertEquals(2.24f, gst.getDeviationRMS(), 1e-4);
        // The position deviation combines the latitude and longitude deviations: hypot(1.539,
        // 1.412) ≈ 2.089 m.
        assertEquals(Math.hypot(1.539, 1.412), gst.getDeviationPosition(), 1e-4);
        assertEquals(2.72f, gst.getDeviationAltitude(), 1e-4);
        assertEquals(63.5f, ((HDTString) first(NMEABoundService.MSG_NMEA_HDT_CHANGED)).getHeading(), 1e-4);
        GSVString cycle = (GSVString) first(NMEABoundService.MSG_NMEA_GVC_CHANGED);
        assertTrue(cycle.isComplete());
        assertEquals(24, cycle.getSatellitesInView());
        // Matches the 21 tracked satellites of the GGA and the 21 flagged in use below.
        assertEquals(21, cycle.getSatellitesInUse());
        int used = 0;
        GSVString.SatData gps9 = null, glo73 = null;
        for (GSVString.SatData s : cycle.getSatelliteInfos()) {
            used += s.m_InUse ? 1 : 0;
            if (s.m_SatSystem == GSVString.SATSYSTEM.SYS_GPS && s.m_SatPRN == 9)
                gps9 = s;
            if (s.m_SatSystem == GSVString.SATSYSTEM.SYS_GLONASS && s.m_SatPRN == 73)
                glo73 = s;
        }
        assertEquals(21, used);
        assertNotNull(gps9);
        assertTrue(gps9.m_InUse);
        assertEquals(71, gps9.m_Elevation);
        assertEquals(210, gps9.m_Azimuth);
        assertEquals(46, gps9.m_Strength);
        assertNotNull(glo73);
        assertFalse(glo73.m_InUse);
    }

    @Test
    public void demoFileGivesTheFileValuesAndStoppingReportsInputClosed() {
        assertTrue(svc.startFileReader(DEMO.getPath()));
        waitFor(received, NMEABoundService.MSG_INPUT_OPENED, NMEADataClient.SUB_RAW_FILE);
        assertFirstEpoch();
        assertFalse(svc.isDeviceOffline());

        svc.stopCurrentReader();
        waitFor(received, NMEABoundService.MSG_INPUT_CLOSED, NMEADataClient.SUB_RAW_FILE);
    }

    /** Bluetooth is licence-gated in ActivityMainApp.startBluetoothReader; this begins just past that check. */
    @Test
    public void bluetoothChunksSplitMidSentenceGiveTheSentencesAndBadChecksumIsDropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Robolectric hands out one socket, the reader's: connected up front (its connect wait runs on a fake clock)
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        assertTrue(svc.startBluetoothGpsReader(device));
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();
        InputStream readerSide = socket.getInputStream();
        // The leading HDT carries a checksum that does not match, so only the epoch's HDT may get
        // through; the count below checks this.
        String data = "$GNHDT,99.00,T*00\r\n" + firstEpoch();
        // Cuts inside GGA, between latitude and longitude, and inside the second GLGSV just after
        // "$GLGSV,2,", so sentences arrive split across chunks.
        int[] cuts = { 0, data.indexOf("N,011"), data.indexOf("$GLGSV,2,2") + 9, data.length() };
        for (int i = 1; i < cuts.length; i++) {
            feed.write(data.substring(cuts[i - 1], cuts[i]).getBytes(StandardCharsets.ISO_8859_1));
            feed.flush();
            // Each chunk must be read before the next is written, so the reader gets them one at a
            // time instead of merged.
            AppHost.waitFor("reader took the chunk", 8000, () -> {
                try {
                    return readerSide.available() == 0;
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
        }
        assertFirstEpoch();
        assertEquals(1, count(NMEABoundService.MSG_NMEA_HDT_CHANGED));

        // the receiver ends the stream: the reader drops the connection and reports it stopped (41 for reader 8)
        feed.close();
        waitFor(received, 41, 8);
    }

    @Test
    public void rawDataSavingWritesWhatWasReceivedUntilStopped() throws Exception {
        File dir = tmp.newFolder();
        // Saving starts before the reader, so the file must begin with the demo file's first byte.
        svc.saveRawData(new File(dir, "raw.nmea").getPath(), true);
        assertTrue(svc.startFileReader(DEMO.getPath()));
        first(NMEABoundService.MSG_NMEA_HDT_CHANGED);
        // Waits for the second epoch, so the file holds its GGA as well.
        AppHost.waitFor("second epoch", 8000, () -> count(NMEABoundService.MSG_NMEA_GGA_CHANGED) >= 2);
        svc.saveRawData(null, false);

        // The saved file is looked up by its name pattern in the folder; exactly one must exist.
        File[] saved = dir.listFiles((d, name) -> name.matches("gnss-rawdata-.+\\.nmea"));
        assertEquals(1, saved.length);
        String demo = new String(Files.readAllBytes(DEMO.toPath()), StandardCharsets.ISO_8859_1);
        String raw = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(raw.contains("$GNGGA,101501.00"));
        // A prefix of the demo file: nothing dropped, changed or reordered.
        assertTrue(demo.startsWith(raw));

        int gga = count(NMEABoundService.MSG_NMEA_GGA_CHANGED);
        AppHost.waitFor("next epoch", 8000, () -> count(NMEABoundService.MSG_NMEA_GGA_CHANGED) > gga);
        // An epoch after saving stopped must not grow the file; the string length equals its byte
        // count under ISO-8859-1.
        assertEquals(raw.length(), saved[0].length());
    }
}
