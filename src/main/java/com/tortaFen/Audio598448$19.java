package com.tortaFen;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that track info could not be loaded.
 */
final class Audio598448$19 implements Runnable {
    final Audio598448 outer;
        
    Audio598448$19(Audio598448 outer) {
	this.outer = outer;
    }
 
    @Override
    public final void run() {
	this.outer.removeDialog(3);
	Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
