package com.dordarix.jefactorymp3;

import android.widget.Toast;

final class Audio485815$19 implements Runnable {
	
	final Audio485815 owner;
	
  Audio485815$19(Audio485815 audio) {
	  this.owner = audio;
    
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast in place of the track-info dialog.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
