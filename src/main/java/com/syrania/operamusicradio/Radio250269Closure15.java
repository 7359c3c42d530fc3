package com.syrania.operamusicradio;

/**
 * Hands listener stats for one audio item to the track info display; error responses only update
 * the activity's last bad HTML.
 */
final class Radio250269Closure15 implements StreamInfoTask.ResultListener {
final Radio250269 activity;

    /**
     * The audio item for which the listener stats are requested
     */
final AudioItem audioItem;

/**
 * @param activity
 * 				the radio activity
 * @param audioItem
 * 				the item for which the listener stats should be populated
 */
Radio250269Closure15(Radio250269 activity, AudioItem audioItem) {
	this.activity = activity;
	this.audioItem = audioItem;
}

@Override
public final void onResult(ListenerStats stats) {
	Radio250269.showTrackInfo(activity, audioItem, stats);
}

@Override
public final void onError(String html, int resultCode) {
	// Only the responses for result codes -3 and -1 are kept
	if (resultCode == -3 || resultCode == -1)
	{
		// Other result codes leave the previously stored HTML untouched.
		activity.lastBadTrackInfoHtml = html;
	}
}
}
