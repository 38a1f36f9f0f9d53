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
public class Audio598450_PlaylistManager extends IntentService {

    /*
    Base name for action (intent filters etc): My package qualifiedBaseName
     */
    private static final String ACTION_BASE_NAME = "com.tortaFen.Audio598450.PlaylistManager";

    /*
    Type of action / intent Filter: Load the given playlist file
     */
    private static final String ACTION_LOAD = ACTION_BASE_NAME + ".action.LOAD";
    /*
    Save the given playlist to cache
     */
    private static final String ACTION_SAVE = ACTION_BASE_NAME + ".action.SAVE";
    /*
    Expand the given playlist with new data or data extracted in some way 
     */
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + ".action.EXPAND";
    /*
    Cancel the current action
     */
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + ".action.CANCEL";

    /*
    Broadcast base name - my package qualifiedBaseName again, on broadcast
     */
    private static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME;

    /*
    Base for broadcast extra data (keys)
     */
    private static final String EXTRA_BASE_NAME = "com.tortaFen.PlaylistManager";
    /*
    Broadcast data (key) - the playlist id
     */
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    /*
    Broadcast data (key) - for error or status
     */
    private static final String BROADCAST_EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";

    /*
    Data (extra) for load intents, and other intents where we could potentially use a cached file - includes broadcasting
     */

    /*
    Extra data (intent): the filename to load or save the playlist
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";

    /*
      Extra data (intent): max age for the cached playlist file
     */
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";

    /*
    Extra data (intents): data for performing a data expansion
     */

    /*
    Extra data (intent): the string array res file id for the files array
     */
    private static final String EXTRA_FILES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    /*
    Extra data (intent): the string array res file id for the titles
     */
    private static final String EXTRA_TITLES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    /*
    Extra data (intent): the string array res file id for the descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    /*
    Extra data (intent): the string array res file id for the track types
     */
    private static final String EXTRA_TRACK_TYPES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";

    /*
    Extra data (intent): expand then save the expanded playlist
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /*
    Base Name for storage: The Shared Preferences file name
     */
    private static final String PREFS_BASE_NAME = ACTION_BASE_NAME;

    /*
    Keys into prefs: the status of the current operation
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    public Audio598450_PlaylistManager() {
        super("Audio598450_PlaylistManager");
    }

    /*
    Local broadcast manager for sending the results
     */
    private LocalBroadcastManager broadcastManager;

    /*
    The last (current) operation status - load, unload, error etc 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
    Flags for cancel / interrupts
     */
    private volatile boolean cancelled;

    /*
    Playlist file loader/saver; handler for loading and saving the playlist file 
     */
    private volatile Playlist.Loader loader;

    /*
    Playlist builder used for expanding
     */
    private volatile Playlist.Expander expander;

    /*
    Currently loaded/active playlist
     */
    private static Playlist currentPlaylist;

    /*
    setter for the current playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /*
    getter for the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
    On create: the broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
  There is some activity (download, expand etc) so try to cancel it, if possible
   */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a loader that is still reading or parsing is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /*
    Handle on start command; a cancel request stops the running work and the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, while onHandleIntent runs on the worker
            // thread. Handling cancel here lets it act on the current job at once instead of
            // waiting in the queue. The intent is still passed to super, so it is queued;
            // onHandleIntent then matches no action for it.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so it only affects work handled by this service
                // instance. Once stopSelf destroys the instance, a new one starts with the flag
                // cleared.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
    Create the load intent directly from field and values 
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio598450_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /*
      handle an intent (all the work is done here, basically....
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always puts 0, and a max age of 0 or less turns off the staleness check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, (1000 * 60 * 60 * 24));
                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel can arrive through onStartCommand while loading runs on the worker
                // thread, so all three flags are checked after the load returns. The check runs
                // before p is looked at, so a completed load that was cancelled is still reported
                // as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    /* Good; broadcast data ok...*/
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_BASE_NAME + ".broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed or stale
                        // load keeps the previous playlist as the current one.
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    /* Error (or interrupted) load loading...*/
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                Expand the current playlist
                 */
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist p = currentPlaylist;
                if (p != null) {
                    String id = p.id;
                    int fileResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving after expanding, and so does a missing
                    // one, since savePlaylist rejects null.
                    boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    // This check only sees cancels that arrived before this point. Later cancels
                    // are detected through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.Expander(p.id, p.name); //Start with the current,then change things...etc
                            if (expander != null) {
                                // An id left at the default of 0 is not a valid resource id, so
                                // getStringArray will throw Resources.NotFoundException for a
                                // missing extra.
                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.title = p.title;
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.genre = p.genre;
                                expanded = expander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if (expanded != null) {
                        /* Good; broadcast data ok...*/
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save happens after the EXPANDED broadcast, so listeners may see the
                        // expanded playlist before it is written. A failed save reports through
                        // broadcastError with status ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                //Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports ERROR_SAVING when there is no current playlist or when the
                // filename is null or empty.
                savePlaylist(p, filename);
            }
        }
    }

    /*
    Load the given playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        Playlist p = null;
        if (loader != null) {
            try {
                final long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing leaves p null and the
                // status at LOADING. The caller then reports it as cancelled or as not loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = t0 - loader.timestamp;
                    // Age is measured from before the load started. A negative age means the saved
                    // time is later than now, for example after a clock change, and is treated as
                    // stale just like an age over the limit.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        //too old; current age is less than when it was stored or it was stored longer ago than max allowed
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // FRESH is set only after getPlaylist returns. If it throws an
                        // IOException, the status becomes ERROR_LOADING and null is returned.
                        p = loader.getPlaylist(this); //if this succeeds, we have a valid playlist, else - error or interrupted ...
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /*
    Save the given playlist to the given file
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on invalid input or after an IOException; a successful save returns
        // early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
    Store/persist (in Shared Prefs) this operation status
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field is read by onDestroy on the main thread. The preference copy lets
        // other components query the status through getStatus without a reference to the service.
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    /*
    Put the given status (enum), to the Shared Preferences file
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name()); //Store the status as a string
                // commit writes synchronously, so a reader of the preferences sees the new status
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /*
    returns the last PlaylistStatus from Shared Preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored value is always an enum name written by putStatus. A name no longer
            // present in PlaylistStatus would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
    Returns true if the current status is Expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
    Returns true of the current status is Loading or Expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
    Returns true of the current status is Saving or Expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
    Broadcast the fact that a playlist was saved; includes the optional filename
     */

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_BASE_NAME + ".broadcast.PLAYLIST_SAVED");
        // These are local broadcasts, so they reach only receivers registered in this app through
        // LocalBroadcastManager.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);

    }

    /*
    Broadcast an error code
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_BASE_NAME + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status set just before the call, so receivers can tell a cancel, a
        // missing file or a failed save apart.
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
    Return the action prefix - very handy
     */
    public static String getActionPrefix() {
        return ACTION_BASE_NAME + ".";
    }
}
