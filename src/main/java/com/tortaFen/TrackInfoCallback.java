/*
 * Handles a finished track-info lookup for Audio598305: it removes dialog 3, clears the pending
 * lookup, fills the track-info fields from the track and the result, refreshes the display and
 * shows dialog 2.
 */
package com.tortaFen;

final class TrackInfoCallback implements InfoCallback {
	final Audio598305 m_activity;
	final AudioItem m_track;
	TrackInfoCallback(Audio598305 audio, AudioItem track) {
		m_activity = audio;
		m_track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		m_activity.removeDialog(3);
		Audio598305.clearPendingLookup(m_activity);
		m_activity.trackInfoTitle = m_track.title;
		// With a null result, artist, album and year are set empty instead.
		if (info != null) {
			m_activity.trackInfoArtist = info.artist;
			m_activity.trackInfoAlbum = info.album;
			m_activity.trackInfoYear = info.year;
		} else {
			m_activity.trackInfoArtist = "";
			m_activity.trackInfoAlbum = "";
			m_activity.trackInfoYear = "";
		}
		m_activity.trackInfoShoutcast = "";
		m_activity.trackInfoDescription = m_track.description;
		Audio598305.refreshTrackInfoDisplay(m_activity);
		m_activity.showingTrackInfo = true;
		Audio598305.resetTrackInfoScroll(m_activity);
		m_activity.showDialog(2);
	}
}
