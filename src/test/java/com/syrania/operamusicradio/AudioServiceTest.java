/*
 * Drives AudioService through the action intents the station screens send, under Robolectric, and
 * checks the local broadcasts each one causes. setUp registers a receiver that records every
 * broadcast as its action suffix plus its state or now-playing text, then creates the service and
 * gives it a two-stream playlist. send clears the record, hands one intent straight to
 * onStartCommand, runs the main looper for a second and returns what was broadcast. The single
 * test steps through play, pause, resume, next, previous and stop, and compares each step's
 * broadcasts in order.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService playing a playlist through the action intents the station screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.syrania.operamusicradio.broadcast.";
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports a duration of 600000 ms (ten minutes) and takes 100 ms to prepare,
        // so the one-second idle in send always gets past Preparing to Playing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED"}) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast carrying a category the filter lacks is not delivered, so the default
        // category is accepted here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                // At most one extra is appended and STATE is checked first, giving entries such as
                // "STATE_CHANGED Paused" or "NOW_PLAYING_TEXT_CHANGED One".
                if (intent.hasExtra(EXTRA + "STATE")) {
                    name += " " + intent.getStringExtra(EXTRA + "STATE");
                } else if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) {
                    name += " " + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                }
                events.add(name);
            }
        }, filter);
        // The service is only created, never started; each action reaches it through send calling
        // onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("com.syrania.operamusicradio.Radio249860", "Radio249860")
                .expand(new String[] {"http://localhost:8000/one", "http://localhost:8000/two"}, new String[] {"One", "Two"},
                        new String[] {"", ""}, new String[] {"STREAM", "STREAM"})
                .build());
    }

    private List<String> send(String action, int trackIndex) {
        events.clear();
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means no TRACK_INDEX extra is sent, as for pause, next, previous and
        // stop.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // One second of looper time covers the 100 ms preparation and anything the service posts
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A copy is returned because the next send clears the shared list.
        return new ArrayList<>(events);
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
                send(service.getPlayAction(), 0));
        assertEquals("One", service.getNowPlayingText());

        assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
        // Play on the paused current track only resumes: a single Playing, with no TRACK_CHANGED
        // or Preparing.
        assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));

        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
                send(service.getNextAction(), -1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Previous from index 1 returns to index 0 and prepares "One" again.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
                send(service.getPreviousAction(), -1));

        assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
        // After stop the service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }
}
