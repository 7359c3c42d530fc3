/*
 * Passes a stream-info lookup for one AudioItem back to its Radio249851 screen: results go to
 * showTrackInfo, and error codes -3 and -1 store the given title in lastBadHtml.
 */
package com.syrania.operamusicradio;

final class Radio249851Closure15 implements StreamInfoTask.ResultListener {
    final Radio249851 radio;
    final AudioItem audioItem;

    Radio249851Closure15( Radio249851 radio, AudioItem audioItem) {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ListenerStats trackInfo) {
        Radio249851.showTrackInfo(radio, audioItem, trackInfo);
    }

    @Override
    public final void onError(String title, int errCode) {
        // Any other error code is ignored.
        switch (errCode) {
            case -3:
            case -1:
                radio.lastBadHtml = title;
        }
    }
}
