/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process broadcasts that carry a status name, a filename or a
 * playlist id. The intent's action picks the branch in onHandleIntent. A loaded or expanded
 * playlist is kept in a static field shared with callers. Each status change is also committed to
 * SharedPreferences, so the static helpers can query it from other components. CANCEL is handled
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks after its
 * long calls return.
 */
package com.tortaFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class performs long running playlist operations that should 
 * not be done on the caller thread or UI thread. 
 */
public class Audio598305_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and marked cancelled from the
     * main thread, hence volatile; it holds whichever loader ran last, for a load or a save.
     */
    private volatile Playlist.Loader playlistLoader;
    /**
     * Created per EXPAND request and kept in a field so that CANCEL and onDestroy can reach it
     * while expand runs.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so for the rest of this
     * instance's life later LOAD and EXPAND requests report their cancelled statuses.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; the broadcasts copy its name into their STATUS extra, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled; LocalBroadcastManager delivers
     * only to receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance; replaced after a successful load or
     * expansion, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio598305_PlaylistManager() {
        super("Audio598305_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, because savePlaylist reuses
        // playlistLoader and the field then holds the save rather than a load; the expander below
        // is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) &&
                ((playlistLoader != null) &&
                        (playlistLoader.isRunning() || playlistLoader.isPending()))) {
            // Cancel the loader safely...
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent takes queued
            // intents one at a time and would only see it after the running request finished.
            if ("com.tortaFen.Audio598305.PlaylistManager.action.CANCEL".equals(action)) {
                // The worker reads these flags after loadPlaylist or expand returns, so the result
                // of a cancelled request is discarded even if it completed.
                cancelled = true;
                if (playlistLoader != null) {
                    // Cancel the loader safely...
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, which is why onHandleIntent has an empty
        // CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tortaFen.Audio598305.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the load starts, so isLoadingOrExpanding is true for its whole
                // duration.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                "com.tortaFen.PlaylistManager.extra.FILENAME");
                // Without the extra, a cached playlist older than one day counts as stale.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.tortaFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !filename.equals("")) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancel signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can fetch it with
                                // getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra(
                                        "com.tortaFen.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra carries what loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.tortaFen.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.tortaFen.Audio598305.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or expansion; with none,
                // the request ends with ERROR_EXPANDING and no ids.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so the error broadcasts below can name the source playlist.
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is never a valid resource id, so callers must
                    // set all four array ids.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.tortaFen.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.tortaFen.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.tortaFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.tortaFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename =
                            intent.getStringExtra(
                                    "com.tortaFen.PlaylistManager.extra.FILENAME");
                    Playlist loadedExpandedPlaylist = null;
                    // Only the empty string is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.tortaFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    // All four string arrays are read whole from resources and
                                    // handed to expand together.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copy over the key values from original playlist.
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.genre = playlist.genre;
                                    // Now expand the playlist...
                                    loadedExpandedPlaylist =
                                            playlistExpander
                                                    .expand(
                                                            files, titles, descriptions,
                                                            trackTypes)
                                                    .getPlaylist();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a CANCEL that arrived mid-expansion
                    // discards the result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (loadedExpandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out and before the
                            // expanded playlist replaces the current one.
                            AudioService.onPlaylistExpanded(loadedExpandedPlaylist);
                            if (loadedExpandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loadedExpandedPlaylist);
                                expandedIntent.putExtra(
                                        "com.tortaFen.PlaylistManager.extra.PLAYLIST_ID",
                                        loadedExpandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers hear EXPANDED
                            // first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(loadedExpandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.tortaFen.Audio598305.PlaylistManager.action.SAVE".equals(action)) {
                // The SAVING status also stops onDestroy from marking playlistLoader cancelled
                // during the save.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(
                                "com.tortaFen.PlaylistManager.extra.FILENAME");
                // The current playlist may be null if nothing was loaded; savePlaylist then
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.tortaFen.Audio598305.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only if the load was not cancelled, did not fail and passed the age
     * check; otherwise it returns null, and a failed or cancelled load leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With maxAgeMillis of one day (86400000) and a timestamp two days old,
                    // intervalMillis is 172800000, so the playlist is STALE and null is returned;
                    // a timestamp in the future is stale too.
                    long intervalMillis = nowMillis - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0L) && (intervalMillis < 0L ||
                            intervalMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its handler must stay before the
                // IOException one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, and replaces playlistLoader with a
     * loader wrapping the playlist; any other input, or an IOException, ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // A success returns here, which skips the error tail below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status used by broadcasts and the persisted copy read by the static
     * helpers in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before the next
     * step of the request runs.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.tortaFen.Audio598305.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; the stored string is always an enum name
     * written by persistStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.tortaFen.Audio598305.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusStr =
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it answers even when no service instance is running; a
     * request that finished leaves a final status such as FRESH, not LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any cached playlist that loads
     * without error is returned as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.tortaFen.Audio598305.PlaylistManager.action.LOAD",
                null, context, Audio598305_PlaylistManager.class);
        intent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.tortaFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.tortaFen.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the status field; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.tortaFen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    "com.tortaFen.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.tortaFen.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.tortaFen.Audio598305.PlaylistManager.";
    }
}
