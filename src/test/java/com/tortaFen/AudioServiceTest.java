/*
 * Exercises AudioService under Robolectric with ShadowMediaPlayer, where every track lasts LENGTH
 * ms and prepares in PREPARATION ms, so idling the main looper for those spans moves playback
 * forward. Commands reach the service through send(), which calls onStartCommand and runs the work
 * that is due. Results are read from the local broadcasts collected in startService, from the
 * service's getters, and from the shadow of each player created. The tests cover asset,
 * remote-file and stream playback, error handling, repeat modes, and waiting for another playlist
 * to be loaded.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION = "com.tortaFen.audio.action.";
	private static final String BROADCAST = "com.tortaFen.broadcast.";
	private static final String EXTRA = "com.tortaFen.extra.";
	/** Each track the device plays lasts a second and takes 10 ms to prepare. */
	private static final int LENGTH = 1000, PREPARATION = 10;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void startService() {
		// Every data source gets the same length and preparation time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARATION));
		// Each new player is recorded, so players.size() counts the players created so far.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(BROADCAST + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void destroyService() {
		controller.destroy();
	}

	private Playlist tones() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The path and activity class name go with the Audio597859 tracks, which are built from
		// the resource arrays.
		builder.path = "Audio597859/playlist_0";
		builder.activityClassName = "com.tortaFen.Audio597859";
		return builder.addTracks(app, R.array.Audio597859_track_files, R.array.Audio597859_track_titles,
				R.array.Audio597859_track_descriptions, R.array.Audio597859_track_types).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		// A negative index leaves the TRACK_INDEX extra out.
		if (index >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// Idling for zero runs the work that is due now without advancing the clock.
		idleFor(0);
	}

	private static void idleFor(int millis) {
		// Advances the paused main looper's clock, which runs the preparation and track-end
		// callbacks that fall within the span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE extras of the STATE_CHANGED broadcasts so far, which are then forgotten. */
	private String states() {
		StringBuilder states = new StringBuilder();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
				states.append(states.length() == 0 ? "" : " ").append(intent.getStringExtra(EXTRA + "STATE"));
		}
		// This clears every recorded broadcast, not only the state broadcasts.
		broadcasts.clear();
		return states.toString();
	}

	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((BROADCAST + name).equals(intent.getAction())) found = intent;
		}
		return found;
	}

	@Test
	public void playsAnAssetWithPauseSeekAndStop() {
		// The screens reach the service through its binder.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(ACTION + "START"))).serviceReference.get());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

		Playlist playlist = tones();
		service.setPlaylist(playlist);
		send("PLAY", 1);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Tone C", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Preparing", states());
		// The duration is -1 while the track is still preparing.
		assertEquals(-1, service.getDuration());
		idleFor(PREPARATION);
		assertEquals("Playing", states());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(LENGTH, service.getDuration());

		service.seekTo(400);
		idleFor(0);
		assertEquals(400, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		assertEquals(400, service.getCurrentPosition());

		// PAUSE pauses and resumes; PLAY of the track that plays goes on with it.
		send("PAUSE", -1);
		assertTrue(service.isPaused());
		send("PAUSE", -1);
		send("PLAY", 1);
		// The first PAUSE pauses and the second resumes. The PLAY of the same track adds no state
		// and creates no new player.
		assertEquals("Paused Playing", states());
		assertEquals(1, players.size());

		send("STOP", -1);
		assertEquals("Stopped", states());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		// STOP releases the player, which leaves its shadow in END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// A track begins at startPosition.
		service.startPosition = 300;
		send("PLAY", 0);
		idleFor(PREPARATION);
		assertEquals(300, service.getCurrentPosition());
		// The start position applies once and is then reset to 0.
		assertEquals(0, service.startPosition);
	}

	@Test
	public void playsRemoteFilesAndStreamsByUriAndReportsErrors() {
		// The shadow player never connects, so this address only names data sources.
		String base = "http://127.0.0.1:9/";
		Playlist playlist = new Playlist("remote", "remote", Arrays.asList(
				new AudioItem(base + "episode.wav", "Episode", "", AudioItem.Type.FILE),
				new AudioItem(base + "stream", "", "", AudioItem.Type.STREAM),
				new AudioItem(base + "gone.wav", "Gone", "", AudioItem.Type.FILE)));
		service.setPlaylist(playlist);
		send("PLAY", 0);
		idleFor(PREPARATION);
		assertEquals(DataSource.toDataSource(base + "episode.wav"), players.get(0).getDataSource());
		// A remote FILE also counts as streaming.
		assertTrue(service.isPlaying() && service.isStreaming());

		send("NEXT", -1);
		idleFor(PREPARATION);
		assertEquals(DataSource.toDataSource(base + "stream"), players.get(1).getDataSource());
		assertTrue(service.isStreaming());
		// A track without a title is shown by its uri.
		assertEquals(base + "stream", service.getNowPlayingText());

		// Preparing this source now throws IOException("gone").
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "gone.wav"), new IOException("gone"));
		broadcasts.clear();
		send("NEXT", -1);
		// The error message is built from the failed track's title.
		assertEquals(app.getString(R.string.unable_to_play_track, "Gone"), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		// An error from the device while playing stops too.
		send("PLAY", 0);
		idleFor(PREPARATION);
		// The error is raised on the most recent player.
		players.get(players.size() - 1).invokeErrorListener(1, 0);
		idleFor(0);
		assertEquals(app.getString(R.string.unable_to_play_track, "Episode"), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void movesOnAsTheRepeatModeSays() {
		Playlist playlist = tones();
		service.setPlaylist(playlist);
		send("PLAY", 0);
		send("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		// From index 1, two PREVs go to 0 and then wrap around to 2, the last track.
		send("PREV", -1);
		send("PREV", -1);
		assertEquals(2, playlist.getCurrentIndex());
		idleFor(PREPARATION);

		// OFF: the last track's end stops the playlist.
		idleFor(LENGTH);
		assertTrue(service.isStopped());
		// A stopped playlist reports -1 as its index.
		assertEquals(-1, playlist.getCurrentIndex());

		// ALL_TRACKS: the last track's end starts the first one.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		send("PLAY", 2);
		idleFor(PREPARATION);
		// Discards the states recorded so far.
		states();
		// The end of track 2 plus the preparation of track 0 brings the playlist back to the first
		// track.
		idleFor(LENGTH + PREPARATION);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Preparing Playing", states());

		// ONE_TRACK: the track plays again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		int count = players.size();
		// Replaying the track creates one new player.
		idleFor(LENGTH + PREPARATION);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(count + 1, players.size());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
		service.setPlaylist(tones());
		Intent load = Audio598305_PlaylistManager.createLoadIntent(app, "Audio598305_playlist.json");
		Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", "com.tortaFen.Audio598305");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// The playlist id differs from the current one, so the service starts the load intent and
		// stays stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist other = tones();
		other.id = "com.tortaFen.Audio598305";
		// A loaded playlist with a different id is ignored.
		AudioService.onPlaylistLoaded(tones());
		idleFor(0);
		assertTrue(service.isStopped());
		// With the matching id, the service takes this playlist and plays index 1 from the waiting
		// request.
		AudioService.onPlaylistLoaded(other);
		idleFor(PREPARATION);
		assertSame(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Expanded again: a stopped service lets go of its copy; a playing one keeps it.
		AudioService.onPlaylistExpanded(other);
		idleFor(0);
		assertSame(other, service.getPlaylist());
		send("STOP", -1);
		AudioService.onPlaylistExpanded(other);
		idleFor(0);
		assertNull(service.getPlaylist());
	}
}
