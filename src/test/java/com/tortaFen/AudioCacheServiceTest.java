/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, checking downloads,
 * error responses, cancelling, deleting, eviction, and the saving, loading and merging of cache
 * map files. Each test creates a service through create(), which records the controller so
 * tearDown can destroy it, and reaches the service through its binder. Commands enter through
 * onStartCommand or the service's own methods. runStarted then runs the IntentServices the service
 * started, one at a time, idling the main looper between them so broadcasts reach the receiver
 * registered in setUp. Outcomes are read from the recorded broadcasts, the Accept headers the
 * server saw, and the files on disk.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Forty thousand zero bytes, served in two halves so that onHalfSent can act in the middle of
	 * a transfer; file length checks compare against BODY.length.
	 */
	private static final byte[] BODY = new byte[40000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every local broadcast the receiver gets, in arrival order; received() returns the last one
	 * with a given action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Intents started for services outside the four cache services, such as the autoplay PLAY
	 * intent, are kept here rather than run.
	 */
	private final List<Intent> otherStarted = new ArrayList<>();
	/**
	 * The server's handler thread adds to this list while the test thread reads it, which is why a
	 * CopyOnWriteArrayList is used.
	 */
	private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Set on the test thread and read on the server thread, so it is volatile. It runs after the
	 * first half of the body has been flushed and before the second half is written.
	 */
	private volatile Runnable onHalfSent;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Paths starting with /missing get a 404 with no body, since a length of -1 means no
			// body. Paths starting with /page get an HTML content type. All other paths get
			// audio/mpeg.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The full length is declared before any bytes are sent, so the client sees a
				// fixed-length response even though the body is written in two steps.
				exchange.sendResponseHeaders(200, BODY.length);
				OutputStream out = exchange.getResponseBody();
				out.write(BODY, 0, BODY.length / 2);
				out.flush();
				if (onHalfSent != null) onHalfSent.run();
				out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
			}
			exchange.close();
		});
		server.start();
		// AsyncTask background work then runs inline on the calling thread, so its results are
		// ready once the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// Six broadcast actions are registered. The filter also carries CATEGORY_DEFAULT, so
		// broadcasts sent with that category still match.
		for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"))
			filter.addAction("com.tortaFen.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** LocalBroadcastManager outlives a test: each receiver registered in it goes. */
	@After
	public void tearDown() {
		// This destroys every service a test created and left running. saveInEarlierProcess
		// removes the one it destroys itself, so that service is not destroyed twice.
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private ServiceController<AudioCacheService> create() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return services.get(services.size() - 1);
	}

	/** The service as the screens hold it: created, then reached through its binder. */
	private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		// onBind returns a ServiceBinder whose serviceReference holds the service itself.
		return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
	}

	private static Intent command(String action, String extra, String value) {
		// For example, command("DOWNLOAD", "FROM_URI", url) builds action
		// com.tortaFen.AudioCache.action.DOWNLOAD with extra com.tortaFen.extra.FROM_URI set to
		// url.
		return new Intent("com.tortaFen.AudioCache.action." + action).putExtra("com.tortaFen.extra." + extra, value);
	}

	/** Plays the host: runs each IntentService the app started, delivering broadcasts in between. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception {
		// Only these four classes are run here; any other started service goes to otherStarted.
		List<Class<?>> cacheServices = Arrays.asList(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
		// Idling first lets work that the triggering call posted to the main looper run and start
		// its services.
		shadowOf(Looper.getMainLooper()).idle();
		// The loop runs until the queue of started services is empty, so a service started by one
		// that was just handled also runs within the same call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cacheServices.contains(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
			else
				otherStarted.add(intent);
			// Idling after each service delivers its broadcasts before the next service runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent received(String action) {
		// The last matching broadcast wins; the method returns null when none arrived.
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals("com.tortaFen.AudioCache.broadcast." + action)) found = intent;
		return found;
	}

	private String download(AudioCacheService service, String path) throws Exception {
		String url = url(path);
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
		runStarted();
		return url;
	}

	/** A service downloads the file and saves its map under the name; then its process ends. */
	private String saveInEarlierProcess(String path, String filename) throws Exception {
		ServiceController<AudioCacheService> first = create();
		String url = download(bind(first), path);
		first.get().onStartCommand(command("SAVE_CACHE", "FILENAME", filename), 0, 2);
		runStarted();
		// destroy() returns the controller, which is removed here so tearDown does not destroy it
		// a second time.
		services.remove(first.destroy());
		// Puts null under the name in the service's static map store, so the next service cannot
		// reuse the first service's map and has to read the saved file.
		AudioCacheService.putCacheMap(filename, null);
		return url;
	}

	@Test
	public void downloadStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
		AudioCacheService service = bind(create());
		String url = url("/track.mp3");
		Intent play = new Intent(app, AudioService.class).setAction("com.tortaFen.action.PLAY");
		// AUTOPLAY asks for the given PendingIntent to be sent after the download. Here it targets
		// AudioService PLAY, so it turns up in otherStarted.
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", url).putExtra("com.tortaFen.extra.AUTOPLAY", true)
				.putExtra("com.tortaFen.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 0, 1);
		// The item is QUEUED as soon as the command returns, before any started service has run.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		runStarted();

		Intent downloaded = received("DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra("com.tortaFen.extra.FROM_URI"));
		File file = new File(downloaded.getStringExtra("com.tortaFen.extra.TO_PATH"));
		assertEquals(BODY.length, file.length());
		assertEquals(file.getPath(), service.getItemPath(url));
		// After a successful download the temporary file is gone and only the final file remains.
		assertFalse(new File(service.getItemTempPath(url)).exists());
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
		assertEquals(Arrays.asList("audio/*"), acceptHeaders);
		CacheItem item = service.getCacheItem(url);
		assertTrue(item.available);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// The screens check the file through the item's name, as Audio598305.canUseCachedItem does.
		assertEquals(file.getPath(), service.getItemPath(item.path));
		// The autoplay intent was the only start outside the cache services.
		assertEquals(1, otherStarted.size());
		assertEquals("com.tortaFen.action.PLAY", otherStarted.get(0).getAction());

		// A second download of a cached file is answered from the cache.
		assertTrue(service.download(url));
		runStarted();
		assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra("com.tortaFen.extra.TO_PATH"));
		// No second request was made, and the item drops back to READY after the cache answer.
		assertEquals(1, acceptHeaders.size());
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		// Only a running download keeps the service in the foreground.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void errorResponsesAndHtmlPagesAreNotStored() throws Exception {
		AudioCacheService service = bind(create());
		// Both paths must fail: one with HTTP 404, the other because the server sends text/html
		// for an .mp3 address.
		for (String path : Arrays.asList("/missing.mp3", "/page.mp3")) {
			// Clearing here makes received() read only this round's broadcasts.
			broadcasts.clear();
			String url = download(service, path);
			String message = received("ERROR").getStringExtra("com.tortaFen.extra.ERROR_MESSAGE");
			// The message is also the failure text, so a mismatch shows what the service reported.
			assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "HTTP 404"));
			assertNull(received("DOWNLOADED"));
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getItemPath(url)).exists());
			assertFalse(new File(service.getItemTempPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = bind(create());
		String url = url("/long.mp3");
		// This starts FileDownloader. Its intent is taken from the queue and the service is
		// created but not run yet, so the hook can be set first.
		service.download(url);
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
		// Half the file is sent when the screen cancels; the host hands the cancel to the downloader.
		onHalfSent = () -> {
			service.cancelDownload(url);
			// The cancel starts a second FileDownloader intent. It is handed to the running
			// instance on the server thread while handleIntent is still reading the body.
			downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		};
		// handleIntent runs the download on the test thread; it reads the first half, then the
		// hook cancels it.
		downloader.handleIntent().destroy();

		// A cancelled download leaves the item CANCELLED and leaves neither a final nor a
		// temporary file.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getItemPath(url)).exists());
		assertFalse(new File(service.getItemTempPath(url)).exists());
		assertNull(received("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = bind(create());
		String url = download(service, "/track.mp3");
		File file = new File(service.getItemPath(url));
		assertTrue(file.exists());

		// DELETE starts no IntentService, so idling the main looper is enough to get its
		// broadcast.
		service.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), received("DELETED").getStringExtra("com.tortaFen.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After deletion the item stays in the map, with its state back at READY.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void aFullCacheDropsTheLeastRecentlyUsedFile() throws Exception {
		AudioCacheService service = bind(create());
		String url = download(service, "/track.mp3");
		File file = new File(service.getItemPath(url));
		// Adding getCacheMapSize() new entries pushes the map past its size. The downloaded track
		// is the least recently used entry, so it is dropped.
		for (int i = 0; i < AudioCacheService.getCacheMapSize(); i++)
			service.setItemStatus(url("/other" + i + ".mp3"), CacheItem.CacheState.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();

		// The eviction sends DELETED carrying the dropped URL, and the file goes with it.
		assertEquals(url, received("DELETED").getStringExtra("com.tortaFen.extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.containsItem(url));
	}

	@Test
	public void saveCacheThenLoadCacheIntoANewService() throws Exception {
		String url = saveInEarlierProcess("/track.mp3", "saved.dat");
		// SAVED carries the file name, and the map is written to the app's private files.
		assertEquals("saved.dat", received("SAVED").getStringExtra("com.tortaFen.extra.FILENAME"));
		assertTrue(app.getFileStreamPath("saved.dat").exists());

		AudioCacheService service = bind(create());
		// A new service loads the file that the earlier service wrote.
		service.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
		runStarted();
		// After LOAD_CACHE, the static store holds the loaded map under its file name.
		assertTrue(AudioCacheService.getCacheMap("saved.dat").isCached(url));
		service.setCurrentFile("saved.dat");
		// Switching to a file whose map is already loaded starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(service.isCached(url));
		assertTrue(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void aChangeMadeWhileTheMapIsSavedIsSavedNextTime() throws Exception {
		AudioCacheService service = bind(create());
		service.onStartCommand(command("SAVE_CACHE", "FILENAME", "changing.dat"), 0, 1);
		Intent save = shadowOf(app).getNextStartedService();
		// Only onHandleIntent runs and the looper is not idled, so the file is written but its
		// SAVED broadcast is still pending.
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// The map is written; before its SAVED broadcast arrives, an entry changes.
		Thread.sleep(5);
		String url = url("/queued.mp3");
		// This change lands after the write; runStarted then delivers the pending SAVED.
		service.setItemStatus(url, CacheItem.CacheState.QUEUED);
		runStarted();

		// With ONLY_IF_CHANGED, the second save must still write, because of the change made after
		// the first write.
		service.onStartCommand(command("SAVE_CACHE", "FILENAME", "changing.dat").putExtra("com.tortaFen.extra.ONLY_IF_CHANGED", true), 0, 2);
		runStarted();
		// Reads the file back into a new map to check what was actually written.
		AudioCacheMap saved = new AudioCacheMap(1024, null);
		try (java.io.InputStream in = app.openFileInput("changing.dat")) {
			saved.read(in);
		}
		assertTrue(saved.contains(url));
	}

	@Test
	public void setCurrentFileSavesTheOldMapAndTakesTheNamedOne() throws Exception {
		AudioCacheService service = bind(create());
		// The service takes one.dat as its current file.
		service.setCurrentFile("one.dat");
		runStarted();
		String url = url("/queued.mp3");
		service.setItemStatus(url, CacheItem.CacheState.QUEUED);

		// Switching to two.dat saves one.dat and leaves the service without the entry added under
		// one.dat.
		service.setCurrentFile("two.dat");
		runStarted();
		assertTrue(app.getFileStreamPath("one.dat").exists());
		assertFalse(service.containsItem(url));

		// Switching back restores the QUEUED entry, and two.dat has been saved on the way.
		service.setCurrentFile("one.dat");
		runStarted();
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		assertTrue(app.getFileStreamPath("two.dat").exists());
	}

	@Test
	public void theUpdaterRecordsADownloadOfAnotherCacheFile() throws Exception {
		AudioCacheService service = bind(create());
		service.setCurrentFile("first.dat");
		runStarted();
		String url = url("/track.mp3");
		service.download(url);
		// The download request is taken from the queue before the current file changes, so it
		// belongs to first.dat.
		Intent request = shadowOf(app).getNextStartedService();
		service.setCurrentFile("second.dat");
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
		// This runs whatever the downloader started after finishing while second.dat is current.
		runStarted();

		assertEquals(url, received("DOWNLOADED").getStringExtra("com.tortaFen.extra.FROM_URI"));
		// The current map, second.dat, does not get the download.
		assertFalse(service.containsItem(url));
		// The saved first file knows the download.
		AudioCacheService.putCacheMap("first.dat", null);
		service.setCurrentFile("first.dat");
		runStarted();
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
	}

	@Test
	public void mergeAndDeleteFileTakesInTheOldFileOnce() throws Exception {
		// An earlier service downloads /old.mp3 and saves its map as Audio597859_cache.dat.
		String oldUrl = saveInEarlierProcess("/old.mp3", "Audio597859_cache.dat");

		AudioCacheService service = bind(create());
		service.setCurrentFile("audio_cache.dat");
		runStarted();
		String newUrl = url("/new.mp3");
		service.setItemStatus(newUrl, CacheItem.CacheState.QUEUED);
		// The old file is merged into the current map for audio_cache.dat, then deleted.
		service.mergeAndDeleteFile("Audio597859_cache.dat");
		runStarted();

		// LOADED names the merged file. The old entry is cached, and the entry added before the
		// merge keeps its QUEUED state.
		assertEquals("Audio597859_cache.dat", received("LOADED").getStringExtra("com.tortaFen.extra.FILENAME"));
		assertTrue(service.isCached(oldUrl));
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(newUrl).state);
		assertFalse(app.getFileStreamPath("Audio597859_cache.dat").exists());
		assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(oldUrl));
		// The old file is marked gone, so it is never merged again.
		service.mergeAndDeleteFile("Audio597859_cache.dat");
		// A second merge of the same name starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
