/*
 * Runs Radio249860_PlaylistManager one intent at a time against a local StreamServer on port 8000
 * and records every broadcast it sends. setUp seeds the manager's loaded playlist with an empty
 * one that only carries a folder. EXPAND builds the playlist from the station's resource arrays,
 * fetching from the server, and saves it to FILE. LOAD reads FILE back when it is no older than
 * the given maximum age. The tests cover the expand, save and load round trip, a missing and a
 * stale file, an unreachable server, and a cancel that stops the next load.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

/**
 * A station's PlaylistManager driven by the intents its activity sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are prefixed with the station's package and name, while extras use the shared
     * PlaylistManager prefix.
     */
    private static final String PREFIX = "com.syrania.operamusicradio.Radio249860.PlaylistManager.";
    private static final String EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.";
    private static final String FILE = "Radio249860_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000).start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander collapsed = new Playlist.PlaylistExpander("com.syrania.operamusicradio.Radio249860", "Radio249860");
        // The expanded playlist is expected to keep this folder.
        collapsed.folder = "Radio249860/radio_playlist_889780_740234_249860";
        Radio249860_PlaylistManager.setLoadedPlaylist(collapsed.build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void handle(String action, Intent extras) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio249860_PlaylistManager.class).putExtras(extras);
        // handleIntent runs onHandleIntent on the test thread, and idling the main looper then
        // delivers the broadcasts it sent.
        Robolectric.buildIntentService(Radio249860_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * SAVE_AFTER_EXPANDING makes one EXPAND write FILE too, so PLAYLIST_SAVED follows
     * PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio249860_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio249860_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio249860_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio249860_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String lastAction() {
        // Returns the action after the prefix, such as "broadcast.PLAYLIST_SAVED".
        return received.get(received.size() - 1).getAction().substring(PREFIX.length());
    }

    private String lastStatus() {
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsThePlsSavesAndLoadsItBack() {
        handle("EXPAND", expandIntent());
        // Expanding is reported first and saving last.
        assertEquals("broadcast.PLAYLIST_EXPANDED", received.get(0).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        Playlist expanded = Radio249860_PlaylistManager.getLoadedPlaylist();
        // The expanded playlist holds one entry: the live stream the server lists.
        assertEquals(1, expanded.size());
        assertEquals("http://localhost:8000/radio249860", expanded.getUri(0));
        assertEquals("Radio 249860", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).type.isLive());
        assertEquals("Radio249860/radio_playlist_889780_740234_249860", expanded.folder);

        // Dropping the loaded playlist means the LOAD below has to read it from FILE.
        Radio249860_PlaylistManager.setLoadedPlaylist(null);
        // 86400000 ms is one day, far older than the file just written.
        handle("LOAD", loadIntent(86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, Radio249860_PlaylistManager.readStatus(app));
        // The playlist read back from FILE equals the one that was expanded.
        assertTrue(expanded.isEqualTo(Radio249860_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void loadReportsAStaleOrMissingFile() throws Exception {
        handle("LOAD", loadIntent(86400000L));
        // Nothing has been saved yet, so the load fails with NOT_FOUND.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());

        handle("EXPAND", expandIntent());
        // The 20 ms sleep makes the file just saved older than the 10 ms allowed next, so the load
        // fails with STALE.
        Thread.sleep(20);
        handle("LOAD", loadIntent(10L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());
    }

    @Test
    public void expandFailsWhenTheServerCannotBeReached() {
        // Stopping the server first makes the fetch fail, and the error must leave no playlist
        // file behind.
        server.stop();
        handle("EXPAND", expandIntent());
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", lastStatus());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsTheNextLoad() {
        handle("EXPAND", expandIntent());
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Radio249860_PlaylistManager.class);
        Radio249860_PlaylistManager manager = Robolectric.buildIntentService(Radio249860_PlaylistManager.class, cancel).create().get();
        // CANCEL goes through onStartCommand and is never handled by onHandleIntent, yet the LOAD
        // that this same instance handles next ends in CANCELLED_LOADING.
        manager.onStartCommand(cancel, 0, 1);
        // onHandleIntent is called directly, so the LOAD runs on this instance.
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtras(loadIntent(0L)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", lastStatus());
    }
}
