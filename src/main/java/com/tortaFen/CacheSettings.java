package com.tortaFen;

/**
 * The app's cache settings: caching is allowed and on, and tracks left queued download again
 * when their list is shown.
 */
public class CacheSettings
{
	/**
	 * All three are constants: every call returns true.
	 */
	public static boolean isCacheAllowed()
	{
		return true;
	}

	public static boolean isCachingEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
