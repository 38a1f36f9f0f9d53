package com.tortaFen;

/**
 * One entry of an AudioCacheMap: the state of a track's download, whether its file is available,
 * the playback progress, and the file's name in the cache directory ("" until one is given).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean available;
	public int progress;
	/**
	 * "" and never null, because AudioCacheMap.write writes it with writeUTF.
	 */
	public String path = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
