/*
 * Forwards a data result for one audio item to the owner's track-info display.
 */
package com.dordarix.jefactorymp3;

final class TrackInfoResultCallback implements ResultCallback {
  final Audio485815 owner;
  
  final AudioItem item;
  
  TrackInfoResultCallback(Audio485815 audio,AudioItem audioItem) {
	  this.owner = audio;
	  item = audioItem;
  }
  
  @Override
  public final void onResult(DataResult result) {
    Audio485815.showTrackInfoOf(this.owner, item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 fall through to store the message in lastBadHtml; every other code is
    // ignored.
    switch (code) {
      default:
        return;
      case -3:
      case -1:
    } 
    this.owner.lastBadHtml = message;
  }
}
