/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat choices to a bound AudioService through start
 * intents, while a bound AudioCacheService keeps per-track download records. Both services are
 * bound in onStart and unbound in onStop, so every caller null-checks audioService and
 * cacheService. Playlist loading and expansion run in Audio597859_PlaylistManager, whose
 * broadcasts swap in the new playlist, resync the service and redraw the list. Context-menu
 * actions set a track as a ringtone, notification or alarm sound after a write-settings step and
 * then a storage-permission step, and a two-dialog flow fetches track metadata in a background
 * task.
 */
package com.tortaFen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the two PlaylistAdapter listener interfaces, so the adapter reports row taps to
 * onTrackSelected and row long-presses to onCreateContextMenu(ContextMenu, int). Both calls pass
 * the adapter position, which the rest of the class treats as a playlist index.
 */
public class Audio597859 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackSelectListener,
                                                            PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the activity. isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Sentinel for "no color given". applyColors then takes the foreground from the toolbar theme,
     * and onToolbarSwatchReady leaves the controls background alone. Colors are ARGB ints, so
     * opaque white (0xFFFFFFFF) also equals -1 and takes this path.
     */
    private static final int NO_COLOR = -1;

    /**
     * Managed-dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for
     * each id, and onPrepareDialog fills it or starts work each time it is shown.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set when the info dialog opens and cleared by its OK button or by cancel. It is saved in the
     * bundle, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it with a posted scrollTo, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings feed the title and the artist, album, year, shoutcast and
     * description sections. A null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated audio_track_info layout, kept so that onPrepareDialog and
     * onSaveInstanceState can find child views. It stays null until onCreateDialog first builds
     * the info dialog.
     */
    private View trackInfoView;

    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
     * It is cleared when the lookup ends or is cancelled, and it is parcelled into the saved
     * state.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * every completion path sets it back to null.
     */
    MetadataTask metadataTask;
    /**
     * Compared against a live stream's uri in isNewUrl. A match skips the network fetch and shows
     * empty info instead. The value is carried across recreation in the bundle.
     */
    volatile String lastBadUrl;

    /**
     * When set, the next updatePlaylistView or service connection starts track 0 if the service is
     * idle. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean activityRetained;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, kept so that showRefreshProgress and
     * hideRefreshProgress can swap a spinner into it. It is null when the menu has no refresh item
     * or has not been created yet.
     */
    private MenuItem refreshItem;

    /**
     * The three receivers are registered with the local broadcast manager in onStart only while
     * their field is null, and onStop unregisters and nulls them. This keeps each one registered
     * once per start/stop cycle.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation. onStop cancels it, and a new one replaces it whenever the
     * playlist view refreshes or the cache service connects.
     */
    private PlaylistCacheTask loadTask;

    /**
     * Remembers a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu honours it once the item is found, and it is carried across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu. It is set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resource arrays describe a playlist that Audio597859_PlaylistManager must
     * load or expand, rather than one built directly. It also decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Mirror of the text last written by setTrackTitle, even when the title view is missing. Other
     * methods compare it with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStatusListener cacheStatusListener;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" key is passed as is to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio597859_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // A null playlist or an out-of-range position gives an empty menu, so nothing can be acted
        // on for a stale row.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        // A null item still gets the sound and share entries below, under a generic header, but no
        // track-info entry.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The menu item id carries the row position. onContextItemSelected reads it back
            // through getItemId, and the group id picks the action.
            menu.add(AUDIO_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a device that reports a phone type.
        // Notification and alarm entries only need their flags.
        if (ringtoneEnabled)
            if (isPhoneCapable())
                menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(AUDIO_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(AUDIO_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Group ids for context-menu items. onContextItemSelected dispatches on these values, and the
     * group 1 to 3 values below are also reused as permission request codes.
     */
    private static final int AUDIO_TRACK_GROUP_ID = 6;

    /**
     * Groups 11 to 19 are dispatched by onContextItemSelected. The menu built in
     * onCreateContextMenu here adds only groups 6 and 1 to 4.
     */
    private static final int AUDIO_CACHE_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_PLAY_GROUP_ID = 14;
    private static final int AUDIO_PLAY_AND_CACHE_GROUP_ID = 15;
    private static final int AUDIO_PLAY_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_REWIND_GROUP_ID = 18;
    private static final int AUDIO_DELETE_FROM_CACHE_GROUP_ID = 19;

    /**
     * Groups 1 to 3 double as requestPermissions codes, so onRequestPermissionsResult maps a
     * result back to the sound type. Any other request code is passed to super.
     */
    private static final int AUDIO_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_ALARM_GROUP_ID = 3;
    private static final int AUDIO_SHARE_GROUP_ID = 4;

    /**
     * Holds the sound action (a group id) and the row position across the permission dialogs and
     * the system settings screen. -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSlot = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the row position written in onCreateContextMenu. -1 marks an item not
        // built by that method, so it goes straight to super.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            case AUDIO_TRACK_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        // showDialog triggers onPrepareDialog for this id, which reads pendingItem
                        // and starts the lookup. The assignment must therefore come first.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            case AUDIO_RINGTONE_GROUP_ID:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first. If it is already allowed, the
                    // storage step runs at once. Otherwise the settings screen is opened, and
                    // onActivityResult with code 50 resumes the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(AUDIO_RINGTONE_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_RINGTONE_GROUP_ID, position);
                    }
                }
                handled = true;
                break;

            case AUDIO_NOTIFICATION_GROUP_ID:
                if (notificationEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(AUDIO_NOTIFICATION_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_NOTIFICATION_GROUP_ID, position);
                    }
                }
                handled = true;
                break;

            case AUDIO_ALARM_GROUP_ID:
                if (alarmEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(AUDIO_ALARM_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_ALARM_GROUP_ID, position);
                    }
                }
                handled = true;
                break;

            case AUDIO_SHARE_GROUP_ID:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // getNowPlayingText returns an empty string when the item has neither
                            // a title nor a uri. In that case the share text falls back to
                            // "listening to" plus the app title.
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, TitleFormatter.getTitle(this, titleResId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                handled = true;
                break;

            case AUDIO_CACHE_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only cacheable, non-live items are downloaded. Other items fall through and
                    // are still reported as handled.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        //get unique request code for the PendingIntent
                        int requestCode = UniqueIdGenerator.next();

                        // The playlist is copied into a local before the intents are built, and
                        // the null check below guards the id extra.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        //create a play pending intent so that playback can start after the download
                        Intent playIntent = new Intent("com.tortaFen.audio.action.PLAY",
                                null, this, AudioService.class);

                        // Index 0 for PLAYER_TYPE matches the extra sent in onStart. These extras
                        // let AudioService start this exact track once the download finishes.
                        playIntent.putExtra("com.tortaFen.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.tortaFen.extra.PLAYLIST_ID", currentPlaylist.id);

                        // The action prefix lets the service address this activity's playlist
                        // manager when it later loads the playlist.
                        playIntent.putExtra("com.tortaFen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597859_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.tortaFen.extra.TITLE", title);

                        //create a load playlist pending intent so that the playlist manager
                        //can load the current playlist
                        Intent loadIntent = Audio597859_PlaylistManager.createLoadIntent(this,
                                "Audio597859_playlist.json");

                        // The load intent gets its own request code from UniqueIdGenerator.
                        // PendingIntents with equal intents and request codes are matched to the
                        // same token, so reusing a code could collide with the play PendingIntent.
                        playIntent.putExtra("com.tortaFen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIdGenerator.next(),
                                        loadIntent, 0));

                        //create the play pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound, the download is started directly with
                            // the play PendingIntent. Otherwise an AudioCacheService start intent
                            // carries the uri, AUTOPLAY true and the PendingIntent in
                            // AUTOPLAY_INTENT.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.tortaFen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.tortaFen.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.tortaFen.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.tortaFen.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            trackEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;

            case AUDIO_DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download with no autoplay. The intent fallback sets AUTOPLAY to
                        // false and attaches no PendingIntent.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else
                        {
                            Intent cacheIntent = new Intent("com.tortaFen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tortaFen.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.tortaFen.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;

            case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound cache service, because there is no start-intent
                // fallback for it.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                handled = true;
                break;

            case AUDIO_PLAY_GROUP_ID:
                // Both play groups take the same path as tapping a row.
                playTrack(position);

                trackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case AUDIO_PLAY_AND_CACHE_GROUP_ID:
                playTrack(position);

                trackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case AUDIO_PLAY_PAUSE_GROUP_ID:
                if ((audioService != null) && (playlist != null))
                {
                    // Pausing only applies when the service holds this playlist and this row is
                    // its current track. Otherwise the item is consumed with no effect.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;

            case AUDIO_STOP_GROUP_ID:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;

            case AUDIO_REWIND_GROUP_ID:
                if ((audioService != null) && (playlist != null))
                {
                    boolean cacheChanged = false;

                    // For the current track, playback seeks to 0 and its stored progress resets.
                    // For any other row only the stored progress resets. Either change redraws the
                    // list so the row shows the new state.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);

                        cacheChanged = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;

            case AUDIO_DELETE_FROM_CACHE_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // The bound service deletes the file directly. Otherwise a DELETE intent
                        // carries the uri.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent cacheIntent = new Intent("com.tortaFen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tortaFen.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
        }

        // Any group not listed above leaves handled false and goes to super.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Second step of the sound flow. It records the option and position, then either shows a
     * rationale dialog, asks for WRITE_EXTERNAL_STORAGE with the option as request code, or, if
     * storage access is already granted, calls setAsSound at once and clears the pending state. In
     * the first two cases onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int option, int audioItemPosition)
    {
        pendingPermissionRequest = option;
        pendingPermissionSlot = audioItemPosition;

        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio597859.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button clear the pending
                                // state, so a later settings return does not resume this request.
                                pendingPermissionRequest = -1;
                                pendingPermissionSlot = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionSlot = -1;
                            }
                        };

                showPermissionDialog(message, okListener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        option);
            }
        } else
        {
            // Only options 1 to 3 map to a sound type, and any other option just clears the
            // pending state.
            switch(option)
            {
                case AUDIO_RINGTONE_GROUP_ID:
                    setAsSound(audioItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_NOTIFICATION_GROUP_ID:
                    setAsSound(audioItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_ALARM_GROUP_ID:
                    setAsSound(audioItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionSlot = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share the same listener, whose switch on which tells them apart. A back
        // press or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the group id passed to requestPermissions. An empty grantResults,
        // which can happen when the request is interrupted, does nothing.
        switch (requestCode)
        {
            case AUDIO_RINGTONE_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The row position comes from pendingPermissionSlot, because the permission
                    // result carries no position.
                    setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_NOTIFICATION_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_ALARM_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared after every result, including codes handed to super.
        pendingPermissionRequest = -1;
        pendingPermissionSlot = -1;
    }

    /**
     * First step of the sound flow when settings cannot be written. After the explanation dialog,
     * the OK button opens the system write-settings screen with request code 50, and
     * onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int option, int audioItemPosition)
    {
        pendingPermissionRequest = option;
        pendingPermissionSlot = audioItemPosition;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri is a fixed string, so it must match the app's package
                        // name for the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.tortaFen"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionSlot = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionSlot = -1;
                    }
                };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Tells whether the app should be allowed to change system settings.
     *
     * In Android SDK prior to level 23, this method always returns true
     * because changing system settings is allowed for any app. From
     * Android SDK level 23 onwards this is checked.
     *
     * @return true if the app is allowed to change settings (such as the ringtone)
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 matches the write-settings screen. The result code is ignored and access is
        // checked again, because that screen returns no grant result. When both pending fields are
        // still set, the storage step resumes.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionSlot != -1))
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionSlot);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionSlot = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //PlaylistAdapter.TrackSelectListener
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        trackEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, then hands that playlist to the service
     * and sends a play intent with the index. If the service is not bound yet, it binds using the
     * same intent, and onServiceConnected refreshes the controls. Nothing is sent if the adapter
     * has no item at that index or audioService is null.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter rather than the playlist, so a missing adapter stops
        // playback even though the index was already set above.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.tortaFen.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached view makes updatePlayerControls rewrite the title from the
            // service's now-playing text.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlayerControls();
            }
        }
    }

    //service
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound is true once the
     * connection arrives. onStart checks both so it does not bind a second time, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Per-action switches for the context menu. onContextItemSelected checks them again, so
     * clearing one also blocks a stale menu item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * -1 until onCreate resolves it through TitleFormatter. It names the app title used in share
     * text fallbacks.
     */
    int titleResId = -1;

    /**
     * Default tints until applyColors runs. normalTint colors the transport controls, times and
     * title, and accentTint colors the inactive shuffle and repeat indicators.
     */
    private int normalTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    private int toolbarBackgroundColor;

    /**
     * Picks normalTint from the argument or, for NO_COLOR, from the toolbar theme's swatch
     * foreground. It then derives accentTint from that swatch, falling back to normalTint, and
     * applies the tints to the control views that are present. A theme id of 0 means the attribute
     * did not resolve, so the previous value stays.
     */
    private void applyColors(int toolbarForegroundColor)
    {
        if (toolbarForegroundColor == NO_COLOR)
        {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                normalTint = ThemeUtils.getForegroundColor(ThemeUtils.getSwatch(this, themeId));
        } else
        {
            normalTint = toolbarForegroundColor;
        }

        // accentTint starts equal to normalTint, so without a resolvable toolbar theme both
        // indicators match the other controls.
        accentTint = normalTint;

        int themeId;

        themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeId), normalTint);

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(normalTint);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the accent tint here. updateShuffleIndicator and
        // updateRepeatIndicator later retint them by mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(normalTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarForegroundColor)
    {
        // The controls strip takes the toolbar background only when a real color arrives. The
        // foreground is still applied in either case.
        if (toolbarColor != NO_COLOR)
        {
            toolbarBackgroundColor = toolbarColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
        }

        applyColors(toolbarForegroundColor);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String trackEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597859_activity_title);

        // The controls come from a ViewStub. Setting the inflated id to NO_ID keeps whatever id
        // the music_controls layout root declares, and that id is what onToolbarSwatchReady looks
        // up.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields, which updatePlayPauseButtons reuses to
        // toggle their visibility.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (titleResId == -1)
            titleResId = TitleFormatter.getTitleResId(this);

        boolean wasShowingTrackInfo = false;
        boolean hadPendingItem = false;

        // Restores the dialog, lookup, status and menu state written in onSaveInstanceState. A
        // restored status text is written to the title view at once.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;

            lastBadUrl = savedInstanceState.getString(TAG_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(TAG_PENDING_ITEM);
            hadPendingItem = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TAG_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACKINFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean(TAG_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // "AutoPlayTrack" gives a track index to start once the playlist and service are
            // ready. -1 means no autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle, the activity decides how to get a playlist. An expandable list
        // is loaded from the saved file and, if that fails, expanded. Otherwise the list is built
        // synchronously from the four resource arrays.
        if (!Audio597859_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597859_track_types,
                    R.array.Audio597859_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A max age of 0 is sent instead of one day when an info dialog or a lookup was
                // active before recreation.
                long maxAge = (wasShowingTrackInfo || hadPendingItem) ?
                        0 : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);
            } else
            {
                // The fixed list is built from the resource arrays with the stored shuffle and
                // repeat modes and shown at once, so no manager broadcast is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio597859/playlist_0";

                builder = builder.addTracks(this,
                        R.array.Audio597859_track_files, R.array.Audio597859_track_titles,
                        R.array.Audio597859_track_descriptions, R.array.Audio597859_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();
                updatePlaylistView();
            }
        } else
        {
            // With the manager busy, the expansion flags are only recomputed on a fresh start,
            // since a recreation restored them from the bundle. The spinner is requested if the
            // manager is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio597859_track_types, R.array.Audio597859_track_files);

            if (Audio597859_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The current display rotation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyColors(NO_COLOR);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The stream type is read from PodcastPreferences on each start.
        streamMode = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding)
        {
            //bind to the player service here
            serviceBinding = true;

            // PLAYER_TYPE 0 matches the play intents built elsewhere in this class.
            Intent intent = new Intent("com.tortaFen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service binds whenever cacheBound is false. cacheConnection then sets the
        // cache files and starts the reconcile task.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // The filters carry CATEGORY_DEFAULT, so a broadcast matches only if it carries no
            // categories or only that one.
            IntentFilter intentFilter = new IntentFilter("com.tortaFen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tortaFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tortaFen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tortaFen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tortaFen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.tortaFen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tortaFen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tortaFen.Audio597859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls are drawn from the current audioService state. onServiceConnected redraws
        // them once the binding completes.
        updatePlayerControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning, an expandable playlist follows the manager's status. EXPANDED triggers a
        // new expansion and SAVED reloads the file with a one-day max age. Any other status
        // changes nothing here.
        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus playlistStatus = Audio597859_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position and player state to this activity's preferences on every
        // pause.
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The blink stops with the screen; the service connection in onStart starts it again.
        stopBlink();

        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio597859_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A bind still in progress counts as well, since bindService was already called for it.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again next time, and the refresh
        // spinner is cleared.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels the running metadata lookup and drops the service reference before the activity
        // goes away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept through a configuration change. onPause clears the
        // flag again.
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled only when a lookup is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null)
            outState.putParcelable(TAG_PENDING_ITEM, pendingItem);

        outState.putString(TAG_LAST_BAD7_HTML, lastBadUrl);

        outState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured from the live view only while the info dialog is showing.
        // Otherwise the key is not written, and onCreate reads it back as 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TAG_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TAG_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TAG_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TAG_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TAG_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TAG_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TAG_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(TAG_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int rotation = -1;

    /**
     * Starts a fresh expansion in Audio597859_PlaylistManager. An empty playlist shell with the
     * current modes is placed in the manager through setCurrentPlaylist before the service starts,
     * along with the four resource array ids and the file to save to afterwards. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.tortaFen.Audio597859.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio597859_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio597859/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio597859_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597859_track_files);
        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597859_track_titles);
        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597859_track_descriptions);
        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597859_track_types);

        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio597859_playlist.json");
        expandIntent.putExtra("com.tortaFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist. It then
     * starts cache reconciliation, restores the scroll position and applies any autoplay request.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio597859);
            playlistView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Each playlist shown has its cache records reconciled, once the cache service is connected.
        if (cacheBound)
        {
            loadTask = new PlaylistCacheTask();
            loadTask.activity = this;
            loadTask.execute();
        }

        restoreListPosition();

        // With autoPlayIndex set, that track is played only if the service is stopped, or paused
        // on another playlist. Either way the index is used up. For example, index 3 with the
        // service paused on this same playlist plays nothing and resets the index to -1.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else
            {
                // An early return leaves autoPlayPending unchanged for a later call.
                if (!autoPlayPending)
                    return;

                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition()
    {
        // Reads the list position that savePlaybackState stored in this activity's own
        // preferences. It defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Writes the first fully visible row, plus the player state and current track when there is a
     * playlist. commit writes synchronously, so the values are on disk before the activity moves
     * on.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the first row is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled it is forced onto the toolbar with its icon. Otherwise it is
        // removed from the inflated menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the radio items in the shuffle and repeat submenus to match the stored modes each time
     * the menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // There is no scroll-to-track here. The item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the new list can scroll back to
                // it.
                savePlaybackState();
                expandPlaylist();
                trackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are left unhandled and go to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // Share text comes from the service's now-playing text and current item uri, or
                // else from the playlist's current item. For example, a service text "Song" with a
                // public uri gives the listening_to string for "Song", then a space and the uri.
                // The service text is skipped when it equals the no_track string.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0) &&
                            !serviceText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, serviceText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasPublicUri())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing was found, the share text falls back to "listening to" plus the app
                // title.
                String shareText = (nowPlaying.length() == 0) ?
                        getString(R.string.listening_to, TitleFormatter.getTitle(this, titleResId)) : nowPlaying;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices apply the mode, but handled stays false, so the item also
                // reaches super.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * If the refresh item does not exist yet, the request is stored in startProgressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        // Clears any stored request as well, so a later menu creation does not bring the spinner
        // back.
        startProgressPending = false;
    }

    /**
     * A device counts as phone-capable when TelephonyManager reports a phone type other than NONE.
     * A null TelephonyManager is also treated as capable.
     */
    private boolean isPhoneCapable()
    {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
                result = true;
        } else
        {
            result = true;
        }
        return result;
    }

    /**
     * Checks that external storage is mounted, that the playlist and a valid item exist, and that
     * the item is not a live stream. It then starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failed check shows its own toast naming the sound
     * type.
     */
    private void setAsSound(int slot, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(slot))
                    audioItem = playlist.getItem(slot);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        boolean phoneCapable = isPhoneCapable();

                        // Only ringtones need a phone. Notification and alarm sounds are set on
                        // any device.
                        if (phoneCapable || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.tortaFen.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.tortaFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.tortaFen.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other type.
     * Callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item as its title, with artist, album and year in parentheses when present, plus
     * the uri when it is public. The result is wrapped in the listening_to string. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title the
     * bare uri is used, and with neither the result is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                nowPlaying = title;
                if (item.hasPublicUri())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = item.uri;
            }
        }

        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    //from View.OnClickListener
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // The index comes from the playlist's current track, or 0 when there is no
                // playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.tortaFen.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                trackEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(stopIntent);
            }
        } else if (id == R.id.prev)
        {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the playlist's own index moves and the list redraws, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());

                startService(prevIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(nextIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode current = getRepeatMode();
            switch (current)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Finishes a live-stream lookup. It clears the lookup state, then on the handler's thread
     * closes the progress dialog, fills the info fields from the stream status and opens the info
     * dialog. Posting lets callbacks from worker threads reach the dialogs safely.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.none() is compared by reference, so only that exact instance
                    // counts as "no info".
                    if ((info != null) && (info != TrackInfo.none()))
                    {
                        String newLine = System.getProperty("line.separator");

                        // When the stream reports a song, it is appended below the item title
                        // after a blank line. Otherwise the item title stands alone.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine +
                                    info.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        // The shoutcast section lists online or offline status (status 0 means
                        // offline), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast =
                                getString((info.status != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups give no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    // The three steps of a track-info lookup that the helper classes run on the activity.

    // Ends the pending lookup.
    static void clearPendingLookup(Audio597859 activity)
    {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    // Drops the built info dialog, so the next showDialog builds it from the fields.
    static void refreshTrackInfoDisplay(Audio597859 activity)
    {
        activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    // Starts the info text at the top.
    static void resetTrackInfoScroll(Audio597859 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from lastBadUrl. Such a uri gets a fresh metadata
     * fetch; otherwise the empty info is shown directly.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key must match on both sides, or
     * the value reads back as null, false or 0.
     */
    private static final String TAG_LAST_BAD7_HTML = "LastBad7Html";
    private static final String TAG_PENDING_ITEM = "GettingTrackInfo";
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TAG_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String TAG_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TAG_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Runs every time a managed dialog is shown. For the info dialog it copies the fields into the
     * views. For the progress dialog it starts the lookup that pendingItem describes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Nothing is filled until the dialog is flagged as showing and its view has been
            // inflated.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows or hides its heading, divider and text together. A null view
                // is skipped, so a layout without one still works.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (sectionText != null)
                    {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (sectionText != null)
                        sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (sectionText != null)
                    {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (sectionText != null)
                        sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (sectionText != null)
                    {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (sectionText != null)
                        sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (sectionText != null)
                    {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (sectionText != null)
                        sectionText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (sectionText != null)
                    {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only inside the description branch.
                        // It is posted so it runs after layout, when the text height is known.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (sectionText != null)
                        sectionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // Live streams go to the Shoutcast task unless their uri matches lastBadUrl, which
                // shows empty info at once. Other tracks read their tags through a callback.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new AudioLoadCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    } else
                    {
                        showTrackInfo(item, TrackInfo.none());
                    }
                } else
                {
                    pendingItem = item;

                    // Fills the fields from the tags or, for null tags, from the item title with
                    // empty artist, album and year. It then swaps the progress dialog for the info
                    // dialog.
                    InfoCallback callback = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo tags)
                        {
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            if (tags != null)
                            {
                                trackInfoTitle = tags.title;
                                trackInfoArtist = tags.artist;
                                trackInfoAlbum = tags.album;
                                trackInfoYear = tags.year;
                            } else
                            {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is non-empty. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        metadataTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                            // If openFd throws, the lookup state is cleared and empty info is
                            // shown through the handler.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo.none());
                                    }
                                });
                            }
                        }
                    } else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Managed dialogs can be shown again after recreation with no pending item. The
                // progress dialog is then removed on a posted runnable, after it finishes showing.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds each managed dialog once, and removeDialog forces a rebuild. The info dialog keeps
     * its inflated view in trackInfoView, and its OK button and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface di)
                {
                    // Cancelling stops the running lookup and removes the dialog only when a task
                    // exists. Without one, the dialog just dismisses.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    //service connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        //bind the service
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service. If that reference has already been
            // cleared, audioService becomes null and the null checks below skip the rest.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            // A service paused on this playlist starts the time display blinking.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                // If the service holds a non-empty list that isSamePlaylist matches, the activity
                // adopts the service's instance, so both share one current index and state. If the
                // service has no list, or an empty one, it gets the activity's list. A different
                // non-empty list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // A pending autoplay runs here, because playTrack needs the bound service.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        //unbind the service
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Visibility the blink will apply on its next tick.
     */
    private boolean progressVisible = false;

    /**
     * Each Blinker tick flips the current-time view between visible and invisible. stopBlink makes
     * it visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (progressVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the lookup error path
     * post to it so dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and current time, then reposts itself one second later while the
     * service is playing. It stops on its own when playback stops or the service is gone.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, saves it
     * under REPEAT_MODE and shows the toast if the message is not empty. Menu callers pass null,
     * so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * each for SHUFFLE. The service list is reshuffled only when its order differs from the
     * activity's. For example, when both fields hold the same object after onServiceConnected, it
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    //playlist
    private Playlist playlist;

        /**
         * The stored preference wins. readRepeatMode returns OFF when nothing is stored, so the
         * playlist and service fallbacks are reached only if the preferences object is null.
         */
        private Playlist.RepeatMode getRepeatMode()
        {
            Playlist.RepeatMode repeat = readRepeatMode();
            if (repeat == null)
            {
                if (playlist != null)
                    repeat = playlist.repeatMode;
                else if (audioService != null)
                    repeat = audioService.getRepeatMode();
                else
                    repeat = Playlist.RepeatMode.OFF;
            }
            return repeat;
        }

        /**
         * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
         */
        private Playlist.ShuffleMode getShuffleMode()
        {
            Playlist.ShuffleMode shuffle = readShuffleMode();
            if (shuffle == null)
            {
                if (playlist != null)
                    shuffle = playlist.shuffleMode;
                else if (audioService != null)
                    shuffle = audioService.getShuffleMode();
                else
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return shuffle;
        }

    /**
     * Preference keys for the modes, written by setRepeatMode and setShuffleMode and read by the
     * read methods.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

        private SharedPreferences getAudioPreferences()
        {
            // Named preferences file for the modes. The list position goes to getPreferences
            // instead, which is scoped to this activity.
            return getSharedPreferences("com.tortaFen.AudioActivity", Context.MODE_PRIVATE);
        }

        private Playlist.RepeatMode readRepeatMode()
        {
            Playlist.RepeatMode repeat = null;

            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null)
                repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

            return repeat;
        }

        private Playlist.ShuffleMode readShuffleMode()
        {
            Playlist.ShuffleMode shuffle = null;

            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null)
                shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

            return shuffle;
        }

    /**
     * Track index still to autoplay, taken from the launch intent. -1 means none, and it is reset
     * once used.
     */
    private int autoPlayIndex = -1;
    private StreamType streamMode = StreamType.STREAM;

    /**
     * On connect it points the cache service at the shared cache file, merges this activity's own
     * cache file into it, and starts a reconcile pass. On disconnect it clears the bound flag and
     * the status listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio597859_cache.dat");

            loadTask = new PlaylistCacheTask();
            loadTask.activity = Audio597859.this;
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Zeroes the seek bar and current time, looking the seek bar up if it has not been found yet.
     */
    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. When the service has a list, the current
        // track and player state are carried over before the list is handed on.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist does not equal the activity's, the current track is
                // carried over into newPlaylist. First the service's own index is tried. If that
                // index does not point at the service's current item in newPlaylist, the item is
                // looked up in newPlaylist, first by identity and then by uri. The index is applied
                // only if it is valid there.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    // A list with a different identity from the service's is not handed over at
                    // all, so the service keeps playing what it has.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // For example, if the service is on index 4 but item 4 of newPlaylist is a
                    // different track, the service's current item is looked up by identity and
                    // then by uri, and the index is set only if the result is valid.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list records the service's current playback state, so the rows can draw
                // it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons. With the service on this
     * playlist, the controls are enabled, show live progress and start the ticker while playing.
     * Otherwise everything resets to the no_track state, the blink stops and the list redraws.
     */
    private void updatePlayerControls()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The service title is written only when the view was not cached, or when no
                    // real title is showing, so error messages set by broadcasts are kept.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressTicker, 1000);
                } else
                {
                    progressBar.setProgress(0);
                }

                // The listener is replaced on every refresh. It seeks only for user drags while
                // the service holds this playlist, but it always updates the time label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a saved copy no older than
     * maxAge. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.tortaFen.Audio597859.PlaylistManager.action.LOAD", null, this,
                Audio597859_PlaylistManager.class);
        loadIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio597859_playlist.json");
        loadIntent.putExtra("com.tortaFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.tortaFen.Audio597859.PlaylistManager.action.SAVE", null, this,
                Audio597859_PlaylistManager.class);
        saveIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio597859_playlist.json");
        // The manager reads the playlist from its static slot, so it must be set before the
        // service starts.
        Audio597859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Runs off the main thread and brings cache records in line with the files on disk and with
     * the service's current track. It reads the activity's fields directly through activity, which
     * must be set before execute. It returns true when any record changed, so the list redraws.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio597859 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean somethingChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With caching disabled, every file check fails, so available records are marked
                // unavailable.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistsEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, a placeholder from
                    // AudioItem.empty() stands in for the service's item, so no row is treated as
                    // current.
                    AudioItem currentItem = playlistsEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i += 1)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String from_uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(from_uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(from_uri);
                                // A record marked available whose file is gone is marked
                                // unavailable.
                                if (item.available)
                                {
                                    boolean fileAvailable = cachingEnabled && activity.isCachedFileAvailable(item.path);
                                    if (!fileAvailable)
                                    {
                                        activity.cacheService.setItemAvailable(from_uri, false);
                                        somethingChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not marked available becomes
                                    // available if its file exists, and otherwise resets to NONE.
                                    boolean fileAvailable = cachingEnabled && activity.isCachedFileAvailable(item.path);
                                    if (fileAvailable)
                                    {
                                        activity.cacheService.setItemAvailable(from_uri, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // QUEUED items start downloading when auto-download is on.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistsEqual || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record unchanged.
                            if (playlistsEqual && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.PAUSED);
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                } else //audio service is not running
                {
                    // Without the service only file availability is reconciled, and playback
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i += 1)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String from_uri = item.uri;

                            if (activity.cacheService.containsItem(from_uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(from_uri);
                                if (cacheItem.available)
                                {
                                    boolean fileAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.path);
                                    if (fileAvailable)
                                        continue;

                                    activity.cacheService.setItemAvailable(from_uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean fileAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.path);
                                    if (fileAvailable)
                                    {
                                        activity.cacheService.setItemAvailable(from_uri, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The list redraws only when something changed, the task was not cancelled and the
            // view still exists.
            if (!isCancelled() && result && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.tortaFen.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.tortaFen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
     * playlist with the stored modes and resync the service and the views. NOT_LOADED falls back
     * to a fresh expansion, and ERROR clears the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before it is replaced. It is true when the
                // service has no list or holds this same one, and false when there is no service
                // or it plays another list.
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio597859_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded list is handed back to the manager and saved again right away.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                }
            } else if ("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.tortaFen.Audio597859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio597859_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.tortaFen.Audio597859.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.tortaFen.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Redraws the player for the service's state, position, now-playing and error broadcasts.
         * Every action is ignored unless the service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.tortaFen.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.tortaFen.extra.STATE");
                intent.getIntExtra("com.tortaFen.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Resets progress and buttons, and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws all controls, which also restarts the progress ticker.
                    case Playing:
                        updatePlayerControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.tortaFen.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int progress = intent.getIntExtra("com.tortaFen.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.tortaFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.tortaFen.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and a real title is already showing.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                } else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.tortaFen.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.tortaFen.broadcast.ERROR".equals(action))
            {
                String message =
                        intent.getStringExtra("com.tortaFen.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The play button shows unless this playlist is actively playing, and pause takes the other
     * state. For example, playing=true while the service holds another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playButtonVisible = !playing || !isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playButtonVisible)
            {
                playButton.setVisibility(View.VISIBLE);
            } else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playButtonVisible)
            {
                pauseButton.setVisibility(View.GONE);
            } else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * SEQUENTIAL resets the icon and uses the accent tint. SHUFFLE only switches to normalTint and
     * keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon with accent tint. ONE_TRACK uses the repeat-one
     * icon, and ALL_TRACKS uses the plain icon. Both active modes use normalTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // Each setColorFilter call replaces the previous filter, so the one applied
                    // last is the one that stays.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so rapid taps replace the text instead of queueing new toasts.
     */
    private Toast toast = null;

    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looks the view up once and caches it. onStop does not clear this cache, unlike titleView.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private TextView titleView;
    private SeekBar progressBar;

    /**
     * statusText is updated even when no title view exists, so the state-based comparisons still
     * see the last text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Nothing happens until the current-time view has been found. Otherwise the blink stops and
     * the view is left visible.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
