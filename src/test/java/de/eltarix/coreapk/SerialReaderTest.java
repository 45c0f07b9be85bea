package de.eltarix.coreapk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.GNSSCommander.SerialDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The serial reader on the pseudo-terminal at /dev/ttyHSL3 (run under flock /tmp/serial.lock). */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    private final List<Message> received = new ArrayList<>();
    private NMEABoundService svc;
    private SerialDevice device;

    @Before
    public void setUp() throws Exception {
        device = new SerialDevice();
        svc = AppHost.createService();
        AppHost.service.withIntent(new NmeaServiceConnector().getServiceIntent(RuntimeEnvironment.getApplication()))
                .startCommand(0, 1);
        // The looper recycles each Message once it is handled, so a copy goes into the list, which
        // fills on the main thread.
        svc.addNewMsgClient(new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m)))));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.shutdown();
        device.close();
    }

    @Test
    public void readsThePortAndSendCommandGetsItsAck() throws Exception {
        assertTrue(svc.startSerialReader(3, "HSL", 115200));
        // The epoch is written only after the port is reported open, so it does not reach the port
        // before the reader holds it.
        NMEABoundServiceTest.waitFor(received, NMEABoundService.MSG_INPUT_OPENED, NMEADataClient.SUB_RAW_PORT);
        device.write(NMEABoundServiceTest.firstEpoch());
        GGAString gga = (GGAString) NMEABoundServiceTest.waitFor(received, NMEABoundService.MSG_NMEA_GGA_CHANGED, -1).obj;
        assertEquals(519.182, gga.getPosition().getZ(), 1e-6);
        assertEquals(63.5f, ((HDTString) NMEABoundServiceTest.waitFor(received, NMEABoundService.MSG_NMEA_HDT_CHANGED, -1).obj)
                .getHeading(), 1e-4);

        String cmd = "$PCFG,SAVE\r\n";
        // sendCommand blocks until the reply comes or its timeout runs out, so the device answers
        // from this thread. It reads exactly the 12 bytes of cmd, which ISO-8859-1 maps one to one
        // onto chars.
        Thread receiver = new Thread(() -> {
            try {
                if (new String(device.read(cmd.length(), 3000), StandardCharsets.ISO_8859_1).equals(cmd))
                    device.write("$PCFG,ACK,SAVE\r\n");
            } catch (Exception e) {
                // An error here ends only this thread; the test then sees CFG_NO_RESPONSE instead
                // of CFG_OK.
                throw new AssertionError(e);
            }
        });
        receiver.start();
        assertEquals(NMEADataServer.SEND_CFG_RESPONSE.CFG_OK, svc.sendCommand(cmd, "ACK,SAVE", 3000));
        // The receiver has finished, so nothing answers the second command below.
        receiver.join();
        // the device stays silent
        assertEquals(NMEADataServer.SEND_CFG_RESPONSE.CFG_NO_RESPONSE, svc.sendCommand(cmd, "ACK,SAVE", 300));
    }

    @Test
    public void deviceHangUpReportsInputClosed() throws Exception {
        assertTrue(svc.startSerialReader(3, "HSL", 115200));
        NMEABoundServiceTest.waitFor(received, NMEABoundService.MSG_INPUT_OPENED, NMEADataClient.SUB_RAW_PORT);
        // Closing the device end is the hang-up that the service must notice.
        device.close();
        NMEABoundServiceTest.waitFor(received, NMEABoundService.MSG_INPUT_CLOSED, NMEADataClient.SUB_RAW_PORT);
        assertTrue(svc.isDeviceOffline());
    }
}
