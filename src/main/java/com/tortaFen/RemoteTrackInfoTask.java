package com.tortaFen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url and hands them to its InfoCallback (null when
 * none can be read).
 */
final class RemoteTrackInfoTask extends MetadataTask<String>
{
	private final InfoCallback callback;

	RemoteTrackInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		// A new retriever for each lookup, released in finally on every path.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// A url needs the form with headers; the plain form takes only file paths.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch(RuntimeException e)
		{
			// Failing to reach or read the url gives null, the same result as a file with no tags.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
