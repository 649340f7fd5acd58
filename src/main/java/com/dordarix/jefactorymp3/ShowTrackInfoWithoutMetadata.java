/*
 * Posted as a task to show the track-info dialog using only the item's own title and description.
 * It removes the progress dialog, clears the pending task and item on the owner, and blanks the
 * artist, album, year and Shoutcast fields. It then resets scrolling and opens the dialog.
 */
package com.dordarix.jefactorymp3;

final class ShowTrackInfoWithoutMetadata implements Runnable {
  final AudioItem item;

final Audio485815 owner;
  
  ShowTrackInfoWithoutMetadata(Audio485815 audio,AudioItem audioItem) {
	  this.owner = audio;
	  item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(Audio485815.DIALOG_GETTING_TRACK_INFO);
    Audio485815.clearTrackInfoTask(this.owner);
    Audio485815.clearPendingTrackInfoItem(this.owner);
    this.owner.trackInfoTitle = item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    Audio485815.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio485815.DIALOG_TRACK_INFO);
  }
}
