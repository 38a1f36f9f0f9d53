/*
 * Runs SetRingtoneService on an asset or a downloaded file and checks the resulting default sound
 * per ringtone type, its media store row, the copied file and the local broadcast. setSound puts
 * the item, folder and type into an intent, calls onHandleIntent directly and idles the main
 * looper so the broadcast is delivered. A local HTTP server answers only /podcast/episode.wav,
 * with the bytes of a bundled asset; any other path gets the server's 404, which drives the
 * failure test.
 */
package com.tortaFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix for both the intent extras and the broadcast actions.
	 */
	private static final String PREFIX = "com.tortaFen.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions of the received broadcasts, in order of delivery.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;

	@Before
	public void listen() throws IOException {
		// The screens' receivers listen on the LocalBroadcastManager with this filter.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		// Port 0 picks a free port; remote() reads it back to build URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/podcast/episode.wav", exchange -> {
			// The body is an asset's bytes, so the downloaded copy can be compared byte for byte.
			byte[] body = asset("Audio598305/playlist_1/tone_g.wav");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Starts the service as the screens do and delivers its broadcast. */
	private void setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// create() runs onCreate, then the intent is handled synchronously on this thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the broadcast queued by the service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] asset(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	private String remote(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The media store entry of the default sound of the type, checked to be a file with the given
	 * bytes in the type's public folder (the media store adds a number to each file name).
	 */
	private ContentValues assertDefaultIs(int type, String directory, String name, byte[] bytes) throws IOException {
		// Reads the default sound the service set for the type.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentValues values = new ContentValues();
		try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
			// The default must point at an existing media store row.
			assertTrue(cursor.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		}
		// The DATA column holds the file's path on external storage.
		File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
		// Only the stem before the first dot is compared, so for "tone_a.wav" any name starting
		// "tone_a" passes.
		assertTrue(file.getName().startsWith(name.substring(0, name.indexOf('.'))));
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		return values;
	}

	@Test
	public void eachTypeFromAnAssetBecomesTheDefaultOfThatType() throws IOException {
		// Four arrays indexed together, one entry per ringtone type.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] tones = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		List<Uri> defaults = new ArrayList<>();
		for (int i = 0; i < types.length; i++) {
			// No default is set for the type before the service runs.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			setSound(new AudioItem(tones[i], "Tone " + i, "", AudioItem.Type.ASSET), "Audio597859/playlist_0", types[i]);
			assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));

			ContentValues values = assertDefaultIs(types[i], directories[i], tones[i], asset("Audio597859/playlist_0/" + tones[i]));
			assertEquals("Tone " + i, values.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(values.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag matching the sound's own type is "1"; the other two are "0".
				assertEquals(i == j ? "1" : "0", values.getAsString(flags[j]));
			}
			// Collected so the loop below can show that setting a later type left earlier defaults
			// unchanged.
			defaults.add(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		// Each type keeps its own sound.
		for (int i = 0; i < types.length; i++) {
			assertEquals(defaults.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		// Each type ends up with its own distinct sound.
		assertEquals(3, defaults.stream().distinct().count());
	}

	@Test
	public void aRemoteFileIsDownloadedAndSet() throws IOException {
		// A FILE item with an http URI is downloaded first; the saved name is expected to start
		// with the URL's last path segment's stem.
		setSound(new AudioItem(remote("/podcast/episode.wav"), "Episode", "", AudioItem.Type.FILE), "Audio598305/playlist_1", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
		assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "episode.wav", asset("Audio598305/playlist_1/tone_g.wav"));
	}

	@Test
	public void aFailedDownloadBroadcastsErrorAndKeepsTheDefault() {
		setSound(new AudioItem(remote("/podcast/missing.wav"), "Missing", "", AudioItem.Type.FILE), "Audio598305/playlist_1", RingtoneManager.TYPE_ALARM);

		// A failed download sends only ERROR.
		assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// No media store row is created when the download fails.
			assertEquals(0, cursor.getCount());
		}
	}
}
