package com.tortaFen;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be obtained.
 */
final class ToastRunnable implements Runnable {
	final Audio598305 m_this;
	ToastRunnable(Audio598305 audio) {
		m_this = audio; 
	}
	@Override public final void run() {
		m_this.removeDialog(3);
		Toast toast = Toast.makeText(m_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
