package com.tortaFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that file in the app's private
 * files; SAVED, CANCELLED (no map under the name) or ERROR carries the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// AudioCacheService starts this as a foreground service, on its notification channel.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra("com.tortaFen.extra.FILENAME");
		// With no map registered under the name, the result is CANCELLED and the file is left as
		// it is.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if(cacheMap == null)
		{
			result = "CANCELLED";
		}
		else
		{
			// MODE_PRIVATE replaces the file's contents rather than appending to them.
			try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				cacheMap.write(out);
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}
		Intent intent = new Intent("com.tortaFen.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go along, so a receiver can tell which save this was.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
