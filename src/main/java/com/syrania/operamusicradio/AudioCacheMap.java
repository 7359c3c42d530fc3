package com.syrania.operamusicradio;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's items by uri, and the directory that holds their downloaded files. Shared between
 * AudioCacheService and its loader, saver and updater services, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when the map has deleted a cached file that an item no longer uses.
     */
    public interface DeletionListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeletionListener deletionListener;
    public CacheBindingTask.StatusListener statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /**
     * Adds the other map's items that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean isReady(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).marked;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheBindingTask.StatusListener listener;
        synchronized (this) {
            CacheItem item = getItem(uri);
            items.put(uri, new CacheItem(state, item.marked, item.fileName, item.progress));
            listener = item.state != state ? statusCallback : null;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setMarked(String uri, boolean marked) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.state, marked, item.fileName, item.progress));
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.state, item.marked, item.fileName, progress));
    }

    /**
     * Gives the uri a new file name; the file it had before, if any, is deleted.
     */
    public void setPath(String uri, String fileName) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = getItem(uri);
            if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
                oldPath = getPath(uri);
            }
            items.put(uri, new CacheItem(item.state, item.marked, fileName, item.progress));
        }
        if (oldPath != null && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deletionListener != null) {
                deletionListener.onDeleted(uri, oldPath, deleted);
            }
        }
    }

    /**
     * Returns the path of the uri's file; a key that is not a uri of the map is taken as a file name in
     * the cache directory, or as a path when absolute.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name.startsWith("/") ? name : getDirectory() + name;
    }

    /**
     * The cache directory, with a trailing separator: the app's music folder in external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.syrania.operamusicradio/files/Music/audio_cache/";
    }

    /**
     * Returns a file name for the uri that no file in the cache directory has yet, keeping its extension.
     */
    public String makePath(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        String base = Integer.toHexString(uri.hashCode());
        String name = base + extension;
        for (int i = 1; new File(getDirectory() + name).exists(); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /**
     * Adds the items saved in the app-private file.
     */
    public void load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                    String uri = keys.next();
                    JSONObject item = saved.getJSONObject(uri);
                    items.put(uri, new CacheItem(CacheItem.CacheState.valueOf(item.getString("state")),
                            item.getBoolean("marked"), item.getString("fileName"), item.getInt("progress")));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    /**
     * Writes the items to the app-private file.
     */
    public void save(Context context, String filename) throws IOException {
        JSONObject saved = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    saved.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("marked", item.marked)
                            .put("fileName", item.fileName).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
    }
}
