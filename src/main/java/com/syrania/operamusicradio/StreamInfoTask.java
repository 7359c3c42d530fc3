package com.syrania.operamusicradio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the 7.html listener statistics of the SHOUTcast server that serves a live stream.
 */
final class StreamInfoTask extends TrackInfoTask<String, ListenerStats> {
    /** The server answered, but not with a 7.html page: it is not a SHOUTcast v1 server. */
    static final int ERROR_BAD_HTML = -1;
    /** The server could not be reached or read; it may answer later. */
    static final int ERROR_IO = -2;
    /** The server refused the page, or the address is unusable. */
    static final int ERROR_HTTP = -3;
    private static final int MAX_CHARS = 4096;

    /**
     * Receives, on the main thread, an error (with the stream's url) if there was one, then the result:
     * the statistics, or ListenerStats.empty() after an error.
     */
    interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                try (Reader in = new InputStreamReader(http.getInputStream(), "UTF-8")) {
                    char[] buffer = new char[1024];
                    for (int n; page.length() < MAX_CHARS && (n = in.read(buffer)) > 0; ) {
                        page.append(buffer, 0, n);
                    }
                }
                ListenerStats stats = ListenerStats.parse(page.toString());
                if (stats == null) {
                    error = ERROR_BAD_HTML;
                }
                return stats;
            } finally {
                http.disconnect();
            }
        } catch (MalformedURLException e) {
            error = ERROR_HTTP;
        } catch (IOException e) {
            error = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResult(stats != null ? stats : ListenerStats.empty());
    }
}
