package com.tortaFen;

/**
 * Shows the track info dialog with only the title and description, leaving all lookup fields
 * empty.
 */
final class TrackShowRunnable implements Runnable {
	final Audio598305 m_activity;
	final AudioItem m_track;
	TrackShowRunnable(Audio598305 audio, AudioItem track) {
		m_activity = audio;
		m_track = track;
	}
	@Override public final void run() {
		m_activity.removeDialog(3);
		Audio598305.clearPendingLookup(m_activity);
		// The scroll is reset before the fields are set here, unlike TrackInfoCallback,
		// which resets after refreshing.
		Audio598305.resetTrackInfoScroll(m_activity);
		m_activity.trackInfoTitle = m_track.title;
		m_activity.trackInfoArtist = "";
		m_activity.trackInfoAlbum = "";
		m_activity.trackInfoYear = "";
		m_activity.trackInfoShoutcast = "";
		m_activity.trackInfoDescription = m_track.description;
		Audio598305.refreshTrackInfoDisplay(m_activity);
		m_activity.showingTrackInfo = true;
		m_activity.showDialog(2);
	}
}
