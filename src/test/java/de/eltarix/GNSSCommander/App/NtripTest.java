package de.eltarix.GNSSCommander.App;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Dbg.ActivityExtended;
import de.eltarix.GNSSCommander.SerialDevice;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;
import de.eltarix.stubs.NtripCaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NTRIP through the service as the app joins it, against the caster stand-in on 127.0.0.1. The connect and the
 * RTCM routing are licence-gated: these tests begin just past the gate, calling the service's own NMEADataServer
 * natives (the last test shows the gate refusing on the public path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")     // a screen that shows the status tab's NTRIP row
public class NtripTest {
    private static final String GGA = "$GNGGA,101500.00,4808.2292400,N,01134.5229200,E,1,21,0.70,519.182,M,47.6,M,,*42\r\n";
    private NtripCaster caster;

    @After
    public void tearDown() throws Exception {
        AppHost.shutdown();
        if (caster != null)
            caster.close();
    }

    /** A caster with the stream MOUNT (login user/secret) and the app's NTRIP settings pointing at it. */
    private void casterAndSettings(String source) throws Exception {
        caster = new NtripCaster(0, "user", "secret");
        caster.addStream("MOUNT", "Munich", "LOCAL", "DEU", 48.14, 11.58, "stand-in");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pkey_gpsin_read", source).putBoolean("pkey_gpsin_serial_fwd_rtcm", true)
                .putString("pkey_gprs_svr_host", "127.0.0.1").putString("pkey_gprs_svr_port", "" + caster.getPort())
                .putString("pkey_gprs_svr_mount", "MOUNT").putString("pkey_gprs_cfg_user", "user")
                .putString("pkey_gprs_cfg_pwd", "secret").commit();
    }

    /** Calls a private native of the service's NMEADataServer with its handle: the step just past the licence gate. */
    private static Object pastGate(String name, Object... args) throws Exception {
        Field f = NMEABoundService.class.getDeclaredField("m_NMEAServer");
        f.setAccessible(true);
        Object server = f.get(AppHost.service.get());
        Field ptr = server.getClass().getSuperclass().getDeclaredField("m_PtrNative");
        ptr.setAccessible(true);
        Object[] all = new Object[args.length + 1];
        all[0] = ptr.get(server);
        System.arraycopy(args, 0, all, 1, args.length);
        for (Method m : server.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(server, all);
            }
        throw new AssertionError(name);
    }

    private static void connect(int port, String mount, String pwd) throws Exception {
        assertEquals(true, pastGate("jniLoadNtripData", "127.0.0.1", (short) port, mount, "user", pwd, true));
    }

    /** An RTCM 3 frame of the given message number and payload length, with a CRC-24Q. */
    static byte[] frame(int number, int len) {
        Rtcm frame = new Rtcm(number).put(0, 4);
        for (int i = 2; i < len; i++)
            frame.put(i * 37 & 0xFF, 8);
        return frame.frame();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** The main screen's NTRIP row. */
    private static View ntripRow(ActivityMainApp activity) {
        View v = activity.findViewById(R.id.info_ntrip_mount);
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectShowsOpenedRoutesRtcmToSerialInOrderAndDisconnects() throws Exception {
        casterAndSettings("5");
        try (SerialDevice device = new SerialDevice()) {
            ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
            NMEABoundService service = AppHost.service.get();
            AppHost.waitFor("serial GGA", 10000, () -> {
                try {
                    device.write(GGA);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return !service.isDeviceOffline() && service.getCurrentLocation() != null;
            });
            assertEquals(true, pastGate("jniRouteRTCMtoSerial", 3, "HSL"));
            connect(caster.getPort(), "MOUNT", "secret");
            View row = ntripRow(activity);
            AppHost.waitFor("NTRIP opened", 10000, () -> caster.clients("MOUNT") == 1 && activity.isNtripConnected()
                    && icon(row, R.id.icon_ntrip_status) == R.drawable.ic_ntrip_info_online_black_24dp);
            assertEquals(R.drawable.ic_ntrip_disconnect_white_36dp, icon(row, R.id.imvConnect));

            byte[] rtcm = concat(frame(1005, 19), frame(1077, 300), frame(1230, 4), frame(1087, 200));
            caster.feed("MOUNT", Arrays.copyOfRange(rtcm, 0, 7));
            caster.feed("MOUNT", Arrays.copyOfRange(rtcm, 7, 400));
            caster.feed("MOUNT", Arrays.copyOfRange(rtcm, 400, rtcm.length));
            assertArrayEquals(rtcm, device.read(rtcm.length, 5000));
            AppHost.waitFor("GGA at the caster", 5000, () -> caster.getGgaLines().contains(GGA.trim()));

            // the row's button disconnects: NTRIP closed
            row.findViewById(R.id.imvConnect).performClick();
            // the row follows the service's status message
            AppHost.waitFor("NTRIP closed", 10000, () -> caster.clients("MOUNT") == 0 && !activity.isNtripConnected()
                    && icon(row, R.id.icon_ntrip_status) == R.drawable.ic_ntrip_info_offline_black_24dp);
        }
    }

    @Test
    public void wrongMountPointWrongPasswordAndNoCasterReportTheirFailures() throws Exception {
        casterAndSettings("1");
        ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Object[][] cases = {{caster.getPort(), "NOPE", "secret", R.string.msg_ntrip_conn_wrong_mountpoint},
                {caster.getPort(), "MOUNT", "wrong", R.string.msg_ntrip_conn_wrong_mountpoint},
                {closedPort, "MOUNT", "secret", R.string.msg_ntrip_conn_error}};
        for (Object[] c : cases) {
            int shown = ShadowToast.shownToastCount();
            connect((Integer) c[0], (String) c[1], (String) c[2]);
            String expected = activity.getString((Integer) c[3]);
            AppHost.waitFor("failure of " + c[1] + "/" + c[2], 10000, () -> ShadowToast.shownToastCount() > shown
                    && expected.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.isNtripConnected());
            assertEquals(0, caster.clients("MOUNT"));
        }
    }

    @Test
    public void rtcmMessageListNamesTheValidFramesReceived() throws Exception {
        casterAndSettings("1");
        AppHost.launch(ActivityMainApp.class);
        ActivityExtended activity = AppHost.launch(ActivityExtended.class).get();
        connect(caster.getPort(), "MOUNT", "secret");
        AppHost.waitFor("NTRIP opened", 10000, () -> caster.clients("MOUNT") == 1);
        byte[] badCrc = frame(1033, 20);
        badCrc[25] ^= 1;
        caster.feed("MOUNT", concat("garbage".getBytes(), frame(1005, 19), badCrc, frame(1077, 300),
                new byte[]{(byte) 0xD3, 0x7F}, frame(1230, 4), frame(1077, 280)));
        TextView list = activity.findViewById(R.id.info_ntrip_rtcm_msgs);
        AppHost.waitFor("message list", 10000, () -> "{\"1005\":1,\"1077\":2,\"1230\":1}".equals(list.getText().toString()));
    }

    @Test
    public void licenceGateRefusesNtripAndRouting() throws Exception {
        casterAndSettings("1");
        ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
        ntripRow(activity).findViewById(R.id.imvConnect).performClick();
        assertEquals(activity.getString(R.string.msg_demo_unavailable), ShadowToast.getTextOfLatestToast());
        NMEABoundService service = AppHost.service.get();
        assertFalse(service.loadNtripData("127.0.0.1", (short) caster.getPort(), "MOUNT", "user", "secret", true));
        assertFalse(service.routeRTCMtoSerial(3, "HSL"));
        assertFalse(activity.isNtripConnected());
        assertEquals(0, caster.clients("MOUNT"));
    }
}
