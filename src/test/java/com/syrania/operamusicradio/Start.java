/*
 * Runs the whole app by hand against the local StreamServer, reading the results back from the
 * views rather than checking them. The server is stopped in a finally block, so port 8000 is
 * released even when opening a screen or writing a file throws. The dashboard and an optional
 * station screen each go through save(). save first lets the main looper finish pending work, then
 * renders the window at a fixed 480 by 800 size.
 */
package com.syrania.operamusicradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import stubs.StreamServer;

/**
 * Starts the app (not a test: it asserts nothing). Runs the stand-in stream server, launches
 * Dashboard_000 on Robolectric, prints the stations it lists and saves target/dashboard.png; with
 * -Dstation=RadioNNNNNN it then taps that station, prints the rows of its playlist once shown and saves
 * target/RadioNNNNNN.png. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(8000).start();
        try {
            Phone phone = new Phone();
            Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
            // This assumes the dashboard's content view has a ListView as its first child; any
            // other layout fails here with a ClassCastException.
            ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Dashboard_000:");
            // getCount comes from the adapter, so every station is printed, including rows
            // scrolled out of view.
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            save(dashboard, "target/dashboard.png");
            String station = System.getProperty("station");
            // Leaving the property unset or empty stops the run after the dashboard.
            if (station != null && station.length() > 0) {
                // The class is looked up in this class's package, so Radio249860 becomes
                // com.syrania.operamusicradio.Radio249860. An unknown name throws
                // ClassNotFoundException, and a class that is not an Activity fails in asSubclass.
                Activity screen = phone.openStation(Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class));
                RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
                System.out.println(station + " (" + ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle() + "):");
                // getChildCount counts only the rows laid out, so only the visible rows are
                // printed.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.audio_row_title)).getText());
                }
                save(screen, "target/" + station + ".png");
            }
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String file) throws IOException {
        // Idling first lets work posted to the main thread reach the views before they are
        // measured and drawn.
        shadowOf(activity.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // Measuring and laying out with EXACTLY specs gives the same 480 by 800 image whatever
        // size the test window has.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
