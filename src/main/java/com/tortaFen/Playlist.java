package com.tortaFen;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, with the current track and the play order that next and
 * previous follow. The id is the screen's activity class name; the name is its asset folder.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	/** MANUAL is the user's next; AUTOMATIC is the player's own at the end of a track. */
	public enum AdvanceType { MANUAL, AUTOMATIC }
	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String name;
	public String folder;
	public String activityClassName;
	public String title;
	public String author;
	public String description;
	public String genre;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 when no track is current; otherwise a valid index, as setCurrentIndex, next and previous
	 * keep it.
	 */
	private int currentIndex = -1;
	/** The shuffled play order, a permutation of the indexes; null until shuffle() makes one. */
	private int[] order;

	/**
	 * The list is kept as given, not copied. id also becomes activityClassName and name also
	 * becomes folder until they are set otherwise.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.activityClassName = id;
		this.name = name;
		this.folder = name;
		this.items = items;
	}

	/**
	 * Playlists keep no shared state that has to be settled before they are compared or handed
	 * to the service, so there is nothing to do here.
	 */
	static void prepare() {
	}

	/** True when one of the array's track types is a podcast feed, which is expanded into its episodes. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array, so a type with no file entry is not counted, the same bound
		// addTracks uses.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST) return true;
		}
		return false;
	}

	public int size() { return items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getTrackUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	public int getCurrentIndex() { return currentIndex; }

	/** An index outside the playlist leaves no current track. */
	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public boolean isCurrentTrack(int index) { return isValidIndex(index) && index == currentIndex; }

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks are matched by isSameTrack rather than by identity; the first match wins.
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns its index. The player's own advance
	 * stays on the track under ONE_TRACK and ends the playlist (-1) after its last track under OFF;
	 * the user's next always moves on, from the last track to the first.
	 */
	public int next(AdvanceType type) {
		// An empty playlist has no next track, so -1 is both stored and returned.
		if (items.isEmpty()) return currentIndex = -1;
		// Repeat one holds only while a track is current; with none, the player's advance starts
		// at the first track of the order.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return currentIndex;
		int[] playOrder = playOrder();
		int position = positionOf(currentIndex, playOrder);
		// With no current track, or one not in the order, the first track of the order is taken
		// under every mode.
		if (position == -1) {
			currentIndex = playOrder[0];
		} else if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
		} else {
			// Example: 3 tracks in the order {2, 0, 1} with track 1 current. The player's advance
			// gives -1 under OFF and 2 under ALL_TRACKS; the user's next gives 2 in both cases.
			currentIndex = (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) ? -1 : playOrder[0];
		}
		return currentIndex;
	}

	/** Moves to the previous track of the play order, from the first track to the last, and returns its index. */
	public int previous() {
		if (items.isEmpty()) return currentIndex = -1;
		int[] playOrder = playOrder();
		int position = positionOf(currentIndex, playOrder);
		if (position == -1) currentIndex = playOrder[0];
		else currentIndex = playOrder[(position + playOrder.length - 1) % playOrder.length];
		return currentIndex;
	}

	/** Makes a new random play order that starts at the current track, which stays current. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out of the shuffle and put back first, so a shuffle during
			// playback keeps the playing track at position 0 and next goes to another track.
			if (i != currentIndex) indexes.add(i);
		}
		Collections.shuffle(indexes);
		// With no current track every index is shuffled and none is fixed in place.
		if (isValidIndex(currentIndex)) indexes.add(0, currentIndex);
		// The order always holds each index from 0 to size - 1 exactly once.
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
	}

	/** The same playlist (the same screen's), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even when other is this same playlist.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist object. */
	public boolean contentEquals(Object object) {
		// Identity only: a playlist with equal fields and items is still a different one.
		return object == this;
	}

	/** The same items in the same order. */
	public boolean hasSameItems(Playlist other) {
		// The sizes are checked first so the loop's index is valid in both lists.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) return false;
		}
		return true;
	}

	/** The same tracks, played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// Under SHUFFLE, reading either play order below can make a new shuffle as a side effect.
		if (other == this) return true;
		if (!hasSameItems(other)) return false;
		int[] playOrder = playOrder();
		int[] otherOrder = other.playOrder();
		// Both orders have size() entries, because hasSameItems passed and playOrder remakes any
		// order of another length.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] != otherOrder[i]) return false;
		}
		return true;
	}

	/** The shuffled order under SHUFFLE (shuffled now when there is none yet), else the indexes in turn. */
	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order of a different length was made for another item count, so it is made again,
			// with the current track first.
			if (order == null || order.length != items.size()) shuffle();
			return order;
		}
		// A new array on every call, so a caller that changes it does not affect the playlist.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) sequence[i] = i;
		return sequence;
	}

	private static int positionOf(int index, int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) return i;
		}
		return -1;
	}

	/** The item of entry i of the arrays; missing titles and descriptions are empty. */
	private static AudioItem arrayItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		// titles and descriptions may be shorter than files; callers keep i within both files and
		// types.
		return new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
				AudioItem.Type.fromString(types[i]));
	}

	/** Builds a screen's playlist from its arrays. */
	public static class PlaylistBuilder {
		/** The playlist's asset folder: assets are opened as path/uri. */
		public String path;
		public String activityClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// Entries stop at the shorter of files and types; extra titles or descriptions are
			// ignored.
			for (int i = 0; i < files.length && i < types.length; i++) {
				items.add(arrayItem(files, titles, descriptions, types, i));
			}
			return this;
		}

		public Playlist build() {
			// The items are copied, so later addTracks calls do not change a playlist already
			// built.
			Playlist playlist = new Playlist(activityClassName, path, new ArrayList<>(items));
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// No track is current yet, so the whole list is shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/** Saves a playlist as JSON in the app's private files, with the time it was saved, and loads it back. */
	public static class Loader {
		public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile State state = State.PENDING;
		/** When the loaded or saved file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() { return state == State.PENDING; }

		public boolean isRunning() { return state == State.RUNNING; }

		public boolean isCancelled() { return state == State.CANCELLED; }

		public boolean hasFailed() { return state == State.FAILED; }

		public void cancel() { state = State.CANCELLED; }

		/** The loaded playlist, or the one given to save. */
		public Playlist getPlaylist(Context context) { return playlist; }

		/** Reads the file; a missing one throws FileNotFoundException. A cancel leaves no playlist. */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns without reading and leaves the state at
			// CANCELLED.
			if (isCancelled()) return;
			state = State.RUNNING;
			try {
				String text;
				try (InputStream in = context.openFileInput(filename)) {
					text = new String(readBytes(in), StandardCharsets.UTF_8);
				}
				// Cancels are checked between the slow steps; each return here keeps the previous
				// playlist.
				if (isCancelled()) return;
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				// A file with no timestamp is rejected: getLong throws JSONException, reported
				// below as not a playlist file.
				timestamp = json.getLong("timestamp");
				// The timestamp is already set at this point, but a cancel here still keeps the
				// previous playlist.
				if (isCancelled()) return;
				playlist = loaded;
				state = State.DONE;
			} catch (IOException e) {
				// A cancel takes precedence over a failure, so the state stays CANCELLED.
				if (!isCancelled()) state = State.FAILED;
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				if (!isCancelled()) state = State.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONObject json = toJson(playlist);
				long now = System.currentTimeMillis();
				// The timestamp is stored beside the playlist fields, and load reads it back with
				// getLong.
				json.put("timestamp", now);
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				// timestamp changes only after the write has succeeded.
				timestamp = now;
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// put with a null value removes the key, so null fields are absent from the file and
			// come back as null through optString(..., null).
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("title", playlist.title);
			json.put("author", playlist.author);
			json.put("description", playlist.description);
			json.put("genre", playlist.genre);
			// Enums are stored by name(), so renaming a constant makes files saved earlier fail to
			// load.
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("source", playlist.source.name());
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("type", item.type.name());
				jsonItem.put("artist", item.artist);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				items.put(jsonItem);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			List<AudioItem> items = new ArrayList<>();
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				// uri, title and description may be absent, but type must be present and be a
				// known name.
				AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
						jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
				item.artist = jsonItem.optString("artist", null);
				item.album = jsonItem.optString("album", null);
				item.year = jsonItem.optString("year", null);
				items.add(item);
			}
			// The stored folder and activityClassName replace the constructor's defaults, and are
			// null when absent.
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
			playlist.folder = json.optString("folder", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.description = json.optString("description", null);
			playlist.genre = json.optString("genre", null);
			// These three are required; a missing or unknown name fails the whole load.
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's arrays, replacing each podcast feed entry by the episodes
	 * of its RSS 2.0 feed (one remote file per enclosure). The feed channel's title, author,
	 * description and category become the playlist's title, author, description and genre.
	 */
	public static class Expander {
		/**
		 * Separates this namespace's elements from plain RSS elements of the same name, such as
		 * author and category.
		 */
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		/**
		 * The first standalone four-digit group. The day and time fields of a pubDate have fewer
		 * digits, so the group found is the year.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		/**
		 * The given values are kept unless a feed's channel sets them; with several feeds, the
		 * last one that sets a field wins.
		 */
		public String title;
		public String author;
		public String description;
		public String genre;

		private final String id;
		private final String name;
		private volatile Loader.State state = Loader.State.PENDING;
		private Playlist playlist;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() { return state == Loader.State.PENDING; }

		public boolean isRunning() { return state == Loader.State.RUNNING; }

		public boolean isCancelled() { return state == Loader.State.CANCELLED; }

		/** Stops the expansion before its next feed request. */
		public void cancel() { state = Loader.State.CANCELLED; }

		/** The expanded playlist; null until an expansion is done, and after one that failed or was cancelled. */
		public Playlist getPlaylist() { return playlist; }

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expansion cancelled before it starts does nothing and leaves the state at
			// CANCELLED.
			if (isCancelled()) return this;
			state = Loader.State.RUNNING;
			List<AudioItem> items = new ArrayList<>();
			try {
				for (int i = 0; i < files.length && i < types.length; i++) {
					AudioItem item = arrayItem(files, titles, descriptions, types, i);
					if (item.type != AudioItem.Type.PODCAST) {
						items.add(item);
						continue;
					}
					// The cancel check runs only before each request, so a request already under
					// way runs to its end.
					if (isCancelled()) return this;
					// Episodes are added where the feed entry stood, so the order of the arrays is
					// kept.
					readFeed(fetch(item.uri), items);
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				if (!isCancelled()) state = Loader.State.FAILED;
				return this;
			}
			// A cancel during the last feed still leaves no playlist.
			if (isCancelled()) return this;
			Playlist expanded = new Playlist(id, name, items);
			expanded.title = title;
			expanded.author = author;
			expanded.description = description;
			expanded.genre = genre;
			playlist = expanded;
			state = Loader.State.DONE;
			return this;
		}

		private static byte[] fetch(String uri) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			// In milliseconds: 15 s to connect and 30 s of waiting between reads.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				int code = connection.getResponseCode();
				// Any status other than 200 fails this feed, and with it the expansion.
				if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + uri);
				try (InputStream in = connection.getInputStream()) {
					return readBytes(in);
				}
			} finally {
				// Runs on every path, including a failed status or read.
				connection.disconnect();
			}
		}

		/** Adds the feed's episodes to items and takes its channel's metadata. */
		private void readFeed(byte[] feed, List<AudioItem> items) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// The parser takes the encoding from the feed's XML declaration.
			parser.setInput(new ByteArrayInputStream(feed), null);
			String channelTitle = null, channelAuthor = null, channelDescription = null, channelGenre = null;
			List<AudioItem> episodes = new ArrayList<>();
			AudioItem episode = null;
			String episodeAuthor = null;
			// Depths in the feed: rss is 1, channel 2, item 3, and an item's children 4.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				boolean itunes = ITUNES.equals(parser.getNamespace());
				// An item's end is handled before the start-tag filter; an item with no enclosure
				// url is dropped.
				if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
					if (episode.uri != null) {
						episode.artist = episodeAuthor;
						episodes.add(episode);
					}
					episode = null;
				}
				if (event != XmlPullParser.START_TAG) continue;
				// The namespace test stops an itunes element named item from starting an episode.
				if (parser.getDepth() == 3 && "item".equals(tag) && !itunes) {
					episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
					episodeAuthor = null;
				} else if (episode != null && parser.getDepth() == 4) {
					if (itunes) {
						// Applied only when the item closes; an episode with no author of its own
						// takes the channel author.
						if ("author".equals(tag)) episodeAuthor = parser.nextText().trim();
					} else if ("title".equals(tag)) {
						episode.title = parser.nextText().trim();
					} else if ("description".equals(tag)) {
						episode.description = parser.nextText().trim();
					} else if ("enclosure".equals(tag)) {
						// A later enclosure in the same item replaces an earlier one.
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ("pubDate".equals(tag)) {
						Matcher year = YEAR.matcher(parser.nextText());
						if (year.find()) episode.year = year.group(1);
					}
				} else if (episode == null && parser.getDepth() == 3) {
					if (itunes) {
						if ("author".equals(tag)) channelAuthor = parser.nextText().trim();
						else if ("category".equals(tag) && channelGenre == null) channelGenre = parser.getAttributeValue(null, "text");
					} else if ("title".equals(tag)) {
						channelTitle = parser.nextText().trim();
					} else if ("description".equals(tag)) {
						channelDescription = parser.nextText().trim();
					} else if ("category".equals(tag)) {
						channelGenre = parser.nextText().trim();
					}
				}
			}
			for (AudioItem item : episodes) {
				if (item.artist == null) item.artist = channelAuthor;
				// The album is the channel title, or null when the channel has none.
				item.album = channelTitle;
				items.add(item);
			}
			// What the channel does not tell keeps the value the expander was given.
			if (channelTitle != null) title = channelTitle;
			if (channelAuthor != null) author = channelAuthor;
			if (channelDescription != null) description = channelDescription;
			if (channelGenre != null) genre = channelGenre;
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) bytes.write(buffer, 0, count);
		return bytes.toByteArray();
	}
}
