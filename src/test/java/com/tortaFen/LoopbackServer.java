package com.tortaFen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The machine's side of Audio598305's playlist (res/values/arrays.xml): on 127.0.0.1:8765 a
 * podcast feed (/feed.xml) with two episodes, their files, and a live stream (/stream) whose
 * SHOUTcast status page (/7.html) says who is listening. One server per run, started on first use.
 */
class LoopbackServer {
	/**
	 * A fixed port, because the playlist resources name these addresses.
	 */
	static final String BASE = "http://127.0.0.1:8765";
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
			+ "<title>Local podcast</title><itunes:author>Loopback</itunes:author>\n"
			+ "<item><title>Episode 1</title><description>The first episode</description>"
			+ "<enclosure url=\"" + BASE + "/episode1.wav\" type=\"audio/wav\"/><pubDate>Mon, 02 Mar 2026 10:00:00 GMT</pubDate></item>\n"
			+ "<item><title>Episode 2</title><description>The second episode</description>"
			+ "<enclosure url=\"" + BASE + "/episode2.wav\" type=\"audio/wav\"/></item>\n"
			+ "</channel></rss>\n";
	/**
	 * Inserted before the feed's first item, so it becomes the newest episode.
	 */
	static final String NEW_EPISODE = "<item><title>Episode 3</title>"
			+ "<enclosure url=\"" + BASE + "/episode3.wav\" type=\"audio/wav\"/></item>\n";
	/** Current listeners, status, peak, max, unique listeners, bitrate, song. */
	static final String STATUS_PAGE = "<html><body>3,1,7,100,5,128,Loopback song</body></html>";
	/**
	 * Shared by every test of a run and never stopped.
	 */
	private static HttpServer server;
	/**
	 * Written on the server's thread, read by tests.
	 */
	static volatile int feedRequests;
	/** While set, every request fails with 503, as from a server that is down. */
	static volatile boolean failing;
	/** While set, the feed has gained NEW_EPISODE at its top. */
	static volatile boolean newEpisode;

	/**
	 * Synchronized so concurrent first uses start one server; later calls return at once.
	 */
	static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// Read relative to the working directory, so tests must run from the module's folder.
		byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio598305/playlist_1/tone_g.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/feed.xml", exchange -> {
			feedRequests++;
			// replaceFirst takes a regex and a replacement; NEW_EPISODE must stay free of $ and
			// backslash.
			String feed = newEpisode ? FEED.replaceFirst("<item>", NEW_EPISODE + "<item>") : FEED;
			send(exchange, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/episode1.wav", exchange -> send(exchange, "audio/wav", tone));
		server.createContext("/episode2.wav", exchange -> send(exchange, "audio/wav", tone));
		// The stream serves the same finite tone as the episodes.
		server.createContext("/stream", exchange -> send(exchange, "audio/wav", tone));
		server.createContext("/7.html", exchange -> send(exchange, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		if (failing) {
			// A length of -1 sends no body, so the exchange is closed here directly.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
