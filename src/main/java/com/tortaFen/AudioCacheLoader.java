package com.tortaFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new map and registers it under
 * that name; LOADED, FILE_NOT_FOUND or ERROR carries the request's extras, MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra("com.tortaFen.extra.FILENAME");
		// A fresh map is filled and registered only when the whole file reads, so a failed or
		// partial read registers nothing.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheMapSize(), null);
		String result = "LOADED";
		try(InputStream in = openFileInput(filename))
		{
			cacheMap.read(in);
			AudioCacheService.putCacheMap(filename, cacheMap);
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.tortaFen.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go along, so a receiver can tell which file and request the result
		// belongs to.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
