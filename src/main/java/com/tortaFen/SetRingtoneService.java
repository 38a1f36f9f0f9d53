package com.tortaFen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * the playlist's folder, or a remote file) is copied into the public folder of that sound type
 * and added to the media store, and RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.tortaFen.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.tortaFen.SetRingtoneService.AUDIO_FOLDER");
		// Without a type extra, the track becomes the ringtone.
		int type = intent.getIntExtra("com.tortaFen.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.tortaFen.SetRingtoneService.RINGTONE_SET";
		try
		{
			InputStream in = openTrack(item, folder);
			try
			{
				// The default changes only after the copy has been fully written, so a failure in
				// saveSound keeps the previous default.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, saveSound(in, item, type));
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException | RuntimeException e)
		{
			action = "com.tortaFen.SetRingtoneService.ERROR";
		}
		Intent broadcast = new Intent(action);
		// With this category added, only receivers whose filter lists CATEGORY_DEFAULT get the
		// broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/** Opens the track: an asset under the playlist's folder, or a remote file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if(item.isAsset()) {
			// Assets are opened as folder/uri when the playlist has a folder.
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Copies the track into the public folder of the sound type, adds it to the media store as
	 * a sound of that type and returns its media store entry.
	 */
	private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		if(type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if(type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		// The file is named after the uri's last segment. Its mime type is guessed from that
		// name's extension, and is null when the extension is not known.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// The media store makes the file in the folder of the sound type.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			// Before Q the media store takes the full path; mkdirs creates the folder when it is
			// missing.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// Without an entry there is nowhere to write, so the copy stops with an error.
		if(uri == null) {
			throw new IOException("Unable to add " + name + " to the media store");
		}
		OutputStream out = resolver.openOutputStream(uri);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// Closed even when a read or write fails; the input stream is closed by the caller.
			out.close();
		}
		return uri;
	}
}
