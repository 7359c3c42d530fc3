/*
 * Checks ListenerStats.parse on 7.html bodies directly. Also runs StreamInfoTask against a
 * StreamServer whose statistics page answers 404, recording each callback in the order it arrives.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

/**
 * Reading a SHOUTcast server's 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    @Test
    public void parsesOnlyASevenFieldNumericLine() {
        // The fields are current, status, peak, max, unique, bitrate and title. Everything after
        // the sixth comma is the title, with &amp; decoded, so the commas inside it survive.
        ListenerStats stats = ListenerStats.parse("<html><body>3,1,5,32,2,128,Verdi, Aida &amp; more</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Verdi, Aida & more", stats.getSongTitle());
        // Six fields, a non-numeric field or a line that is not HTML each give null.
        assertNull(ListenerStats.parse("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(ListenerStats.parse("<html><body>3,1,five,32,2,128,Aida</body></html>"));
        assertNull(ListenerStats.parse("ICY 200 OK"));
    }

    @Test
    public void anHttpErrorGivesTheStreamUrlThenTheEmptyResult() throws Exception {
        StreamServer server = new StreamServer(8000).start();
        server.statisticsPage = false;
        List<Object> calls = new ArrayList<>();
        try {
            new StreamInfoTask(new StreamInfoTask.ResultListener() {
                @Override
                public void onResult(ListenerStats stats) {
                    calls.add(stats);
                }

                @Override
                public void onError(String url, int code) {
                    calls.add(url + " " + code);
                }
            }).execute("http://localhost:8000/radio249860").get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
        assertEquals(2, calls.size());
        // onError comes first with the URL and -3. Then onResult receives the shared empty
        // instance, not a new object.
        assertEquals("http://localhost:8000/radio249860 -3", calls.get(0));
        assertSame(ListenerStats.empty(), calls.get(1));
    }
}
