/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. A load reads a file through Playlist.Loader and checks
 * its age. An expand builds a full playlist from four string-array resources through
 * Playlist.Expander and can then save it. A save writes the shared static currentPlaylist through
 * a new Loader. Each step records a PlaylistStatus in a field and in private SharedPreferences so
 * the static helpers can query it; a CANCEL intent is caught in onStartCommand on the main thread
 * and flips volatile flags the worker checks later, while results and errors go out as local
 * broadcasts.
 */
package com.tortaFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio597859_PlaylistManager extends IntentService {
	/**
	 * Playlist shared by every caller in the process: a successful load or expand replaces it,
	 * EXPAND reads it as the skeleton to fill in, and SAVE writes it out, so EXPAND and SAVE need
	 * a prior load or setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread, and broadcastError and the NOT_LOADED broadcast copy its name
	 * into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and Expander are volatile so that cancel requests handled on the main thread reach
	 * the objects the worker thread is driving.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate and used by every broadcast helper; these broadcasts stay within the
	 * app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Lets callers in the package set or read the shared playlist directly, without going through
	 * a LOAD request.
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio597859_PlaylistManager.currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return Audio597859_PlaylistManager.currentPlaylist; }

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels work still running or pending when the service is torn down; a loader is left
	 * untouched while the status is SAVING, so a save under way is not flagged as cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.Loader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * reaches the loader or expander already at work instead of waiting behind it in the queue.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AUDIO597859_PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
      		this.cancelled = true;
    		if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
    		if (expander != null) expander.cancel();
    		// Stopping the service leads to onDestroy, which repeats the cancellation for anything
    		// still pending.
    		this.stopSelf();
        }
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Dispatches on the action; a null intent or an unknown action falls through with no status
	 * change or broadcast.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (AUDIO597859_PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME);
				// Without the extra the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// loadPlaylist treats 0 or less as no limit.
				final long maxage = intent.getLongExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_MAXAGE, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Load a playlist.
					playlist = loadPlaylist(filename, maxage);

					// Cancellation is checked before the result, so a playlist that finished
					// loading is dropped if a CANCEL arrived meanwhile; both cancellation branches
					// report CANCELLED_LOADING through the error broadcast.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist sees the new one.
							Audio597859_PlaylistManager.currentPlaylist = playlist;
							responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
							responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(responseIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without cancellation; the status
						// extra carries the reason, e.g. STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						final Intent responseIntent = new Intent();
						responseIntent.setAction(AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOTLOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
						responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(responseIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (AUDIO597859_PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The skeleton is read once; if no playlist is set, ERROR_EXPANDING is reported
				// with no id.
				Playlist skeletonPlaylist = Audio597859_PlaylistManager.currentPlaylist;
				if (skeletonPlaylist != null) {
					String playlistId = skeletonPlaylist.id;
					// EXPANSION
					final int filesResId = intent.getIntExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILES_RESOURCE_ID, 0);
					// The four resource-id extras default to 0, which names no resource, and
					// getStringArray throws Resources.NotFoundException for such an id, so callers
					// must supply all four.
					final int titlesResId = intent.getIntExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int typesResId = intent.getIntExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_TYPES_RESOURCE_ID, 0);
					final String destFilename = intent.getStringExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME);
					// Only an empty destination string turns saving off outright; otherwise the
					// SAVE_AFTER_EXPANDING extra decides, and a null destination then reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpand = (destFilename != null && "".equals(destFilename) ? false : intent.getBooleanExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL seen here returns at once, before any Expander is created.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylist.id);
						return;
					} else if (skeletonPlaylist != null) {
						Resources resources = getResources();
						playlist = null;
						if (resources != null) {
							// The new Expander is stored in the field before expand runs so that a
							// CANCEL arriving meanwhile can reach it; it takes the skeleton's id,
							// name and metadata.
							expander = new Playlist.Expander(skeletonPlaylist.id, skeletonPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.title = skeletonPlaylist.title;
								expander.author = skeletonPlaylist.author;
								expander.description = skeletonPlaylist.description;
								expander.genre = skeletonPlaylist.genre;
								// expand runs on this worker thread, and the playlist comes from
								// getPlaylist on its result.
								playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}
					// Checked first, so a cancelled expansion reports CANCELLED_EXPANDING even if
					// it produced a playlist.
					if ((expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners that the playlist has been expanded.
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio597859_PlaylistManager.currentPlaylist = playlist;
							responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(responseIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers hear of the
						// expansion first and of the save or its error in a later broadcast.
						if (saveAfterExpand) savePlaylist(playlist, destFilename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (AUDIO597859_PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
				// SAVE writes whatever shared playlist is current; savePlaylist sets SAVING again
				// and reports ERROR_SAVING if the playlist or filename is missing.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME);
				savePlaylist(Audio597859_PlaylistManager.currentPlaylist, filename);
			} else if (AUDIO597859_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// Do nothing -- cancellation already handled above.
			}
		}	
		
		return;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is within maxage; other paths return null and leave status at STALE, NOT_FOUND,
	 * ERROR_LOADING or the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a CANCEL can mark it.
		this.loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from when the request began,
				// not from when reading finished.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With the default maxage of 86,400,000, a file stamped two hours before now
					// has age 7,200,000 and is FRESH; one stamped 25 hours back, age 90,000,000,
					// is STALE; a timestamp later than now gives a negative age and is STALE too.
					// With maxage 0 the check is skipped.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes a playlist through a new Loader that wraps it; a null playlist or a null or empty
	 * filename reports ERROR_SAVING without attempting a write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the load loader in the field, and onDestroy leaves it alone
			// while status is SAVING.
			this.loader = new Playlist.Loader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls getStatus sees
				// it.
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy read by getStatus
	 * stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * commit writes synchronously on this worker thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void saveStatus(String tag, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.tortaFen.Audio597859.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(tag, status.name());
				prefsEditor.commit();
			}
		}
		return;
	}
	
	/**
	 * Reads the status last stored by any instance, or UNKNOWN if none is stored; valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.tortaFen.Audio597859.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			res = PlaylistStatus.valueOf(name);
		}
		return res;
	}
	
	/**
	 * These helpers read the stored status, so they report the last recorded step, which persists
	 * after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService needs a no-argument constructor so the system can create it; the name labels
	 * its worker thread.
	 */
	public Audio597859_PlaylistManager() {
		super("Audio597859_PlaylistManager");
	}

	/**
	 * Constants for intent actions.
	 */
	private static final String AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX = "com.tortaFen.Audio597859.PlaylistManager.";
	
	private static final String AUDIO597859_PLAYLISTMANAGER_ACTION_LOAD = AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String AUDIO597859_PLAYLISTMANAGER_ACTION_EXPAND = AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String AUDIO597859_PLAYLISTMANAGER_ACTION_SAVE = AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String AUDIO597859_PLAYLISTMANAGER_ACTION_CANCEL = AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";

	/**
	 * Constants for broadcast actions.
	 */
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX = AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.";
	
	/**
	 * Every broadcast sent by this class uses one of these actions together with CATEGORY_DEFAULT.
	 */
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOTLOADED = AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String AUDIO597859_PLAYLISTMANAGER_BROADCAST_ERROR = AUDIO597859_PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Constants for intent extra fields.
	 */
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX = "com.tortaFen.PlaylistManager.extra.";

	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_FILES_RESOURCE_ID = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_TITLES_RESOURCE_ID = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RESOURCE_ID = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_TYPES_RESOURCE_ID = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "FILENAME"; // Used for both source and destination filenames.
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_MAXAGE = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_STATUS = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "STATUS";
	private static final String AUDIO597859_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = AUDIO597859_PLAYLISTMANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(AUDIO597859_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(responseIntent);
	}

	/**
	 * Sends the generic error broadcast with the current status name; filename and playlist id are
	 * added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(AUDIO597859_PLAYLISTMANAGER_BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (filename != null) responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		if (playlistID != null) responseIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(responseIntent);
	}

	public static String getActionPrefix() { return AUDIO597859_PLAYLISTMANAGER_ACTION_PREFIX; }

	/**
	 * Builds a LOAD intent aimed at this service; its maxage of 0 makes loadPlaylist skip the age
	 * check, whereas an intent without the extra gets the one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio597859_PlaylistManager.AUDIO597859_PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio597859_PlaylistManager.class);
		loadIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		loadIntent.putExtra(AUDIO597859_PLAYLISTMANAGER_EXTRA_MAXAGE, 0L); // Forces a fresh load.
		return loadIntent;
	}
}
