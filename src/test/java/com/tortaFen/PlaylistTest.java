/*
 * Tests Playlist as built from resource arrays, its Loader saving and loading JSON files and
 * reporting failure and cancellation, its Expander replacing podcast feed entries by episodes from
 * a local HTTP server, and its next and previous navigation under the repeat and shuffle modes.
 * Two fixtures recur: tones() from the Audio597859 arrays, three tracks with no feed, and
 * withFeed() from the Audio598305 arrays, an asset, a podcast feed and a live stream. serveFeeds
 * starts a server on a free port and records each request path in requests, which the cancellation
 * test uses to count how many feeds were fetched.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Both %s are filled with the server's base URL. The middle item has no enclosure, so the
	 * expander leaves it out. The first item carries its own author and a pubDate, while the last
	 * falls back to the channel's author. The CDATA description is expected back as raw markup.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Local podcast</title><itunes:author>Host</itunes:author><description>About tones</description>"
			+ "<category>Music</category><image><title>Cover</title><url>http://127.0.0.1/cover.png</url></image>"
			+ "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
			+ "<pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate><itunes:author>Guest</itunes:author>"
			+ "<enclosure url=\"%s/ep2.wav\" length=\"100\" type=\"audio/wav\"/></item>"
			+ "<item><title>Notes only</title><description>No audio</description></item>"
			+ "<item><title>Episode 1</title><enclosure url=\"%s/ep1.wav\" length=\"100\" type=\"audio/wav\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Paths in the order the server received them.
	 */
	private final List<String> requests = new ArrayList<>();

	@After
	public void stopServer() {
		// Some tests never start a server, and one stops and clears it itself, so it may already
		// be null.
		if (server != null) server.stop(0);
	}

	/** Serves FEED at /feed1.xml and /feed2.xml; onRequest runs inside each request. */
	private String serveFeeds(Runnable onRequest) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The root context matches every path, so /feed1.xml, /feed2.xml or any other path gets
		// the same body.
		server.createContext("/", exchange -> {
			// Recorded before the hook runs, so a request that triggers a cancel is still counted.
			requests.add(exchange.getRequestURI().getPath());
			if (onRequest != null) onRequest.run();
			// base is passed twice because FEED has two plain %s placeholders.
			byte[] body = String.format(FEED, base, base).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return base;
	}

	private Playlist build(int files, int titles, int descriptions, int types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio598305/playlist_1";
		// addTracks returns the builder, which is used from then on.
		builder = builder.addTracks(app, files, titles, descriptions, types);
		builder.activityClassName = "com.tortaFen.Audio598305";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	private Playlist tones() {
		return build(R.array.Audio597859_track_files, R.array.Audio597859_track_titles,
				R.array.Audio597859_track_descriptions, R.array.Audio597859_track_types);
	}

	private Playlist withFeed() {
		return build(R.array.Audio598305_track_files, R.array.Audio598305_track_titles,
				R.array.Audio598305_track_descriptions, R.array.Audio598305_track_types);
	}

	@Test
	public void buildsFromTheArrays() throws IOException {
		Playlist playlist = withFeed();
		assertEquals(3, playlist.size());
		// The playlist's id is the activity class name.
		assertEquals("com.tortaFen.Audio598305", playlist.id);
		assertEquals("Audio598305/playlist_1", playlist.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		AudioItem asset = playlist.getItem(0);
		assertEquals("Tone G", asset.title);
		assertEquals("A short tone in G", asset.description);
		assertTrue(asset.isAsset());
		// The screens open an asset as folder/uri.
		app.getAssets().open(playlist.folder + "/" + asset.uri).close();
		assertEquals(AudioItem.Type.PODCAST, playlist.getItem(1).type);
		assertTrue(playlist.getItem(2).type.isLiveStream());
		// No track is current until one is set: the index is -1 and the item null.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		// An index past the end gives null rather than throwing.
		assertNull(playlist.getItem(3));

		// True for the arrays that hold a podcast feed, false for the tone arrays that hold none.
		assertTrue(Playlist.isExpandable(app, R.array.Audio598305_track_types, R.array.Audio598305_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio597859_track_types, R.array.Audio597859_track_files));
	}

	@Test
	public void loaderSavesAndLoadsThePlaylist() throws IOException {
		Playlist playlist = withFeed();
		// Title and artist are set after building so the test shows that edited fields survive a
		// save.
		playlist.title = "Local podcast";
		playlist.getItem(2).artist = "Radio";
		// Taken before saving, so the loaded timestamp must fall between this and the time of the
		// check.
		long before = System.currentTimeMillis();
		Playlist.Loader saver = new Playlist.Loader(playlist);
		saver.save(app, "test_playlist.json");
		// save returns only when finished, so it is neither running nor failed afterwards.
		assertFalse(saver.isRunning() || saver.hasFailed());

		Playlist.Loader loader = new Playlist.Loader();
		// A new Loader starts out pending.
		assertTrue(loader.isPending());
		loader.load(app, "test_playlist.json");
		assertFalse(loader.isRunning() || loader.isPending() || loader.hasFailed() || loader.isCancelled());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(app);
		assertTrue(loaded.hasSameItems(playlist));
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(playlist.activityClassName, loaded.activityClassName);
		assertEquals("Local podcast", loaded.title);
		assertEquals("Radio", loaded.getItem(2).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void loaderReportsMissingBrokenAndCancelledFiles() throws IOException {
		Playlist.Loader missing = new Playlist.Loader();
		try {
			missing.load(app, "no_such_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
			// The loader records the failure before the FileNotFoundException reaches the caller.
			assertTrue(missing.hasFailed());
		}

		// Mode 0 is private file mode; the content breaks off inside the items array.
		try (OutputStream out = app.openFileOutput("broken.json", 0)) {
			out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.Loader broken = new Playlist.Loader();
		try {
			broken.load(app, "broken.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
			assertTrue(broken.hasFailed());
		}

		// A valid file exists, so cancellation is the only reason the load below yields nothing.
		new Playlist.Loader(tones()).save(app, "test_playlist.json");
		Playlist.Loader cancelled = new Playlist.Loader();
		// The managers cancel by setting the state from another thread.
		cancelled.state = Playlist.Loader.State.CANCELLED;
		// load returns normally on a cancelled loader and leaves it cancelled.
		cancelled.load(app, "test_playlist.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.getPlaylist(app));
	}

	@Test
	public void expanderReplacesAFeedByItsEpisodes() throws IOException {
		String base = serveFeeds(null);
		Playlist.Expander expander = new Playlist.Expander("com.tortaFen.Audio598305", "Audio598305/playlist_1");
		assertTrue(expander.isPending());
		// The playlist's genre below comes out as the feed's category, not this value.
		expander.genre = "Kept";
		// Four arrays indexed together: uris, titles, descriptions and type names, one entry per
		// track.
		Playlist playlist = expander.expand(new String[] {"tone_g.wav", base + "/feed1.xml", base + "/stream"},
				new String[] {"Tone G", "Local podcast", "Local radio"}, new String[] {"", "", ""},
				new String[] {"asset", "podcast", "stream"}).getPlaylist();

		assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
		// Three inputs, with the feed giving two episodes once the item without audio is dropped:
		// 3 - 1 + 2 = 4.
		assertEquals(4, playlist.size());
		assertEquals("tone_g.wav", playlist.getTrackUri(0));
		AudioItem episode = playlist.getItem(1);
		assertEquals(base + "/ep2.wav", episode.uri);
		assertEquals("Episode 2", episode.title);
		assertEquals("<b>Second</b>", episode.description);
		assertEquals("Guest", episode.artist);
		assertEquals("Local podcast", episode.album);
		// The year is taken from the episode's pubDate.
		assertEquals("2026", episode.year);
		// Feed episodes are cacheable, while the live stream at index 3 is not.
		assertTrue(episode.isCacheable());
		AudioItem second = playlist.getItem(2);
		assertEquals("Episode 1", second.title);
		// Episode 1 has no author of its own, so it takes the channel's author.
		assertEquals("Host", second.artist);
		assertTrue(playlist.getItem(3).type.isLiveStream());
		assertFalse(playlist.getItem(3).isCacheable());

		assertEquals("com.tortaFen.Audio598305", playlist.id);
		assertEquals("Audio598305/playlist_1", playlist.folder);
		assertEquals("Local podcast", playlist.title);
		assertEquals("Host", playlist.author);
		assertEquals("About tones", playlist.description);
		assertEquals("Music", playlist.genre);
		// isSamePlaylist still matches the unexpanded playlist built with the same id and folder.
		assertTrue(playlist.isSamePlaylist(withFeed()));
	}

	@Test
	public void expanderFailsOnAnUnreachableFeed() throws IOException {
		String base = serveFeeds(null);
		// Stopping the server leaves nothing listening on its port; clearing the field keeps the
		// @After method from stopping it again.
		server.stop(0);
		server = null;
		Playlist.Expander expander = new Playlist.Expander("id", "folder");
		expander.expand(new String[] {"tone_g.wav", base + "/feed1.xml"}, new String[] {"", ""}, new String[] {"", ""},
				new String[] {"asset", "podcast"});
		// An unreachable feed makes expand return normally with no playlist, in a finished state
		// that is not cancelled.
		assertNull(expander.getPlaylist());
		assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
	}

	@Test
	public void expanderStopsBetweenRequestsWhenCancelled() throws IOException {
		Playlist.Expander expander = new Playlist.Expander("id", "folder");
		// The hook cancels during the first feed request.
		String base = serveFeeds(expander::cancel);
		expander.expand(new String[] {base + "/feed1.xml", base + "/feed2.xml"}, new String[] {"", ""},
				new String[] {"", ""}, new String[] {"podcast", "podcast"});
		assertTrue(expander.isCancelled());
		assertNull(expander.getPlaylist());
		// The expander stops before the second feed, so only one request reached the server.
		assertEquals(List.of("/feed1.xml"), requests);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tones();
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// From no current track, next goes to 0.
		assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		// The player stops after the last track; the user's next goes round.
		assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
		playlist.setCurrentIndex(2);
		// Under OFF, an automatic advance past the last track gives -1 and clears the current
		// index.
		assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK repeats the current track on an automatic advance, but a manual next still
		// moves on.
		assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS an automatic advance from the last track wraps to 0, and previous from
		// 0 wraps to 2.
		assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.previous());
		assertEquals(1, playlist.previous());
		assertTrue(playlist.isCurrentTrack(1));

		// With no tracks, both directions give -1.
		Playlist empty = new Playlist.PlaylistBuilder(app).build();
		assertEquals(-1, empty.next(Playlist.AdvanceType.MANUAL));
		assertEquals(-1, empty.previous());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEachOnce() {
		Playlist playlist = tones();
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		// Shuffling keeps track 1 current, and the walk below starts from it.
		assertEquals(1, playlist.getCurrentIndex());
		List<Integer> visited = new ArrayList<>();
		// Under OFF the walk ends at -1 after each of the three tracks has appeared once.
		for (int index = 1; index != -1; index = playlist.next(Playlist.AdvanceType.AUTOMATIC)) visited.add(index);
		assertEquals(3, visited.size());
		assertTrue(visited.containsAll(List.of(0, 1, 2)));

		// Previous walks the same order back; under ALL_TRACKS the order goes round.
		playlist.setCurrentIndex(visited.get(2));
		assertEquals((int) visited.get(1), playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(visited.get(2));
		// Under ALL_TRACKS the shuffled order wraps from its last entry back to its first, track
		// 1.
		assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));

		assertTrue(playlist.hasSameOrder(playlist));
		Playlist sequential = tones();
		assertTrue(sequential.hasSameItems(playlist));
		// hasSameItems ignores order, while hasSameOrder compares the shuffled order.
		assertFalse(sequential.hasSameOrder(playlist));
	}
}
