/*
 * Callback for a StreamInfoTask started for one AudioItem: a result is passed with the radio and
 * item to Radio249865.showTrackInfo, while an error only records its message when the code
 * matches.
 */
package com.syrania.operamusicradio;

final class Radio249865Closure15
    implements StreamInfoTask.ResultListener
{
    final Radio249865 radio;
    final AudioItem item;

    Radio249865Closure15(Radio249865 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        Radio249865.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 store the message in radio.lastBadHtml; any other code returns with
        // no state changed.
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
    }
}
