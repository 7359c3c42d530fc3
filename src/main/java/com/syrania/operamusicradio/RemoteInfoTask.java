/*
 * Reads metadata on a background thread and passes the result to the listener in onPostExecute: a
 * TrackInfo, or null when reading failed.
 */
package com.syrania.operamusicradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of an audio file on the web or a local path.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https addresses use the overload that takes a header map, which is
            // empty here. Anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onMetadata(info);
    }
}
