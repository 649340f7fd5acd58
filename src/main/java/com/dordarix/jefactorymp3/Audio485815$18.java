package com.dordarix.jefactorymp3;

final class Audio485815$18 implements Runnable {
  final AudioItem item;

final Audio485815 owner;
  
  Audio485815$18(Audio485815 audio,AudioItem audioItem) {
	  this.owner = audio;
	  item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio485815.access$5300(this.owner);
    Audio485815.access$5500(this.owner);
    this.owner.trackInfoTitle = item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    Audio485815.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
