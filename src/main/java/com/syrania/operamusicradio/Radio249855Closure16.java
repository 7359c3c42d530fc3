package com.syrania.operamusicradio;

final class Radio249855Closure16 implements TrackInfoCallback {
    final Radio249855 radio;
    final AudioItem item;

    Radio249855Closure16(Radio249855 radio249855, AudioItem audioItem) {
        this.radio = radio249855;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        Radio249855.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.radio.trackArtist = trackMetadata.artist;
            this.radio.trackAlbum = trackMetadata.album;
            this.radio.trackGenre = trackMetadata.genre;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackGenre = "";
        }
        this.radio.trackComment = "";
        this.radio.trackDescription = this.item.description;
        Radio249855.access$5000(this.radio);
        this.radio.trackInfoLoaded = true;
        Radio249855.access$5400(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
