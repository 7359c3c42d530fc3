/*
 * Listener for a stream info lookup on one audio item: a result goes to the outer radio's track
 * info display, and some errors keep the returned text.
 */
package com.syrania.operamusicradio;

final class Radio249841Closure15 implements StreamInfoTask.ResultListener {
    final Radio249841 outer;

    final AudioItem item;

    Radio249841Closure15(final Radio249841 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats trackInfo) {
        Radio249841.showTrackInfo(outer, this.item, trackInfo);
    }

    @Override
    public final void onError(final String buffer, final int respCode) {
        // Only codes -1 and -3 store the buffer in lastBadHtml; any other code leaves its previous
        // value.
        if (respCode != -1 && respCode != -3) {
            return;
        }

        outer.lastBadHtml = buffer;
    }
}
