package com.tortaFen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track information lookups. A screen keeps the running one to cancel it; a
 * cancelled lookup calls back nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
	// Reads the tags of the retriever's data source; null when it has none of them.
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// One tag is enough to keep the info, and the missing ones stay null.
		if((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null)) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		// A failure to release is only logged, so it never replaces the lookup's result.
		try {
			retriever.release();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
