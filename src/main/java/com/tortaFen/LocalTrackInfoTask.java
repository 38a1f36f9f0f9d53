package com.tortaFen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, closes it, and hands the tags to its InfoCallback (null when none
 * can be read).
 */
final class LocalTrackInfoTask extends MetadataTask<AssetFileDescriptor>
{
	private final InfoCallback callback;

	LocalTrackInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read, and try-with-resources closes it whether or not tags
		// could be read.
		try(AssetFileDescriptor file = files[0])
		{
			// The offset and length select the asset's own bytes within the file the descriptor
			// refers to.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch(IOException | RuntimeException e)
		{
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
