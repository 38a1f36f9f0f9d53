package com.tortaFen;

/**
 * Receives the tags that LocalTrackInfoTask or RemoteTrackInfoTask read, on the main thread;
 * null when no tags could be read.
 */
interface InfoCallback
{
	/**
	 * Called once for each lookup that was not cancelled, on the main thread; info may be null.
	 */
	void onTrackInfo(TrackInfo info);
}
