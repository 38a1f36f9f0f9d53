/*
 * Shows the track-info dialog for a track with no lookup result: it closes the waiting dialog,
 * clears the pending lookup, takes title and description from the track, blanks the other fields
 * and refreshes the display.
 */
package com.tortaFen;

final class AudioTrackRunnable implements Runnable {
	final Audio597859 m_activity;
	final AudioItem m_track;
	AudioTrackRunnable(Audio597859 audio, AudioItem track) {
		m_activity = audio;
		m_track = track;
	}
	@Override public final void run() {
		m_activity.removeDialog(Audio597859.DIALOG_GETTING_TRACK_INFO);
		Audio597859.clearPendingLookup(m_activity);
		// The scroll is reset before the fields are set here, unlike
		// AudioTrackInfoCallback, which resets after refreshing.
		Audio597859.resetTrackInfoScroll(m_activity);
		m_activity.trackInfoTitle = m_track.title;
		m_activity.trackInfoArtist = "";
		m_activity.trackInfoAlbum = "";
		m_activity.trackInfoYear = "";
		m_activity.trackInfoShoutcast = "";
		m_activity.trackInfoDescription = m_track.description;
		Audio597859.refreshTrackInfoDisplay(m_activity);
		m_activity.showingTrackInfo = true;
		m_activity.showDialog(Audio597859.DIALOG_SHOW_TRACK_INFO);
	}
}
