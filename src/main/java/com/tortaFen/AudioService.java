package com.tortaFen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist for every audio screen. Screens bind to it for its state and send it
 * the actions below with startService; it reports through local broadcasts. Asset tracks play from
 * the playlist's asset folder, remote files and live streams by their uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Sent by name() in STATE_CHANGED.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.tortaFen.audio.action.";
	private static final String ACTION_START = ACTION_PREFIX + "START";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREV = ACTION_PREFIX + "PREV";

	private static final String BROADCAST_PREFIX = "com.tortaFen.broadcast.";
	private static final String EXTRA_PREFIX = "com.tortaFen.extra.";

	/** The service that runs now, so the playlist managers can tell it about their playlists. */
	private static AudioService runningService;

	/** Where in the track the next start begins, in milliseconds; used once, then back to 0. */
	public int startPosition = 0;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/**
	 * A start waits for the playlist pendingPlaylistId (a PLAY named a playlist the service did not
	 * hold); it runs on START or when that playlist is loaded.
	 */
	private boolean resumePending = false;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// The most recently created instance wins.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only if no newer instance has replaced it.
		if (runningService == this) runningService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder around this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without TRACK_INDEX, the held playlist's current index is used, or 0 when there is
			// none.
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// Without PLAYLIST_ID, or with the held playlist's id, the index refers to the held
			// playlist.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				// The track belongs to a playlist the service does not hold: have its manager load
				// it, and start once it is loaded.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				resumePending = true;
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				// Without a load intent, the start waits for a START or for onPlaylistLoaded.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// Nothing will load the playlist now, so the start stops waiting.
						// pendingPlaylistId and pendingIndex stay set.
						resumePending = false;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_START.equals(action)) {
			// A null pendingPlaylistId matches whatever playlist is held.
			if (resumePending && (playlist != null) && ((pendingPlaylistId == null) || pendingPlaylistId.equals(playlist.id)))
				resumePendingStart();
		} else if (ACTION_PAUSE.equals(action)) {
			// Pauses a playing track and resumes a paused one.
			if (state == PlaybackState.Playing) {
				mediaPlayer.pause();
				setState(PlaybackState.Paused);
			} else if (state == PlaybackState.Paused) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) playOrStop(playlist.next(Playlist.AdvanceType.MANUAL));
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) playOrStop(playlist.previous());
		}
		// START_NOT_STICKY: the service is not restarted with a null intent after being killed.
		return START_NOT_STICKY;
	}

	/** A loaded playlist that a waiting start asked for becomes the service's and starts. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main thread, where the service's fields are touched.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = runningService;
				// Only the playlist the start waits for is taken; any other loaded playlist is
				// ignored.
				if ((service != null) && (loaded != null) && service.resumePending &&
						loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.setPlaylist(loaded);
					service.resumePendingStart();
				}
			}
		});
	}

	/**
	 * The playlist was expanded again: a stopped service lets go of its old copy, so the screen
	 * that binds next hands it the expanded one.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = runningService;
				// A playing or paused service keeps its copy.
				if ((service != null) && service.isStopped() && (service.playlist != null) &&
						service.playlist.isSamePlaylist(expanded))
					service.playlist = null;
			}
		});
	}

	private void resumePendingStart() {
		resumePending = false;
		// Requires a held playlist. A pendingIndex of -1 means the playlist's current index.
		final int index = (pendingIndex >= 0) ? pendingIndex : playlist.getCurrentIndex();
		pendingPlaylistId = null;
		pendingIndex = -1;
		play(index);
	}

	private void playOrStop(int index) {
		// -1 from next or previous means there is no track to go to.
		if (index == -1) stop();
		else play(index);
	}

	/** Plays the track at index from startPosition; a paused or playing current track goes on. */
	private void play(int index) {
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		final AudioItem item = playlist.getItem(index);
		// The same index and the same track: a paused track resumes, a playing or preparing one
		// goes on untouched.
		if ((mediaPlayer != null) && (state != PlaybackState.Stopped) && (index == playlist.getCurrentIndex()) &&
				AudioItem.isSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			return;
		}

		// The old player is released before its replacement is made, so only one player exists at
		// a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are the folder plus the uri. For example, folder "a" and uri "b.mp3"
				// give "a/b.mp3".
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(item.uri);
			}
			// Returns at once; onPrepared starts playback or onError fails the track.
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
			return;
		}
		// The player's callbacks come later through this thread's looper, so Preparing is set
		// before onPrepared can run.
		setState(PlaybackState.Preparing);
		broadcastTrackChanged(index);
		broadcastNowPlayingText();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the started service; screens still bound keep the instance alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * A failed track stops playback; it does not move on to the next one.
	 */
	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play_track, (item.title != null) ? item.title : item.uri));
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// startPosition is used once, then reset to 0.
		if (startPosition > 0) player.seekTo(startPosition);
		startPosition = 0;
		player.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track, moves on as the playlist's repeat and shuffle modes say. */
	@Override
	public void onCompletion(MediaPlayer player) {
		releasePlayer();
		if (playlist == null) stop();
		else playOrStop(playlist.next(Playlist.AdvanceType.AUTOMATIC));
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (currentItem != null) fail(currentItem);
		// Returning true marks the error handled, so onCompletion is not called after it.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist keeps a copy of the player state.
		if (playlist != null) playlist.playerState = newState;
		final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastTrackChanged(int index) {
		final Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public AudioItem getCurrentItem() { return currentItem; }
	public PlaybackState getState() { return state; }
	public void setResumePending(boolean resumePending) { this.resumePending = resumePending; }

	public boolean hasTrack() { return (mediaPlayer != null) && (currentItem != null); }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isStopped() { return state == PlaybackState.Stopped; }
	/** True when the current track plays from its uri (a remote file or a live stream), not an asset. */
	public boolean isStreaming() { return hasTrack() && !currentItem.isAsset(); }

	/**
	 * Preparing counts as not prepared.
	 */
	private boolean isPrepared() { return (state == PlaybackState.Playing) || (state == PlaybackState.Paused); }

	/** The current position in milliseconds, -1 when no track is prepared. */
	public int getCurrentPosition() { return isPrepared() ? mediaPlayer.getCurrentPosition() : -1; }
	/** The track's length in milliseconds, -1 when no track is prepared. */
	public int getDuration() { return isPrepared() ? mediaPlayer.getDuration() : -1; }

	/** Seeks the prepared track; without one, the next start begins there. */
	public void seekTo(int position) {
		if (!isPrepared()) {
			// Kept for the next onPrepared.
			startPosition = position;
			return;
		}
		mediaPlayer.seekTo(position);
		final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		broadcaster.sendBroadcast(intent);
	}

	public String getNowPlayingText() {
		if (currentItem == null) return getString(R.string.no_track);
		// An empty title falls back to the uri.
		return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// Also kept here; getRepeatMode returns it while no playlist is held.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : repeatMode; }
	public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getNextAction() { return ACTION_NEXT; }
	public String getPrevAction() { return ACTION_PREV; }
}
