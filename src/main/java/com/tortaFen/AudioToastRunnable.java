package com.tortaFen;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be obtained.
 */
final class AudioToastRunnable implements Runnable {
	final Audio597859 m_this;
	AudioToastRunnable(Audio597859 audio) {
		m_this = audio; 
	}
	@Override public final void run() {
		m_this.removeDialog(3);
		Toast toast = Toast.makeText(m_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
