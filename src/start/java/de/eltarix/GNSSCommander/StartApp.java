package de.eltarix.GNSSCommander;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.gnsscommander.R;
import de.eltarix.stubs.NtripCaster;
import de.eltarix.ui2.RecyclerPagerAdapter;

/**
 * The app's start in its host, Robolectric (mvn -B -q -Pstart test): MainApplication and ActivityMainApp with the
 * default source, the demo file, and the NTRIP caster stand-in on a free localhost port, the app's NTRIP host and
 * port settings pointing at it. After a few seconds it prints the status and position tabs and writes a PNG of the
 * main screen (path in the system property start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the caster take a free port. The caster is closed when the try block ends,
        // before the finally block shuts down the host.
        try (NtripCaster caster = new NtripCaster(0, null, null)) {
            caster.addStream("DEMO", "DEMO", "LOCAL", "DEU", 48.137, 11.575, "stand-in");
            // Settings are written and committed synchronously before the launch, so the app reads
            // them at start.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pkey_gprs_svr_host), "127.0.0.1")
                    .putString(app.getString(R.string.pkey_gprs_svr_port), String.valueOf(caster.getPort()))
                    .putString(app.getString(R.string.pkey_gprs_svr_mount), "DEMO").commit();
            System.out.println("NTRIP caster stand-in on 127.0.0.1:" + caster.getPort() + ", mount DEMO");

            ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
            // Gives the service, the demo source and the NTRIP connection time to fill the tabs.
            AppHost.runFor(5000);

            // Tab 0 is the status tab, tab 1 the position tab.
            RecyclerPagerAdapter tabs = (RecyclerPagerAdapter) ((ViewPager) activity.findViewById(R.id.base_awt_pager)).getAdapter();
            System.out.println("Status tab:");
            print(tabs.getItem(0).getView());
            System.out.println("Position tab:");
            print(tabs.getItem(1).getView());

            View screen = activity.getWindow().getDecorView();
            // Needs a laid-out window: createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/main-screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen: " + png.getAbsolutePath());
        } finally {
            AppHost.shutdown();
        }
    }

    /** Prints each line of a tab: its texts joined, e.g. "Source: Demo file". */
    private static void print(View view) {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Hidden TextViews fall to the else branch and print nothing. Nested groups print
            // their own lines before this group's line.
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
                texts.add(((TextView) child).getText().toString());
            else
                print(child);
        }
        if (!texts.isEmpty())
            System.out.println("  " + String.join(": ", texts));
    }
}
