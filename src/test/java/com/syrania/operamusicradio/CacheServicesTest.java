/*
 * Runs AudioCacheService and SetRingtoneService on a Phone, with a local HTTP server that serves
 * 50000 bytes as /aria.mp3, and records every broadcast by the last dotted part of its action.
 * cache starts the cache service with one action and one extra, then lets the phone run 300 ms so
 * the start is delivered and the download or file work can finish. The tests cover a download kept
 * through save, load and delete, a second download of the same file, a download from a path the
 * server does not serve, and setting a ringtone from an existing and from a missing file.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService and SetRingtoneService driven by the intents the station screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";
    /**
     * All-zero bytes; only the length matters, since it is compared with the downloaded file's
     * size.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Phone phone = new Phone();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which address reads back for each URI.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/aria.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is sent as the content length, so the response body has a fixed
            // size instead of being chunked.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction("com.syrania.operamusicradio." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so
                // "com.syrania.operamusicradio.AudioCache.broadcast.DOWNLOADED" is recorded as
                // "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // turnOff closes any screens and calls onDestroy on every service the phone created before
        // the server goes away.
        phone.turnOff();
        server.stop(0);
    }

    private String address(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void cache(String action, String extra, String value) {
        phone.app.startService(new Intent("com.syrania.operamusicradio.AudioCache.action." + action, null, phone.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        // Phone delivers started services only inside its steps, so without this run the intent
        // would never reach the service.
        phone.run(Duration.ofMillis(300));
    }

    @Test
    public void downloadKeepsTheFileThroughSaveAndLoadAndDeleteRemovesIt() throws Exception {
        String uri = address("/aria.mp3");
        cache("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        // Phone keeps one instance of this service across calls, so this is the same object that
        // handled the download.
        AudioCacheService service = (AudioCacheService) phone.service(AudioCacheService.class);
        assertTrue(service.isReady(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getCachePath(uri));
        assertEquals(AUDIO.length, file.length());

        cache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(broadcasts.contains("SAVED"));
        // Clearing the in-memory map for the filename means the LOAD_CACHE that follows has to
        // rebuild it from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        // The reloaded map points the URI at the same file the download wrote.
        assertEquals(file.getPath(), loaded.getPath(uri));

        cache("DELETE", "FROM_URI", uri);
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadingAFileAlreadyInTheCacheLeavesTheForeground() {
        String uri = address("/aria.mp3");
        cache("DOWNLOAD", "FROM_URI", uri);
        cache("DOWNLOAD", "FROM_URI", uri);
        // The second download adds no broadcast: the list still holds only the first DOWNLOADED.
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        // Handling a download for an already cached URI ends with the service out of the
        // foreground.
        assertTrue(shadowOf((AudioCacheService) phone.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void aDownloadFromABadAddressEndsInAnErrorAndNoFile() {
        // The server has no context for this path, so it answers with an error status instead of
        // audio.
        String uri = address("/missing.mp3");
        cache("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("ERROR"), broadcasts);
        AudioCacheService service = (AudioCacheService) phone.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    private void setRingtone(AudioItem item) {
        phone.app.startService(new Intent(phone.app, SetRingtoneService.class)
                .putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // A zero duration still makes exactly one step, which delivers the start and idles the
        // main looper for 100 ms.
        phone.run(Duration.ZERO);
    }

    @Test
    public void setRingtoneSetsTheDefaultRingtoneOrReportsAnError() throws Exception {
        // The file is written under the app's files directory first, so the first request has real
        // audio to point at.
        File track = new File(phone.app.getFilesDir(), "aria.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(AUDIO);
        }
        setRingtone(new AudioItem(track.getPath(), "Aria", "", AudioItem.TrackType.AUDIO));
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));

        setRingtone(new AudioItem(new File(phone.app.getFilesDir(), "none.mp3").getPath(), "None", "", AudioItem.TrackType.AUDIO));
        // broadcasts is never cleared here, so the missing file's ERROR follows the earlier
        // RINGTONE_SET.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts);
    }
}
