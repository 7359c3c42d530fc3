package com.syrania.operamusicradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one station's playlist, with its current track and play order. Built by a
 * PlaylistExpander (from resources or by fetching playlist files) or read back by a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
    private static final Pattern PLS_KEY = Pattern.compile("[A-Za-z]+\\d*=.*");

    /** Playlist id: the class name of the activity that owns it. */
    public String id;
    public String name;
    /** Asset folder of the bundled tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int current = -1;
    private final long lastUpdated;

    Playlist(String id, String name, String folder, List<AudioItem> items, long lastUpdated) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Kept for the callers that call it before comparing playlists; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * Returns true if any of the tracks is a playlist file that must be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).needsExpansion() || isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        String path = file.toLowerCase();
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        current = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == current;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track: the same one when repeating it at the end of a track, a random other one
     * when shuffling, else the following one. Past the last track it starts again when asked by the user
     * or when repeating all tracks; otherwise there is no current track any more.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0 || (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int next = RANDOM.nextInt(size - 1);
            current = next >= current && current != -1 ? next + 1 : next;
        } else if (current + 1 < size) {
            current++;
        } else {
            current = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            current = (current <= 0 ? items.size() : current) - 1;
        }
    }

    /**
     * Returns true if the other playlist has the same id: it is the same station's playlist.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Returns true if the other object is a playlist with the same id, tracks and current track.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return matches(playlist) && current == playlist.current && items.equals(playlist.items);
    }

    /**
     * Builds a playlist from a station's resource arrays, or by expanding its playlist files.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), context.getClass().getName());
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /**
         * Adds one track per row of the four parallel arrays, as they are.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, fetching each playlist file (.pls or .m3u) over
         * HTTP and adding its entries in its place. A failed fetch leaves the expander in error, so
         * that build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type.needsExpansion() || isPlaylistFile(files[i])) {
                        addEntries(fetch(files[i]), titles[i], descriptions[i], type.expanded());
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.ERROR;
                }
            }
            return this;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            connection = http;
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                }
                return readAll(new InputStreamReader(http.getInputStream(), "UTF-8"));
            } finally {
                http.disconnect();
                connection = null;
            }
        }

        /**
         * Adds the entries of a PLS (FileN=, TitleN=) or M3U (#EXTINF:length,title before each uri) file.
         */
        private void addEntries(String text, String title, String description, AudioItem.TrackType type) {
            Map<Integer, String> uris = new TreeMap<>();
            Map<Integer, String> titles = new HashMap<>();
            String extinfTitle = null;
            for (String raw : text.split("\r?\n")) {
                String line = raw.trim();
                Matcher entry = PLS_ENTRY.matcher(line);
                if (entry.matches()) {
                    (entry.group(1).equalsIgnoreCase("file") ? uris : titles).put(Integer.valueOf(entry.group(2)), entry.group(3).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !PLS_KEY.matcher(line).matches()) {
                    uris.put(uris.size() + 1, line);
                    titles.put(uris.size(), extinfTitle);
                    extinfTitle = null;
                }
            }
            for (Map.Entry<Integer, String> uri : uris.entrySet()) {
                String entryTitle = titles.get(uri.getKey());
                items.add(new AudioItem(uri.getValue(), entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                        description, type));
            }
        }

        /**
         * Returns the playlist, or null if expanding failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.ERROR || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, name, folder, new ArrayList<>(items), System.currentTimeMillis());
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Cancels expanding, closing the connection of a fetch under way.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** Time the loaded playlist was built, in ms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; other failures throw IOException.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                json = new JSONObject(readAll(new InputStreamReader(in, "UTF-8")));
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Returns the playlist read by load().
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("folder", null), items, timestamp);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, unless cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                out.write(new JSONObject().put("timestamp", playlist.lastUpdated).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.current).put("items", array).toString());
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Unable to write " + filename, e);
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.ERROR;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(reader)) {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }
}
