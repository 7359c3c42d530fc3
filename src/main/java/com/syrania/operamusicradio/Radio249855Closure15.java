/*
 * Passes a StreamInfoTask result for one AudioItem on to Radio249855.showTrackInfo, along with the
 * captured radio and item.
 */
package com.syrania.operamusicradio;

final class Radio249855Closure15 implements StreamInfoTask.ResultListener {
    final Radio249855 radio;
    final AudioItem item;

    Radio249855Closure15(Radio249855 radio249855, AudioItem audioItem) {
        this.radio = radio249855;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats trackInfo) {
        Radio249855.showTrackInfo(this.radio, this.item, trackInfo);
    }

    @Override
    public final void onError(String path, int status) {
        // Only statuses -3 and -1 store the path in lastBadHtml; any other error status is
        // ignored.
        if (status != -3 && status != -1) return;
        this.radio.lastBadHtml = path;
    }
}
