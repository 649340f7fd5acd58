/*
 * Receives loaded track info for one audio item and fills the owner's track-info fields from it
 * before showing the track-info dialog; the item supplies the title and description.
 */
package com.dordarix.jefactorymp3;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio485815 owner;

  final AudioItem item;

  
  TrackInfoLoadedListener(Audio485815 audio,AudioItem audioItem) {
	  this.owner = audio;
	 
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // The progress dialog is removed before the info dialog is shown, so the two never show at
    // the same time.
    this.owner.removeDialog(Audio485815.DIALOG_GETTING_TRACK_INFO);
    Audio485815.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank rather than left
    // over from an earlier track.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    Audio485815.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Audio485815.clearPendingTrackInfoItem(this.owner);
    this.owner.showDialog(Audio485815.DIALOG_TRACK_INFO);
  }
}
