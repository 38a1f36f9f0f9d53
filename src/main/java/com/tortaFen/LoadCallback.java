package com.tortaFen;

/**
 * Forwards track-info lookup results to Audio598305 for the given track.
 */
final class LoadCallback implements ShoutcastMetadataTask.AudioResultListener {
	final Audio598305 m_this;
	final AudioItem m_track;
	LoadCallback(Audio598305 audio, AudioItem track) {
		m_this = audio; 
		m_track = track;
	}
	@Override public final void onResult(TrackInfo result) {
		m_this.showTrackInfo(m_track, result);
	}
	@Override public final void onError(String html, int errorcode) {
		switch (errorcode) {
		// Only error codes -3 and -1 keep the returned html; other codes are ignored.
		case -3:
		case -1:
			m_this.lastHtml = html;
			break;
		}
	}
}
