package com.syrania.operamusicradio;

final class Radio249849Closure16 implements MetadataListener {
    final Radio249849 radio;
    final AudioItem item;

    Radio249849Closure16(Radio249849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio249849.access$5200(this.radio);
        this.radio.mediaMetadataTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.mediaMetadataArtist = trackInfo.artist;
            this.radio.mediaMetadataAlbum = trackInfo.album;
            this.radio.mediaMetadataYear = trackInfo.year;
        } else {
            this.radio.mediaMetadataArtist = "";
            this.radio.mediaMetadataAlbum = "";
            this.radio.mediaMetadataYear = "";
        }
        this.radio.mediaMetadataShoutcast = "";
        this.radio.mediaMetadataDescription = this.item.description;
        Radio249849.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio249849.access$5400(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
