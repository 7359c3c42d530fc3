package com.syrania.operamusicradio;

import android.text.Html;

/**
 * The listener statistics of a SHOUTcast v1 server, as its 7.html gives them:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(new int[6], "");

    final int currentListeners;
    /** Not 0 when the stream's source is connected. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    private ListenerStats(int[] values, String songTitle) {
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no statistics".
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, or returns null if it is not one.
     */
    static ListenerStats parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(values, Html.fromHtml(fields[6]).toString().trim());
    }
}
