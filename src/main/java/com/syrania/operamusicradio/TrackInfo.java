/*
 * Copies three tags from a MediaMetadataRetriever into an immutable value, with fallbacks for a
 * missing artist or year. It also closes the retriever without letting a failed release escape.
 */
package com.syrania.operamusicradio;

import android.media.MediaMetadataRetriever;

/**
 * Metadata read from an audio file: artist, album and year ("" when absent).
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo from(MediaMetadataRetriever retriever) {
        // When the artist tag is absent, the album artist is tried next.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Takes the first four characters of the date tag, so "19870412" gives "1987". A
            // shorter or absent date leaves the year empty.
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new TrackInfo(orEmpty(artist), orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(year));
    }

    /**
     * Swallows any exception from release, so it can be called from a finally block without hiding
     * the result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to release.
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
