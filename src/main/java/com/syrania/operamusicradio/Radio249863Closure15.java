/*
 * Relays a stream-info lookup for one audio item back to its Radio249863 owner: results go with
 * the item to showTrackInfo, while errors only store the returned text.
 */
package com.syrania.operamusicradio;

final class Radio249863Closure15 implements StreamInfoTask.ResultListener {
    final Radio249863 owner;
    final AudioItem item;

    Radio249863Closure15(Radio249863 _owner, AudioItem _object) {
        owner = _owner;
        item = _object;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Radio249863.showTrackInfo(owner, item, stats);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // only response codes -3 and -1 keep the received text
        if (responseCode == -3 || responseCode == -1) {
            // Any other code leaves the previously stored text unchanged.
            owner.lastBadTrackHtml = html;
        }
    }
}
