package com.syrania.operamusicradio;

final class Radio250269Closure16 implements MetadataListener {
final Radio250269 activity;

    /**
     * The audio item for which the metadata is fetched
     */
final AudioItem audioItem;

/**
 * @param activity
 * 				the radio activity
 * @param audioItem
 * 				the item for which the metadata should be fetched	
 */
Radio250269Closure16(Radio250269 activity, AudioItem audioItem) {
	this.activity = activity;
	this.audioItem = audioItem;
}

/**
 * Shows the Track Info dialog containing the retrieved metadata
 * 
 * @param metadata
 * 				the retrieved metadata or null if none could be retrieved
 */
@Override
public final void onMetadata(TrackInfo metadata) {
	// Dialog 3 is removed before the track info dialog 2 is shown below.
	activity.removeDialog(3);

	Radio250269.clearPendingItem(activity);

	activity.trackInfoTitle = audioItem.title;

	if (metadata != null) {
		activity.trackInfoArtist = metadata.artist;
		activity.trackInfoAlbum = metadata.album;
		activity.trackInfoYear = metadata.year;
	}
	else {
		// Empty strings rather than null, so values from an earlier item never remain when no
		// metadata arrives.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	}

	// Cleared on both paths, since metadata supplies no value for it.
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = audioItem.description;
	Radio250269.resetTrackInfoScroll(activity);
	activity.showingTrackInfo = true;

	Radio250269.clearPendingTask(activity);
	// Track info dialog
	activity.showDialog(2);

	// The label separates this path from the fallback path's events.
	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
}
}
