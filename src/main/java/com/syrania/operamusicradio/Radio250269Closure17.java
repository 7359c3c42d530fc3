package com.syrania.operamusicradio;

/**
 * Fallback for when metadata cannot be read. It fills the same fields as the metadata listener's
 * null case, so both paths must change together.
 */
final class Radio250269Closure17 implements Runnable {
final Radio250269 activity;

    /**
     * The audio item for which the track info is displayed
     */
final AudioItem audioItem;

/**
 * @param activity
 * 				the radio activity
 * @param audioItem
 * 				the item for which the track info should be displayed
 */
Radio250269Closure17(Radio250269 activity, AudioItem audioItem) {
	this.activity = activity;
	this.audioItem = audioItem;
}

/**
 * Shows the Track Info dialog without retrieved metadata
 */
@Override
public final void run() {
	activity.removeDialog(3);

	Radio250269.clearPendingItem(activity);

	Radio250269.clearPendingTask(activity);

	activity.trackInfoTitle = audioItem.title;
	// Blanked so fields from a previously shown track are not displayed.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = audioItem.description;
	Radio250269.resetTrackInfoScroll(activity);
	activity.showingTrackInfo = true;

	// Track info dialog
	activity.showDialog(2);

	// The label separates this path from "MediaMetadata" events.
	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
