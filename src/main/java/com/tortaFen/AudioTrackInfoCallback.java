package com.tortaFen;

/**
 * Fills Audio597859's track info fields from a lookup and shows dialog 2 in place of dialog 3.
 */
final class AudioTrackInfoCallback implements InfoCallback {
	final Audio597859 m_this;
	final AudioItem m_track;
	AudioTrackInfoCallback(Audio597859 audio, AudioItem track) {
		m_this = audio; 
		m_track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		m_this.removeDialog(3);
		Audio597859.clearTrackInfoDisplay(m_this);
		m_this.trackInfoTitle = m_track.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			m_this.trackInfoArtist = info.artist;
			m_this.trackInfoAlbum = info.album;
			m_this.trackInfoYear = info.year;
		} else {
			m_this.trackInfoArtist = "";
			m_this.trackInfoAlbum = "";
			m_this.trackInfoYear = "";
		}
		m_this.trackInfoShoutcast = "";
		m_this.trackInfoDescription = m_track.description;
		// The display is refreshed only after every field is assigned.
		Audio597859.refreshTrackInfoDisplay(m_this);
		m_this.showingTrackInfo = true;
		Audio597859.resetPlaybackState(m_this);
		m_this.showDialog(2);
	}
}
