package com.tortaFen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's SHOUTcast server into a TrackInfo. A failure
 * is reported to onError with the stream's url (-1: the page could not be read, -3: it is not a
 * status page), then onResult gets TrackInfo.none(). Both run on the main thread.
 */
final class ShoutcastMetadataTask extends MetadataTask<String>
{
	interface AudioResultListener
	{
		void onResult(TrackInfo info);
		void onError(String url, int errorCode);
	}

	private final AudioResultListener listener;
	/**
	 * Set on the background thread and read in onPostExecute, so onError can name the stream that
	 * failed.
	 */
	private String url;
	/**
	 * Stays 0 on success; onPostExecute calls onError only when doInBackground set it to -1 or -3.
	 */
	private int errorCode;

	ShoutcastMetadataTask(AudioResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try
		{
			URL stream = new URL(url);
			// Keeps the stream's protocol, host and port and replaces only the path. A URL with no
			// port gives -1, which the URL constructor takes as the protocol's default.
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the status page to browsers only, and the stream to anything else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while((line = reader.readLine()) != null) {
					page.append(line).append('\n');
				}
				reader.close();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			errorCode = -1;
			return TrackInfo.none();
		}
		// The page's text is one line: current listeners, stream status, peak listeners, max
		// listeners, unique listeners, bitrate, and the song title, which may hold commas.
		String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the page is not a status page.
		if(fields.length == 7)
		{
			try
			{
				TrackInfo info = new TrackInfo();
				info.currentListeners = Integer.parseInt(fields[0].trim());
				info.status = Integer.parseInt(fields[1].trim());
				info.peakListeners = Integer.parseInt(fields[2].trim());
				info.maxListeners = Integer.parseInt(fields[3].trim());
				info.uniqueListeners = Integer.parseInt(fields[4].trim());
				info.bitrate = Integer.parseInt(fields[5].trim());
				info.title = fields[6].trim();
				return info;
			}
			catch(NumberFormatException e) {
				// A field that is no number: not a status page either.
			}
		}
		errorCode = -3;
		return TrackInfo.none();
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if(errorCode != 0) {
			listener.onError(url, errorCode);
		}
		// Always called, after onError when one was reported, so the listener gets exactly one
		// result per task.
		listener.onResult(info);
	}
}
