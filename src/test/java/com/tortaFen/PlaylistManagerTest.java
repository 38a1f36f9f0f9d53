/*
 * Drives four playlist-manager intent services through save, load, expand and cancel actions, and
 * checks the local broadcasts each one sends and the status it keeps. Each test loops over the
 * managers array and runs the same sequence against each in turn. create builds a service whose
 * resources point feed URLs at a local HTTP server started before each test. handle builds the
 * action intent, runs onHandleIntent directly, drains the main looper and returns the last
 * broadcast the receiver caught. The receiver, the server handler and the tests share the
 * broadcasts list and the onFeedRequest hook, and handle clears broadcasts first so assertions see
 * only that action's output.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key uses this one prefix for all four managers, unlike actions and broadcasts,
	 * which use each manager's own prefix.
	 */
	private static final String EXTRA = "com.tortaFen.PlaylistManager.extra.";
	/** Where the arrays name the feed; the managers under test read it from the server below. */
	private static final String FEED_HOST = "http://127.0.0.1:8765";
	/**
	 * The enclosure URLs are filled from %1$s with the server's base URL, so each episode points
	 * back at the same local server; Episode 2 comes first, which is why the expanded playlist
	 * holds ep2 before ep1.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
			+ "<title>Local podcast</title><description>About tones</description>"
			+ "<item><title>Episode 2</title><enclosure url=\"%1$s/ep2.wav\" type=\"audio/wav\"/></item>"
			+ "<item><title>Episode 1</title><enclosure url=\"%1$s/ep1.wav\" type=\"audio/wav\"/></item>"
			+ "</channel></rss>";

	/** One manager: its service, action prefix, static playlist and the status it keeps in prefs. */
	private static final class Manager {
		/**
		 * The service class that Robolectric builds and that each intent names as its component.
		 */
		final Class<? extends IntentService> type;
		/**
		 * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
		 * name.
		 */
		final String prefix;
		/**
		 * Casts to the concrete class to reach its onHandleIntent, so the intent is handled
		 * synchronously rather than through a worker queue.
		 */
		final BiConsumer<IntentService, Intent> handle;
		/**
		 * Writes the manager's static current playlist; tests set it before SAVE and EXPAND and
		 * clear it to null before LOAD.
		 */
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> playlist;
		/**
		 * Two managers expose this as getStatus and two as readStatus; the function gives all four
		 * the same shape.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(Class<? extends IntentService> type, String prefix, BiConsumer<IntentService, Intent> handle,
				Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status) {
			this.type = type;
			this.prefix = prefix;
			this.handle = handle;
			this.setPlaylist = setPlaylist;
			this.playlist = playlist;
			this.status = status;
		}
	}

	/**
	 * Four entries; each test repeats its whole sequence for every entry, using file names derived
	 * from the service class so managers never read each other's files.
	 */
	private final Manager[] managers = {
			new Manager(Audio597859_PlaylistManager.class, Audio597859_PlaylistManager.getActionPrefix(),
					(service, intent) -> ((Audio597859_PlaylistManager) service).onHandleIntent(intent),
					Audio597859_PlaylistManager::setCurrentPlaylist, Audio597859_PlaylistManager::getCurrentPlaylist,
					Audio597859_PlaylistManager::getStatus),
			new Manager(Audio598305_PlaylistManager.class, Audio598305_PlaylistManager.getActionPrefix(),
					(service, intent) -> ((Audio598305_PlaylistManager) service).onHandleIntent(intent),
					Audio598305_PlaylistManager::setCurrentPlaylist, Audio598305_PlaylistManager::getCurrentPlaylist,
					Audio598305_PlaylistManager::readStatus),
			new Manager(Audio598448_PlaylistManager.class, Audio598448_PlaylistManager.getActionPrefix(),
					(service, intent) -> ((Audio598448_PlaylistManager) service).onHandleIntent(intent),
					Audio598448_PlaylistManager::setCurrentPlaylist, Audio598448_PlaylistManager::getCurrentPlaylist,
					Audio598448_PlaylistManager::readStatus),
			new Manager(Audio598450_PlaylistManager.class, Audio598450_PlaylistManager.getActionPrefix(),
					(service, intent) -> ((Audio598450_PlaylistManager) service).onHandleIntent(intent),
					Audio598450_PlaylistManager::setCurrentPlaylist, Audio598450_PlaylistManager::getCurrentPlaylist,
					Audio598450_PlaylistManager::getStatus),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver when the main looper runs; only handle clears it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * Runs inside each feed request before the response is written, which lets a test cancel
	 * mid-expansion; null means no hook.
	 */
	private Runnable onFeedRequest;

	@Before
	public void listenAndServeTheFeed() throws Exception {
		// One filter covers all five broadcast names for every manager; adding the default
		// category matters because a filter matches only if it holds every category the intent
		// carries.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (Manager manager : managers) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(manager.prefix + "broadcast." + name);
		}
		// LocalBroadcastManager posts deliveries to the main looper, so broadcasts stays empty
		// until a caller idles it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Port 0 lets the system choose a free port, so base can only be built after the server is
		// created.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed.xml", exchange -> {
			// The hook runs before the body is written, so a cancel it sends arrives while the
			// manager is still waiting for the feed.
			if (onFeedRequest != null) onFeedRequest.run();
			byte[] body = String.format(FEED, base).getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared so the client reads a fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A zero delay stops the server at once and frees its port before the next test starts
		// another.
		server.stop(0);
	}

	/** A manager whose resources name this test's server where the arrays name the app's feed host. */
	private IntentService create(Manager manager) throws Exception {
		// A null intent is enough here, since each action intent is passed to onHandleIntent
		// later; create() runs the service's onCreate.
		IntentService service = Robolectric.buildIntentService(manager.type, null).create().get();
		Resources real = app.getResources();
		// Rewrites each string array item, so an item FEED_HOST + "/feed.xml" becomes base +
		// "/feed.xml", the path the server answers.
		Resources local = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[] items = super.getStringArray(id);
				for (int i = 0; i < items.length; i++) items[i] = items[i].replace(FEED_HOST, base);
				return items;
			}
		};
		// Swapping ContextWrapper's mBase makes the service's getResources return the rewriting
		// copy; every other call still goes to the original base context.
		Field baseContext = ContextWrapper.class.getDeclaredField("mBase");
		baseContext.setAccessible(true);
		baseContext.set(service, new ContextWrapper((Context) baseContext.get(service)) {
			@Override
			public Resources getResources() {
				return local;
			}
		});
		return service;
	}

	/** Handles the action and returns the broadcast it sent last. */
	private Intent handle(Manager manager, IntentService service, String action, String filename, long maxAge) {
		// An explicit intent naming the service class, with the manager's own action prefix.
		Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A negative maxAge leaves the extra out entirely; 0 and 1 are passed as given.
		if (maxAge >= 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		// EXPAND always gets the Audio598305 arrays, which hold a podcast feed;
		// SAVE_AFTER_EXPANDING is why a successful expansion sends a second broadcast,
		// PLAYLIST_SAVED.
		if (action.equals("EXPAND")) {
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598305_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598305_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598305_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598305_track_types);
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		}
		// Cleared first so the returned broadcast and any later count come from this action only.
		broadcasts.clear();
		manager.handle.accept(service, intent);
		// Idling the main looper delivers the broadcasts queued during handling.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the action sent nothing.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private static void assertBroadcast(Manager manager, String name, PlaylistStatus status, Intent broadcast) {
		assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
		// The STATUS extra holds the enum's name, so it is compared as a string; a null status
		// skips that check.
		if (status != null) assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	private Playlist build(int files, int titles, int descriptions, int types, String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The path becomes the playlist's folder and the activity class name its id, so the loaded
		// PLAYLIST_ID can be compared with tones.id.
		builder.path = id + "/playlist";
		builder.activityClassName = "com.tortaFen." + id;
		return builder.addTracks(app, files, titles, descriptions, types).build();
	}

	@Test
	public void savesAndLoadsFreshStaleMissingAndCancelledPlaylists() throws Exception {
		for (Manager manager : managers) {
			IntentService service = create(manager);
			String file = manager.type.getSimpleName() + ".json";
			Playlist tones = build(R.array.Audio597859_track_files, R.array.Audio597859_track_titles,
					R.array.Audio597859_track_descriptions, R.array.Audio597859_track_types, "Audio597859");

			// Saving with no current playlist must fail as ERROR_SAVING.
			manager.setPlaylist.accept(null);
			assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING, handle(manager, service, "SAVE", file, -1));
			manager.setPlaylist.accept(tones);
			assertBroadcast(manager, "PLAYLIST_SAVED", null, handle(manager, service, "SAVE", file, -1));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

			// Clearing the playlist means only the LOAD below can set it again.
			manager.setPlaylist.accept(null);
			Intent loaded = handle(manager, service, "LOAD", file, -1);
			assertBroadcast(manager, "PLAYLIST_LOADED", null, loaded);
			assertEquals(tones.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertTrue(manager.playlist.get().hasSameItems(tones));
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

			// Older than the given age: stale, and the current playlist stays.
			Playlist current = manager.playlist.get();
			// Advances both the wall clock and Robolectric's looper clock by 5 ms, so the saved
			// file is older than the 1 ms limit whichever clock the manager compares against.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle(manager, service, "LOAD", file, 1));
			// The current playlist is not replaced when the file is stale.
			assertEquals(current, manager.playlist.get());
			// A missing file is reported as NOT_FOUND and also kept as the manager's status.
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle(manager, service, "LOAD", "none.json", -1));
			assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

			// A cancel reaches the service before its queue: the load behind it is cancelled.
			service.onStartCommand(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type), 0, 1);
			assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING, handle(manager, service, "LOAD", file, -1));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
		}
	}

	@Test
	public void expandsTheFeedSavesThenLoadsTheSavedFileAndCancelsAnExpansion() throws Exception {
		for (Manager manager : managers) {
			IntentService service = create(manager);
			String file = manager.type.getSimpleName() + "_expanded.json";
			// The Audio598305 arrays hold an asset, a podcast feed and a stream; the feed's two
			// episodes replace it, so 3 - 1 + 2 gives 4 items.
			manager.setPlaylist.accept(build(R.array.Audio598305_track_files, R.array.Audio598305_track_titles,
					R.array.Audio598305_track_descriptions, R.array.Audio598305_track_types, "Audio598305"));

			handle(manager, service, "EXPAND", file, -1);
			// Exactly two broadcasts, in order: the expansion, then the save it triggers.
			assertEquals(2, broadcasts.size());
			assertBroadcast(manager, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
			assertBroadcast(manager, "PLAYLIST_SAVED", null, broadcasts.get(1));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
			Playlist expanded = manager.playlist.get();
			assertEquals(4, expanded.size());
			// Index 1 is the first episode of the feed, which is ep2.
			assertEquals(base + "/ep2.wav", expanded.getTrackUri(1));
			// The expanded playlist takes its title from the feed's channel title.
			assertEquals("Local podcast", expanded.title);

			manager.setPlaylist.accept(null);
			// A LOAD with maxAge 0 passed explicitly still yields PLAYLIST_LOADED here.
			assertBroadcast(manager, "PLAYLIST_LOADED", null, handle(manager, service, "LOAD", file, 0));
			assertTrue(manager.playlist.get().hasSameItems(expanded));
			// The reload keeps the episode order, so ep1 stays at index 2.
			assertEquals(base + "/ep1.wav", manager.playlist.get().getTrackUri(2));

			// A cancel while the feed is read drops the expansion.
			onFeedRequest = () -> service.onStartCommand(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type), 0, 2);
			assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, handle(manager, service, "EXPAND", file, -1));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
			// Reset so the next manager's expansion is not cancelled by this hook.
			onFeedRequest = null;

			// A cancel before a new service's expansion begins is reported once, as cancelled.
			IntentService cancelled = create(manager);
			cancelled.onStartCommand(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type), 0, 1);
			handle(manager, cancelled, "EXPAND", file, -1);
			// One broadcast only: the cancelled expansion sends no PLAYLIST_EXPANDED and no
			// PLAYLIST_SAVED.
			assertEquals(1, broadcasts.size());
			assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, broadcasts.get(0));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
		}
	}
}
