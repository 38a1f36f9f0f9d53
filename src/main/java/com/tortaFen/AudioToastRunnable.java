/*
 * Closes the activity's getting-track-info dialog and shows a long toast that the track info could
 * not be fetched.
 */
package com.tortaFen;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	final Audio597859 m_activity;
	AudioToastRunnable(Audio597859 audio) {
		m_activity = audio;
	}
	@Override public final void run() {
		m_activity.removeDialog(Audio597859.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(m_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
