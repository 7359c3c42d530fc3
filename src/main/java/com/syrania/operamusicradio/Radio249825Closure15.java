/*
 * Bridges a stream-info lookup for one AudioItem back to its Radio249825: a result goes to the
 * static showTrackInfo with the captured item, and an error may record its string.
 */
package com.syrania.operamusicradio;

final class Radio249825Closure15 implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio249825 radio;

    Radio249825Closure15(Radio249825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        Radio249825.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 both store the string in lastBadHtml; any other code leaves the radio
        // unchanged.
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
        }
    }
}
