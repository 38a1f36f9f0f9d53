/*
 * Runs each queued download in turn on the IntentService worker thread, while cancels are recorded
 * on the main thread in cancelTimes and checked before the transfer starts and before every buffer
 * read. A request that is not cancelled and whose target is not already kept announces
 * DOWNLOADING, then PROGRESS while bytes arrive, and ends in DOWNLOADED, CANCELLED or ERROR. An
 * HTTP status other than 200 or an unacceptable MIME type ends it with ERROR before any temp file
 * is written.
 */
package com.tortaFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a temp file beside it, renamed once the download is
 * whole. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * AudioCacheMap.getTempPath appends the same suffix, so the cache's temp path for an entry
	 * names the file this service writes.
	 */
	static final String TEMP_SUFFIX = ".tmp";
	/**
	 * Cancel times by url, written on the main thread and read by the download: a download asked
	 * for no later than its url's cancel is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is recorded here, because onHandleIntent would see it only after the queued
		// downloads; there it does nothing.
		if((intent != null) && "com.tortaFen.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
			if(fromUri != null) {
				// A cancel without TIMESTAMP takes the current time, so it covers every request
				// for that url stamped up to now.
				cancelTimes.put(fromUri, intent.getLongExtra("com.tortaFen.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.tortaFen.extra.FROM_URI"));
		// A request without TIMESTAMP counts as 0, so any recorded cancel for its url stops it;
		// with a cancel at 5000, a request stamped 4000 or 5000 is cancelled and one stamped 6000
		// runs.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra("com.tortaFen.extra.TIMESTAMP", 0));
	}

	private Intent broadcast(String action, Intent request)
	{
		Intent intent = new Intent("com.tortaFen.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String reason)
	{
		Intent intent = broadcast("ERROR", request);
		intent.putExtra("com.tortaFen.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, request.getStringExtra("com.tortaFen.extra.FROM_URI"), reason));
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if((request == null) || "com.tortaFen.FileDownloader.action.CANCEL".equals(request.getAction())) {
			return;
		}
		String fromUri = request.getStringExtra("com.tortaFen.extra.FROM_URI");
		String toPath = request.getStringExtra("com.tortaFen.extra.TO_PATH");
		File file = new File(toPath);
		if(isCancelled(request))
		{
			localBroadcastManager.sendBroadcast(broadcast("CANCELLED", request));
			return;
		}
		// An existing target is reported as downloaded without a connection unless OVERWRITE is
		// set.
		if(!request.getBooleanExtra("com.tortaFen.extra.OVERWRITE", false) && file.exists())
		{
			localBroadcastManager.sendBroadcast(broadcast("DOWNLOADED", request));
			return;
		}
		localBroadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
		File tempFile = new File(toPath + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String acceptHeader = request.getStringExtra("com.tortaFen.extra.ACCEPT_HEADER");
			if(acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				sendError(request, "HTTP " + responseCode);
				return;
			}
			// The MIME type is compared without its parameters, as in "text/html; charset=utf-8".
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.tortaFen.extra.UNACCEPTABLE_MIME_TYPES");
			if((contentType != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				sendError(request, contentType);
				return;
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
			long progressTime = 0;
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
			{
				byte[] buffer = new byte[16384];
				// Cancellation is checked before each read, so a cancel takes effect within one 16
				// KiB buffer; the loop otherwise ends when read returns -1 at the end of the
				// stream.
				for(int count; !(cancelled = isCancelled(request)) && ((count = in.read(buffer)) >= 0); )
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// Progress goes out at most four times a second.
					if(System.currentTimeMillis() - progressTime >= 250)
					{
						progressTime = System.currentTimeMillis();
						Intent intent = broadcast("PROGRESS", request);
						intent.putExtra("com.tortaFen.extra.PROGRESS_BYTES", progressBytes);
						intent.putExtra("com.tortaFen.extra.TOTAL_BYTES", totalBytes);
						localBroadcastManager.sendBroadcast(intent);
					}
				}
			}
			if(cancelled)
			{
				tempFile.delete();
				localBroadcastManager.sendBroadcast(broadcast("CANCELLED", request));
			}
			else if(tempFile.renameTo(file))
			{
				localBroadcastManager.sendBroadcast(broadcast("DOWNLOADED", request));
			}
			else
			{
				// A failed rename reports the target path as the reason.
				sendError(request, toPath);
			}
		}
		catch(IOException e)
		{
			// The partial temp file is removed before ERROR goes out.
			tempFile.delete();
			sendError(request, e.toString());
		}
		finally
		{
			// The finally block also runs on the early returns for a bad status or MIME type, so
			// an opened connection is disconnected on every path.
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
