package com.dordarix.jefactorymp3;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	
	final Audio485815 owner;
	
  TrackInfoFailureToast(Audio485815 audio) {
	  this.owner = audio;
    
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast in place of the track-info dialog.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
