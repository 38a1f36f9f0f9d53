package com.tortaFen;

/**
 * Forwards track-info lookup results to Audio597859 for the given track.
 */
final class AudioLoadCallback implements ShoutcastMetadataTask.AudioResultListener {
	final Audio597859 m_activity;
	final AudioItem m_track;
	AudioLoadCallback(Audio597859 audio, AudioItem track) {
		m_activity = audio;
		m_track = track;
	}
	@Override public final void onResult(TrackInfo result) {
		m_activity.showTrackInfo(m_track, result);
	}
	@Override public final void onError(String url, int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 keep the url; other codes are ignored.
		case -3:
		case -1:
			m_activity.lastBadUrl = url;
			break;
		}
	}
}
