/*
 * Receives the outcome of a stream-info lookup for one audio item, passing a result to
 * Radio249829.showTrackInfo together with the stored radio and item.
 */
package com.syrania.operamusicradio;

final class Radio249829Closure15 implements StreamInfoTask.ResultListener {
  final Radio249829 radio;

  final AudioItem item;

  Radio249829Closure15(Radio249829 radio, AudioItem paramAudioItem) {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ListenerStats result) {
    Radio249829.showTrackInfo(radio, item, result);
  }
  
  @Override
public final void onError(String html, int code) {
    // Any other error code leaves lastBadTrackInfo unchanged, and no error is shown.
    if (code == -3 || code == -1) {
      // Remember the response that came with one of these error codes
      radio.lastBadTrackInfo = html;
    }
  }
}
