package com.dordarix.jefactorymp3;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	
	final Audio485815 owner;
	
  TrackInfoFailureToast(Audio485815 audio) {
	  this.owner = audio;
    
  }
  
  @Override
  public final void run() {
    // Dismisses the progress dialog and shows a long toast in place of the track-info dialog.
    this.owner.removeDialog(Audio485815.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
