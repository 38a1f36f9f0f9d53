package com.tortaFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric: runs the real AudioService and
 * AudioCacheService and binds the screens to them, runs the services the screens start, and tells
 * the media player what each asset and each file served on this machine holds (its length, read
 * from the WAV header).
 */
class AppHost {
	final Application app;
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * An asset's file descriptor belongs to the package file, so only its start offset tells
	 * assets apart.
	 */
	private final Map<Long, String> assetsByOffset = new HashMap<>();
	/**
	 * Each start handed to a service gets a new, increasing id, as the platform gives.
	 */
	private int startId;

	AppHost(Application app) throws IOException {
		this.app = app;
		// Installed before describeAssets, so the media info keys read "asset:<path>" and tests
		// can name an asset by path. Any other descriptor keeps the "fd@offset" form.
		DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.containsKey(offset) ? assetsByOffset.get(offset) : fd + "@" + offset);
		describeAssets("");
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Robolectric gives every binding one binder unless an intent names its own: the screens
		// bind AudioService with several actions, and AudioCacheService with none.
		Intent audioIntent = new Intent(app, AudioService.class);
		// One binder serves every AudioService intent, whatever its action.
		shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(), audioService.onBind(audioIntent));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cacheService.onBind(cacheIntent));
	}

	/** Runs what is queued on the main thread and each service started meanwhile, until all is done. */
	@SuppressWarnings("unchecked")
	void run() throws ClassNotFoundException {
		// Runs first, so services started during setup are queued before the loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			if (serviceClass == AudioService.class) {
				// The one AudioService instance gets every start, as a running service does.
				audioService.onStartCommand(intent, 0, ++startId);
			} else if ((serviceClass == AudioCacheService.class) && (intent.getAction() != null)) {
				// Robolectric lists each binding as a start too; the screens bind the cache with no action, a start has one.
				cacheService.onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(serviceClass)) {
				// Any other IntentService is built for the one intent, handles it and is
				// destroyed.
				Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * An asset is played from the app's package file at its own offset there, so the player knows
	 * each asset by that offset.
	 */
	private void describeAssets(String folder) throws IOException {
		AssetManager assets = app.getAssets();
		for (String name : assets.list(folder)) {
			String path = folder.isEmpty() ? name : folder + "/" + name;
			// A name without ".wav" is listed as a folder. A plain file lists no names, so the
			// call does nothing.
			if (!name.endsWith(".wav")) {
				describeAssets(path);
				continue;
			}
			int duration;
			try (InputStream in = assets.open(path)) {
				duration = duration(in);
			}
			try (AssetFileDescriptor fd = assets.openFd(path)) {
				assetsByOffset.put(fd.getStartOffset(), "asset:" + path);
				// The 10 is the player's preparation delay in milliseconds.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
						new ShadowMediaPlayer.MediaInfo(duration, 10));
			}
		}
	}

	/** Tells the player what a remote file served on this machine holds, read from the file itself. */
	void describeRemote(String uri) throws IOException {
		try (InputStream in = new URL(uri).openStream()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration(in), 10));
		}
	}

	/** The length in milliseconds of a WAV file, from its header. */
	private static int duration(InputStream in) throws IOException {
		byte[] header = new byte[44];
		in.read(header);
		ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// In a 44-byte WAV header, byte 28 holds the byte rate and byte 40 the data size. 88200
		// data bytes at 88200 bytes per second gives 1000 ms. The long keeps size × 1000 from
		// overflowing past about 2 MB.
		return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
	}
}
