/*
 * Relays a stream-info lookup's outcome for one audio item to the outer screen: results go to its
 * track-info display, and some errors record the link.
 */
package com.syrania.operamusicradio;

final class Radio249854Closure15 implements StreamInfoTask.ResultListener {
    final Radio249854 outer;

    final AudioItem item;

    Radio249854Closure15(final Radio249854 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats trackInfo) {
        Radio249854.showTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onError(final String link, final int error) {
        // Codes -3 and -1 store the link in lastBadHtml; any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                outer.lastBadHtml = link;
                return;
            default:
                return;
        }
    }
}
