package com.tortaFen;

/**
 * What a lookup found about a track: the tags of a file (title, artist, album, year), or the stats
 * of a live stream's Shoutcast server with the song it plays as the title.
 */
class TrackInfo
{
	/**
	 * Shared by every caller, with all fields null or 0.
	 */
	private static final TrackInfo NONE = new TrackInfo();

	String title;
	String artist;
	String album;
	String year;
	// 0 when the stream is offline, any other value when it is online.
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	String getSongTitle()
	{
		// Never null, so callers can show or concatenate it directly.
		return (title != null) ? title : "";
	}

	// The one instance that means "no information"; callers compare it by identity.
	static TrackInfo none()
	{
		return NONE;
	}
}
