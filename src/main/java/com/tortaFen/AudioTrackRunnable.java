package com.tortaFen;

/**
 * Shows the track info dialog with only the title and description, leaving all lookup fields
 * empty.
 */
final class AudioTrackRunnable implements Runnable {
	final Audio597859 m_this;
	final AudioItem m_track;
	AudioTrackRunnable(Audio597859 audio, AudioItem track) {
		m_this = audio; 
		m_track = track;
	}
	@Override public final void run() {
		m_this.removeDialog(3);
		Audio597859.clearTrackInfoDisplay(m_this);
		// The playback state is reset before the fields are set here, unlike
		// AudioTrackInfoCallback, which resets after refreshing.
		Audio597859.resetPlaybackState(m_this);
		m_this.trackInfoTitle = m_track.title;
		m_this.trackInfoArtist = "";
		m_this.trackInfoAlbum = "";
		m_this.trackInfoYear = "";
		m_this.trackInfoShoutcast = "";
		m_this.trackInfoDescription = m_track.description;
		Audio597859.refreshTrackInfoDisplay(m_this);
		m_this.showingTrackInfo = true;
		m_this.showDialog(2);
	}
}
