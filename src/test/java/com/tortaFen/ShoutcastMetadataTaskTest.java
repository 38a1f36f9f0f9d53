/*
 * Tests ShoutcastMetadataTask against a loopback HTTP server whose reply a test can delay. Each
 * test sets the page, runs the task, and pumps the main looper until the task is FINISHED. It then
 * checks the ordered log of listener callbacks. The two latches connect the server thread to the
 * test: one shows a request arrived, and the other decides when the reply is sent.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream's server is a loopback HTTP server that serves {@link #page} as /7.html. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {
	private HttpServer server;
	private String stream;
	private volatile String page;
	/**
	 * requested opens when the handler gets a request. answer starts at zero, so the handler
	 * replies at once unless a test swaps in a count-one latch to hold the reply.
	 */
	private volatile CountDownLatch requested = new CountDownLatch(1), answer = new CountDownLatch(0);
	/**
	 * Records callbacks in order, so tests can check both which ran and their sequence, such as an
	 * error followed by a result.
	 */
	private final List<String> calls = new ArrayList<>();
	private TrackInfo result;

	private final ShoutcastMetadataTask.AudioResultListener listener = new ShoutcastMetadataTask.AudioResultListener() {
		@Override public void onResult(TrackInfo info) {
			calls.add("result");
			result = info;
		}
		@Override public void onError(String url, int errorCode) {
			calls.add("error " + url + " " + errorCode);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the stream URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requested.countDown();
			try {
				// The timeout lets a held reply still go out after 5 seconds if a test never
				// releases it.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Only /7.html is served, so the lookup must reach that path on the stream's host and
		// port; the cancel test confirms this through requested.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the main looper until the task has finished on it (posted its result or its cancellation). */
	static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper so that
		// posted results are delivered.
		for (int i = 0; (i < 500) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	private void lookUp(String url) throws InterruptedException {
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
		task.execute(url);
		finish(task);
	}

	@Test
	public void statusPageOfTheStreamsServerGivesItsStats() throws Exception {
		// Fields map in order: 3 current, 1 status, 7 peak, 100 max, 5 unique, 128 bitrate;
		// everything after the sixth comma, comma included, is the title.
		page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,100,5,128,Artist - Song, Live</body></html>";
		lookUp(stream);
		assertEquals("[result]", calls.toString());
		assertEquals(3, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(7, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(5, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, Live", result.getSongTitle());
	}

	@Test
	public void pageThatIsNoStatusPageIsErrorMinus3ThenNone() throws Exception {
		page = "<html><body>SHOUTcast server, 2 streams</body></html>";
		lookUp(stream);
		assertEquals("[error " + stream + " -3, result]", calls.toString());
		assertSame(TrackInfo.none(), result);
	}

	@Test
	public void unreachableServerIsErrorMinus1ThenNone() throws Exception {
		// With the server stopped first, the connection fails, which gives code -1.
		server.stop(0);
		lookUp(stream);
		assertEquals("[error " + stream + " -1, result]", calls.toString());
		assertSame(TrackInfo.none(), result);
	}

	@Test
	public void cancelledLookupCallsNeither() throws Exception {
		page = "1,1,1,10,1,64,Song";
		answer = new CountDownLatch(1);
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
		task.execute(stream);
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		task.cancel(true);
		// Releasing the reply after cancel frees the handler thread; finish then waits for the
		// cancellation to post.
		answer.countDown();
		finish(task);
		assertTrue(calls.isEmpty());
	}
}
