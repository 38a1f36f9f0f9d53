package com.tortaFen;

/**
 * Shows the track info dialog with only the title and description, leaving all lookup fields
 * empty.
 */
final class TrackShowRunnable implements Runnable {
	final Audio598305 m_this;
	final AudioItem m_track;
	TrackShowRunnable(Audio598305 audio, AudioItem track) {
		m_this = audio; 
		m_track = track;
	}
	@Override public final void run() {
		m_this.removeDialog(3);
		Audio598305.clearTrackInfoDisplay(m_this);
		// The playback state is reset before the fields are set here, unlike TrackInfoCallback,
		// which resets after refreshing.
		Audio598305.resetPlaybackState(m_this);
		m_this.trackInfoTitle = m_track.title;
		m_this.trackInfoArtist = "";
		m_this.trackInfoAlbum = "";
		m_this.trackInfoYear = "";
		m_this.trackInfoShoutcast = "";
		m_this.trackInfoDescription = m_track.description;
		Audio598305.refreshTrackInfoDisplay(m_this);
		m_this.showingTrackInfo = true;
		m_this.showDialog(2);
	}
}
