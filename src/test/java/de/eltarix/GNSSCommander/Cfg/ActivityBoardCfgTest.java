package de.eltarix.GNSSCommander.Cfg;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.SerialDevice;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityBoardCfgTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    private static List<String> attributes(NodeList elements, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++)
            values.add(((Element) elements.item(i)).getAttribute(name));
        return values;
    }

    @Test
    public void listsBoardsAndSendsConfigurationToSerialDevice() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pkey_gpsin_read), "5").commit();
            ActivityController<ActivityMainApp> main = AppHost.launch(ActivityMainApp.class);
            AppHost.waitFor("the serial reader", 10000, () -> !AppHost.service.get().isDeviceOffline());
            ((NavigationView) main.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.mnu_nav_config, 0);
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            main.pause();
            ActivityBoardCfg screen = AppHost.launch(Robolectric.buildActivity(ActivityBoardCfg.class, started)).get();
            main.stop();

            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(app.getFilesDir(), "boards.xml")).getDocumentElement();
            NodeList boards = root.getElementsByTagName("board");
            Spinner boardView = screen.findViewById(R.id.spnBoardType);
            assertEquals(attributes(boards, "id"), items(boardView));
            Element board = (Element) boards.item(boards.getLength() - 1);
            NodeList configs = board.getElementsByTagName("config");
            boardView.setSelection(boards.getLength() - 1);
            AppHost.idle();
            Spinner configView = screen.findViewById(R.id.spnBoardConfig);
            assertEquals(attributes(configs, "id"), items(configView));
            configView.setSelection(configs.getLength() - 1);
            AppHost.idle();

            NodeList commands = ((Element) configs.item(configs.getLength() - 1)).getElementsByTagName("command");
            StringBuilder sent = new StringBuilder();
            for (int i = 0; i < commands.getLength(); i++)
                sent.append(commands.item(i).getTextContent().trim()).append("\r\n");
            assertEquals(sent.toString().trim().replace("\r\n", "\n"), ((TextView) screen.findViewById(R.id.txvBoardCommands)).getText().toString());
            screen.findViewById(R.id.btnBoardSend).performClick();
            assertEquals(sent.toString(), new String(device.read(sent.length(), 5000), StandardCharsets.ISO_8859_1));
            String answers = ((TextView) screen.findViewById(R.id.txvBoardAnswers)).getText().toString();
            assertEquals(commands.getLength(), answers.split("CFG_OK", -1).length - 1);
        }
    }
}
