/*
 * Removes the activity's dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.tortaFen;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Audio598305 m_activity;
	ToastRunnable(Audio598305 audio) {
		m_activity = audio;
	}
	@Override public final void run() {
		m_activity.removeDialog(3);
		Toast.makeText(m_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
