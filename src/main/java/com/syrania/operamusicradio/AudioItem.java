package com.syrania.operamusicradio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset, an audio file or URL, or a live stream.
 */
public final class AudioItem implements Parcelable {
    /**
     * Kind of track, named as in the stations' track_types arrays.
     */
    public enum TrackType {
        ASSET(false, false),
        AUDIO(false, false),
        AUDIO_PLAYLIST(false, true),
        STREAM(true, false),
        STREAM_PLAYLIST(true, true);

        private final boolean live;
        private final boolean expansion;

        TrackType(boolean live, boolean expansion) {
            this.live = live;
            this.expansion = expansion;
        }

        /**
         * Returns true for a live stream, which has no duration and cannot be saved.
         */
        public boolean isLive() {
            return live;
        }

        /**
         * Returns true for a playlist file (.pls, .m3u) that must be fetched and expanded into its entries.
         */
        public boolean needsExpansion() {
            return expansion;
        }

        /**
         * Type of the entries a playlist file of this type expands to.
         */
        TrackType expanded() {
            return live ? STREAM : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.AUDIO);

    public final String uri;
    public final String title;
    public final String description;
    // No playlist source names the artist, album or year of a track.
    public final String artist = "";
    public final String album = "";
    public final String year = "";
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Returns the shared empty item, which is the same track as no other.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns true when both items denote the same track (the same uri).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Returns true for an on-demand file on the web, which can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.AUDIO && isShareable();
    }

    /**
     * Returns true when the uri is a web address worth sharing with the track's title.
     */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) * 31 + type.hashCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject o) throws JSONException {
        return new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                TrackType.valueOf(o.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
