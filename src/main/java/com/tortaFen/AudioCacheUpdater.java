package com.tortaFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a download that belongs to another cache file (AUDIO_CACHE_FILENAME):
 * that file's map, as registered or else as saved, marks KEY downloaded at PATH and is saved
 * again. SAVED or ERROR carries the request's extras, the autoplay ones too.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// AudioCacheService starts this as a foreground service, on its notification channel.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// Any other action is ignored and gets no broadcast.
		if(!"com.tortaFen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
			return;
		}
		String filename = request.getStringExtra("com.tortaFen.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.tortaFen.extra.KEY");
		String result = "SAVED";
		// A registered map is updated in place, so its holders see the change as well.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		try
		{
			if(cacheMap == null)
			{
				cacheMap = new AudioCacheMap(AudioCacheService.getCacheMapSize(), null);
				// Without a saved file, the map starts empty and then holds only this key.
				if(getFileStreamPath(filename).exists())
				{
					try(InputStream in = openFileInput(filename)) {
						cacheMap.read(in);
					}
				}
			}
			// setFilePath keeps only PATH's file name.
			cacheMap.setFilePath(key, request.getStringExtra("com.tortaFen.extra.PATH"));
			cacheMap.setAvailable(key, true);
			// Only a registered map can have a status listener; a map read here has none.
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The file is written even for a registered map.
			try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.write(out);
			}
		}
		catch(IOException e)
		{
			// A failed read or write both end as ERROR. A registered map may already hold the
			// change.
			result = "ERROR";
		}
		Intent intent = new Intent("com.tortaFen.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
