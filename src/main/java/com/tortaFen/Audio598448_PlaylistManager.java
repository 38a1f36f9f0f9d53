/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast carrying a file name, playlist id and/or
 * status name. A LOAD reads a saved playlist and accepts it only if it is not older than a maximum
 * age. An EXPAND builds a full playlist from the shared current playlist plus four string-array
 * resources, and may then save it. Progress is kept in a volatile field and also written to
 * private SharedPreferences, so the static helpers can read it without a running service. CANCEL
 * is handled on the main thread and marks the in-flight loader or expander as cancelled.
 */
package com.tortaFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background.
 * This is an IntentService that reports its results through local broadcasts. */
public class Audio598448_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with the prefix from getActionPrefix(), which returns
     * a constant and so is usable during static initialisation. CANCEL_ACTION is the only request
     * acted on in onStartCommand; the other three requests run in onHandleIntent.
     */
    public final static String LOAD_ACTION = getActionPrefix() + "action.LOAD",
                        EXPAND_ACTION = getActionPrefix() + "action.EXPAND",
                        SAVE_ACTION = getActionPrefix() + "action.SAVE",
                        // Cancels any current load / expand / save process.
                        CANCEL_ACTION = getActionPrefix() + "action.CANCEL",
                        PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() +
                                                           "broadcast.PLAYLIST_LOADED",
                        PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() +
                                                               "broadcast.PLAYLIST_NOT_LOADED",
                        PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() +
                                                             "broadcast.PLAYLIST_EXPANDED",
                        PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() +
                                                          "broadcast.PLAYLIST_SAVED",
                        // Sends STATUS, FILENAME, and/or PLAYLIST_ID.
                        ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
    
    /** The name of the file to load / save. */
    public final static String FILENAME_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.FILENAME",
                               // Milliseconds.
                               MAX_AGE_MILLISECS_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               FILES_RES_ID_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.FILES_RES_ID",
                               TITLES_RES_ID_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.TITLES_RES_ID",
                               DESCRIPTIONS_RES_ID_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               TRACK_TYPES_RES_ID_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               SAVE_AFTER_EXPANDING_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                               PLAYLIST_ID_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.PLAYLIST_ID",
                               STATUS_EXTRA =
                                   "com.tortaFen.PlaylistManager.extra.STATUS";

    /** Sets the most recently loaded or expanded playlist. */
    static void setCurrentPlaylist(Playlist playlist) {

        // The field is static, so the playlist outlives a single service instance and is visible
        // to package code through these accessors.
        currentPlaylist = playlist;
    }

    /** Returns the most recently loaded or expanded playlist. */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * One field holds both load and save work: savePlaylist replaces it with a loader wrapping the
     * playlist to write, so cancelling "the loader" can hit a save.
     */
    private volatile Playlist.Loader loader;

    private volatile Playlist.Expander expander;

    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value persisted under "STATUS"; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio598448_PlaylistManager() {

        super("Audio598448_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because a context is needed; every broadcast from this class goes through
        // it, so only receivers in this app get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a running load unless we are saving.
        if ((status != PlaylistStatus.SAVING)  && (loader != null) &&
            (loader.isRunning() || loader.isPending())) {

            // The state is assigned directly rather than through a method. The SAVING check
            // matters because savePlaylist stores its saving loader in the same field.
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        // Expansion is cancelled regardless of status, including an expand that would be followed
        // by a save.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is handled here so that it does not wait behind queued intents.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {

            // Setting the flag here, before the intent is queued, lets a queued EXPAND see it even
            // before its expander exists.
            cancelled = true;

            if (loader != null) {
            
                loader.state = Playlist.Loader.State.CANCELLED;
            }

            if (expander != null)
                expander.cancel();

            // The intent is still passed to super.onStartCommand below, which queues it; its
            // branch in onHandleIntent does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent;
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMillisecs =
                               intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                   24 * 60 * 60 * 1000);

                // A null or empty name skips loading and goes straight to ERROR_LOADING with an
                // error broadcast.
                if (fileName != null && !"".equals(fileName)) {

                    final Playlist playlist =
                                       loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, so a cancelled load produces an error broadcast with status
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {
    
                            final Intent bIntent = new Intent();
                            bIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending so a receiver that calls getCurrentPlaylist
                            // sees this playlist.
                            setCurrentPlaylist(playlist);

                            bIntent.putExtra(FILENAME_EXTRA, fileName);
                            bIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                    else {

                        // STATUS_EXTRA tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
                        // set by loadPlaylist, or still LOADING when the loader reported failure
                        // without an exception.
                        final Intent bIntent = new Intent();
                        bIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        bIntent.putExtra(STATUS_EXTRA, status.name());
                        bIntent.putExtra(FILENAME_EXTRA, fileName);

                        broadcastManager.sendBroadcast(bIntent);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reads whatever playlist a previous LOAD or EXPAND stored; since intents run in
                // order on one worker thread, a LOAD queued before this EXPAND has finished by
                // now.
                final Playlist skeletonPlaylist = currentPlaylist;

                if (skeletonPlaylist != null) {

                    Playlist expandedPlaylist = null;
                    final String skeletonPlaylistId = skeletonPlaylist.id;
                    // Each missing resource id defaults to 0.
                    final int filesResId =
                                  intent.getIntExtra(FILES_RES_ID_EXTRA, 0),
                              titlesResId =
                                  intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
                              descriptionsResId =
                                  intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
                              trackTypesResId =
                                  intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty file name turns saving off; a null name still uses the extra, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding =
                              ("".equals(filename) ?
                                     false :
                                     intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // Stops before any resources are read when a CANCEL arrived while this intent
                    // was queued.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    }
                    else {

                        final Resources res = getResources();

                        if (res != null) {

                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread while expand runs.
                            expander =
                                new Playlist.Expander(skeletonPlaylist.id, skeletonPlaylist.name);

                            if (expander != null) {
    
                                final String[] fileNames = res.getStringArray(filesResId),
                                               titles = res.getStringArray(titlesResId),
                                               descriptions =
                                                   res.getStringArray(descriptionsResId),
                                               trackTypes =
                                                   res.getStringArray(trackTypesResId);
    
                                // Copy metadata from the skeleton playlist into the expander.
                                expander.title =
                                    skeletonPlaylist.title;
                                expander.author =
                                    skeletonPlaylist.author;
                                expander.description =
                                    skeletonPlaylist.description;
                                expander.genre =
                                    skeletonPlaylist.genre;
                                
                                // expand takes the four arrays in this order; the expanded
                                // playlist is taken from the value expand returns.
                                expandedPlaylist  =
                                    expander.expand(fileNames, titles, descriptions, trackTypes)
                                            .getPlaylist();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards any
                    // result and sends CANCELLED_EXPANDING with the skeleton's id.
                    if ((expander != null) && expander.isCancelled()) {
    
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
    
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before current playlist is replaced and before the
                        // broadcast goes out.
                        com.tortaFen.AudioService.onPlaylistExpanded(expandedPlaylist);
    
                        if (expandedPlaylist != null) {
    
                            final Intent bIntent = new Intent();
                            bIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            bIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        
                        // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                        // first and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    }
                }
                else {
                    // No current playlist means nothing to expand; the error broadcast has neither
                    // file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName =
                               intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(playlist, fileName);
            }
            else if (CANCEL_ACTION.equals(action)) {
    
                // Already handled in onStartCommand.
            }
        }
    }

    /** Loads the playlist from the given file.
        @param maxAgeMillisecs The maximum age of the saved playlist; 0 or less disables
                               the age check.
    */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {

        // A fresh loader per call, kept in the field so it can be cancelled from other threads
        // during load.
        loader = new Playlist.Loader();

        Playlist playlist = null;

        if (loader != null) {
    
            try {
                // Taken before load so that time spent reading the file does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);
    
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: saved two hours ago gives age 7,200,000 ms, under a one-day limit
                    // of 86,400,000, so it is FRESH; a timestamp later than now gives a negative
                    // age and is treated as STALE.
                    final long age = now - loader.timestamp;

                    if (maxAgeMillisecs > 0L &&
                        ((age < 0L || age > maxAgeMillisecs))) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh playlist, before
                        // onHandleIntent stores it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
    
                // Must stay before the IOException catch, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
    
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only on the FRESH path; stale, missing, failed or cancelled loads return null.
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {

        boolean success = false;

        // A null playlist, null name or empty name skips saving and falls through to the failure
        // report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field's loader, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.Loader(playlist);

            if (loader != null) {

                try {
    
                    loader.save(this,
                                fileName);

                    // SAVED is set before broadcasting so the persisted state is already updated
                    // when receivers react.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);

                    success = true;
                }
                catch (IOException ioe) {
    
                    ioe.printStackTrace();
                }
            }
        }

        // Covers both skipped saves and IOExceptions; either way a single error broadcast with
        // ERROR_SAVING and the file name is sent.
        if (!success) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; readStatus in other components depends on
     * this.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String valueName,
                               final PlaylistStatus status) {

        final SharedPreferences preferences =
                                    getSharedPreferences("com.tortaFen.Audio598448.PlaylistManager",
                                                         Context.MODE_PRIVATE);

        if (preferences != null) {
    
            final SharedPreferences.Editor prefsEditor =
                                               preferences.edit();

            if (prefsEditor != null) {
    
                prefsEditor.putString(valueName, status.name());
                // commit writes synchronously, acceptable here because setStatus runs on the
                // worker thread (or in onStartCommand paths that do not call it).
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                                    contextWrapper.getSharedPreferences("com.tortaFen.Audio598448.PlaylistManager",
                                                                        Context.MODE_PRIVATE);

        // Without a stored status the result stays UNKNOWN; a stored name is turned back into the
        // enum with valueOf.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                  PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        // Reads the persisted status, so it reflects the last state written even if the service is
        // not running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        // Used to tell whether a LOAD or EXPAND is currently between its start and its result.
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        // Groups SAVING with EXPANDING because an expand may be followed by a save.
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    // Convenience method for creating a load request.
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        // MAX_AGE 0 disables the staleness check, so any saved playlist that loads without error
        // is accepted.
        final Intent intent =
                         new Intent(LOAD_ACTION, null, context,
                                    Audio598448_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    private void broadcastSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the file name is sent; receivers that want the playlist read it via
        // getCurrentPlaylist.
        intent.putExtra(FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING,
        // so receivers can tell the failure kinds apart.
        intent.putExtra(STATUS_EXTRA, status.name());

        // File name and playlist id are added only when given, so receivers must allow for either
        // extra being absent.
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);

        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {

        // Shared by all action and broadcast names, so senders and receivers must build names with
        // this same prefix.
        return "com.tortaFen.Audio598448.PlaylistManager.";
    }
}
