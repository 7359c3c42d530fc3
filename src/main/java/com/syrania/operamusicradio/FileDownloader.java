/*
 * Fetches a uri over HTTP into a file, one queued request at a time on the IntentService worker
 * thread, and reports each stage by a local broadcast. Cancels skip the queue: onStartCommand
 * stores them in a shared map at once, and the copy loop polls that map, so a download already
 * under way can be stopped. Data goes to a .part file that is renamed to the target only on
 * success.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file (FROM_URI) over HTTP to a path in the audio cache (TO_PATH), one request at a time,
 * and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcasts that echo
 * the request's extras. The CANCEL action cancels the download of a uri requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.syrania.operamusicradio.FileDownloader.";
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Time of the last cancel request for each uri. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it waits in the queue, which
        // is what lets a running copy loop see the cancel. A later cancel for the same uri
        // replaces the earlier time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents are still queued by super.onStartCommand but have nothing left to do
        // here.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file counts as done unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        File part = new File(file.getPath() + ".part");
        broadcast("DOWNLOADING", request);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode());
                }
                String type = http.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are dropped before the check, so "text/html; charset=UTF-8" is looked
                // up as "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Not an audio file: " + type);
                }
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = http.getContentLength();
                long done = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(request)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                http.disconnect();
            }
            // Checked again because the loop also ends at end of stream; a cancel discards the
            // .part file instead of renaming it.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", request);
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Also catches the failed rename thrown above, so each failure deletes the partial
            // file and reports ERROR with the message.
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * A cancel counts only if it is no older than the request: a request stamped 100 is stopped by
     * a cancel at 150, not at 50. A request without TIMESTAMP counts as 0, so any stored cancel
     * stops it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    /**
     * Gives the action PREFIX + "broadcast." + name and copies the request's extras, so receivers
     * can tell which request it is.
     */
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
