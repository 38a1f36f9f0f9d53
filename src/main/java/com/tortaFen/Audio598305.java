/*
 * Shows one audio playlist and controls its playback through a bound AudioService, with an
 * AudioCacheService that tracks downloaded copies. onCreate either builds the playlist from
 * resource arrays or asks Audio598305_PlaylistManager to load or expand it, and the result comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, so the service fields and receivers are only live
 * between those two calls. Buttons, menus and list taps become intents to the player service,
 * whose state, position and title broadcasts return through AudioServiceReceiver to update the
 * seek bar, times and title. Track details use a progress dialog (id 3) whose preparation starts
 * the lookup, followed by an info dialog (id 2) filled from the trackInfo fields.
 */
package com.tortaFen;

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
 * The activity is its own click listener for the player buttons and the adapter's listener for
 * track taps and row context menus.
 */
public class Audio598305
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Set to -1 until onCreate resolves it through TitleFormatter. The share paths use it to build a
   * fallback "listening to" text from the activity title.
   */
  int titleResId = -1;
  /**
   * Static, so every instance shares one checker. isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
  
  @Override
  protected boolean isParentReachable()
  {
    return parentCheck.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from a string-array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio598305_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    // The audio_main layout holds the music_controls stub, the recycler and the ad container that
    // onCreate looks up.
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The receivers registered in onStart go through this manager, so they only get broadcasts
    // sent inside this process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio598305_activity_title);
    // The stub holds the control bar. Once it is inflated, the play, pause, prev, next, shuffle
    // and repeat buttons can be found by id.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the ids from their own layout.
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null) {
        // The stub takes no space if nothing was inflated.
        localViewStub.setVisibility(View.GONE);
      }
    }
    // The button fields are cached here and reused by setPlayPauseVisible. Each control is
    // null-checked, so a layout without one still works.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    // The prev, next, shuffle and repeat buttons are not kept in fields. The same click handler
    // tells them apart by view id.
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    // The layout manager is kept in a field because saveListPosition and restoreListPosition read
    // and set its scroll position.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 is the "not resolved yet" value, so the lookup runs at most once per instance.
    if (this.titleResId == -1) {
      this.titleResId = TitleFormatter.getTitleResId(this);
    }
    // True when a track-info lookup was running as the state was saved. It later forces a zero max
    // age on the playlist load.
    boolean bool1 = false;
    // A bundle is present only on recreation. Each key read here is written under the same name in
    // onSaveInstanceState.
    if (paramBundle != null)
    {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      // The key "LastBad7Html" holds lastBadUrl, which isNewUrl compares against before fetching
      // station metadata.
      this.lastBadUrl = paramBundle.getString("LastBad7Html");
      this.pendingTrack = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrack != null) {
        bool1 = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      // Restores the last title text at once, so the control bar does not fall back to an empty
      // title before the service connects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      // A spinner request made before the menu existed survives recreation. onCreateOptionsMenu
      // then shows the spinner once the refresh item exists.
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // -1 means no track should start automatically. refreshAdapter and the player connection
      // check for a value of 0 or more.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
    }
    this.autoPlayPending = false;
    // The playlist state is only decided afresh when the manager service is not already loading or
    // expanding. Otherwise its broadcast will deliver the list.
    if (!Audio598305_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598305_track_types, R.array.Audio598305_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // Max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start. It is 0 when the
        // info dialog was open or a lookup was pending.
        loadPlaylist(!this.showingTrackInfo ? (!bool1 ? DateUtils.DAY_IN_MILLIS : 0L) : 0L);
      }
      else
      {
        // A list that cannot be expanded is built at once from the four resource arrays. Its path
        // matches the one expandPlaylist uses.
        Playlist.PlaylistBuilder localPlaylistBuilder1 = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder1.path = "Audio598305/playlist_1";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(this, R.array.Audio598305_track_files, R.array.Audio598305_track_titles, R.array.Audio598305_track_descriptions, R.array.Audio598305_track_types);
        localPlaylistBuilder2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistBuilder2.shuffleMode = getShuffleMode();
        localPlaylistBuilder2.repeatMode = getRepeatMode();
        localPlaylistBuilder2.activityClassName = getClass().getName();
        // The service is not bound yet, so any autoplay in refreshAdapter does nothing here.
        // onServiceConnected handles it later.
        this.playlist = localPlaylistBuilder2.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start with the manager busy, the flags are recomputed. On recreation the
      // restored bundle values are kept. Example: expandable resources give needRefresh =
      // playlistExpandable = true.
      if (paramBundle == null) {
        this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598305_track_types, R.array.Audio598305_track_files);
      }
      // Only an expansion, not a plain load, shows the refresh spinner. PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING broadcast hides it.
      if (Audio598305_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The display rotation is read once per creation. It stays -1 if there is no default display.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // NO_COLOR means resolve the colour from the toolbar theme attribute.
    applyThemeColors(NO_COLOR);
  }
  
  /**
   * The foreground colour comes from the argument, or from the toolbar theme swatch when it is
   * NO_COLOR. Play, pause, prev, next and the texts get the normal colour, while shuffle and
   * repeat get the accent colour.
   */
  private void applyThemeColors(int foregroundColor)
  {
    if (foregroundColor == NO_COLOR)
    {
      int i = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve. normalColor then keeps its previous
      // value.
      if (i != 0)
      {
        int j = ThemeUtils.getSwatch(this, i);
        this.normalColor = ThemeUtils.getForegroundColor(j);
      }
    }
    else
    {
      this.normalColor = foregroundColor;
    }
    // The accent falls back to the normal colour and is only replaced when the toolbar theme gives
    // a swatch.
    this.accentColor = this.normalColor;
    int k = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (k != 0)
    {
      int m = ThemeUtils.getSwatch(this, k);
      this.accentColor = ThemeUtils.getAccentColor(m, this.normalColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.normalColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.normalColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.normalColor);
    }
  }
  
  /**
   * Called once the toolbar swatch is known. The control bar takes the toolbar colour, unless that
   * is NO_COLOR, and the button tints are recomputed from the foreground colour.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarForegroundColor)
  {
    if (toolbarColor != NO_COLOR)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarForegroundColor);
  }
  
  /**
   * Always gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The stream type preference is read again on each start, so changes made while stopped take
    // effect.
    this.streamType = PodcastPreferences.getStreamType(this);
    // bindRequested stops a second bind while the first connection is still pending.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The bind intent carries the START action and player type 0. onServiceConnected then takes
      // the service from the binder.
      Intent localIntent = new Intent("com.tortaFen.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start where it is not connected. onStop unbinds it only
    // when cacheBound is true.
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter localIntentFilter;
    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field to null, so each start registers it exactly once.
    if (this.audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.tortaFen.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.tortaFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.tortaFen.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.tortaFen.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.tortaFen.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.tortaFen.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.tortaFen.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.tortaFen.Audio598305.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
      }
    }
    // Runs before the services connect, so audioService may still be null. In that case the
    // controls show the disabled "no track" state.
    refreshPlayerUi();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are reloaded on restart. A list built from resources is still held
    // in memory.
    if (this.playlistExpandable)
    {
      AdHelper.reload();
      PlaylistStatus localPlaylistStatus = Audio598305_PlaylistManager.readStatus(this);
      // An EXPANDED status triggers a new expansion. A SAVED status reloads the saved file with a
      // one-day max age.
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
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
    // The scroll position is stored on every pause. configChanging is cleared here, and
    // onRetainCustomNonConfigurationInstance sets it during recreation.
    super.onPause();
    saveListPosition();
    this.configChanging = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Teardown mirrors onStart: save, cancel the cache sync, unbind both services, unregister all
   * three receivers and drop the cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // The blink stops with the screen; the service connection in onStart starts it again.
    resetBlink();
    // Skipped while the manager is saving or expanding, so a second save request is not started
    // alongside.
    if ((this.playlistExpandable) && (!Audio598305_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // cancel(true) may interrupt the background pass. Its onPostExecute checks isCancelled and
    // then leaves the list alone.
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding, also of a bind still pending, resets both flags so that onStart binds again.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The title and seek bar references are dropped, so setTrackTitle and refreshPlayerUi look
    // them up again after the restart.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  public void onDestroy()
  {
    // A running metadata lookup is cancelled, so its callback posts no dialog changes after
    // destruction.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change. onPause clears the
    // flag again.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The pending track is only stored while a lookup is in flight. onCreate uses its presence to
    // request the playlist with a zero max age.
    if (this.pendingTrack != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    paramBundle.putString("LastBad7Html", this.lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the last
    // stored trackInfoScrollY is kept.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  /**
   * Builds a playlist with path, modes and activity class but no tracks, and hands it to the
   * manager. The EXPAND request carries the resource array ids, so the manager fills in the tracks
   * and saves the file afterwards.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.tortaFen.Audio598305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598305_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.path = "Audio598305/playlist_1";
    localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = getRepeatMode();
    localPlaylistBuilder.activityClassName = getClass().getName();
    // The skeleton list goes through the manager's static slot, set before startService, so the
    // service finds it when it handles EXPAND.
    Audio598305_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598305_track_files);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598305_track_titles);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598305_track_descriptions);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598305_track_types);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio598305_playlist.json");
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // Shows the spinner now, or marks it for onCreateOptionsMenu if the menu is not built yet.
    showRefreshAction();
  }
  
  /**
   * Shows the current playlist in the recycler, starts a cache sync when the cache service is
   * bound, restores the scroll position and handles a pending autoplay.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // The first call creates the adapter with this activity as both listeners. Later calls only
      // swap its playlist.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio598305));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    // Each playlist shown has its cache records reconciled, once the cache service is connected.
    if (this.cacheBound)
    {
      this.cacheTask = new CacheSyncTask();
      this.cacheTask.activity = this;
      this.cacheTask.execute(new Object[0]);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A requested track starts only if the service is stopped, or paused on another playlist.
      // Example: autoPlayTrack = 2 with the service paused on this list does not restart it, but
      // the request is still cleared to -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without an explicit index, track 0 plays only when autoPlayPending is set, under the
        // same stopped-or-paused-elsewhere rule.
        if (!this.autoPlayPending) {
          return;
        }
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Negative positions from the adapter are ignored. Any other position plays that track.
   */
  @Override
  public final void onTrackSelected(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Sets the current index on the local list, then, if the service is connected, hands it the list
   * and starts playback from position 0 of the chosen track. With no service, only the index
   * moves.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    // The item is read from the adapter, so the index must be a valid adapter position for
    // playback to start.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      // Resetting the start position and the resume flag makes the new track play from its
      // beginning.
      this.audioService.startPosition = 0;
      this.audioService.setResumePending(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.tortaFen.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the title view makes the next refresh look it up again and replace the title
      // text.
      this.titleView = null;
      // If the connection is not up yet, the bind here delivers onServiceConnected, which
      // refreshes the UI. Otherwise the UI is refreshed at once.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }
  
  /**
   * Shuffle and repeat are stored in the shared "com.tortaFen.AudioActivity" file, apart from the
   * activity-private file that holds list positions.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.tortaFen.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Pushes the repeat mode to the service and the local list, updates the icon and stores the enum
   * name under REPEAT_MODE. A non-empty message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        // commit writes the preference synchronously, so a following getRepeatMode reads the new
        // value.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showStatusToast(paramString);
    }
  }
  
  /**
   * Turning on shuffle shuffles the local list, then the service's list gets the same mode. The
   * service's list is only shuffled when its order differs from the local one.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // Example: if the service holds the same instance as the local list, hasSameOrder is true
      // and it is not shuffled a second time. With no local list it is always shuffled.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showStatusToast(paramString);
    }
  }
  
  /**
   * The saved preference wins. The list's own mode, then the service's mode, then OFF are used
   * only when no preference is available.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        localRepeatMode = this.audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the last default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = getSavedShuffleMode();
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        localShuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        localShuffleMode = this.audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return localRepeatMode;
  }
  
  /**
   * A missing key gives SEQUENTIAL, and an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return localShuffleMode;
  }
  
  /**
   * Scrolls to the first index saved by saveListPosition, or to 0 when nothing was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, plus the list's player state and current index when a
   * playlist exists.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
      // stored as 0.
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Builds the options menu. The share item is kept only when shareMenuVisible is set, and the
   * refresh item only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuVisible)
    {
      MenuItem localMenuItem1 = paramMenu.findItem(R.id.share);
      if (localMenuItem1 != null)
      {
        localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem1 != null)
        {
          localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem1.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // refreshItem is remembered for showRefreshAction. A spinner requested earlier, with
    // startProgressWhenReady set, is attached now.
    if (this.needRefresh)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    // The superclass overload gets the inflater and the menu with false as its third argument.
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  /**
   * Before each display, the radio item that matches the current shuffle and repeat modes is
   * checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        // SEQUENTIAL checks "shuffle off". Any other mode checks "shuffle on".
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        // OFF and any unmatched mode fall to the default repeat_mode_off item.
        int i = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Items handled here set bool, and all others go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;
    switch (paramMenuItem.getItemId())
    {
    // This item only shows the "no current track" toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    // Refresh saves the scroll position first, so the rebuilt list can come back to the same
    // place, then starts an expansion.
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    // Repeat changes from the menu need a loaded playlist, and they show no toast.
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    // The share text comes from the service's current track when it has one, otherwise from the
    // local current item, otherwise from the activity title.
    case R.id.share: 
      String str2 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str1 = this.audioService.getNowPlayingText();
        // The service's text is skipped when it is the "no track" placeholder. The item's public
        // uri is still appended.
        if ((str1 != null) && (str1.length() > 0) && (!str1.equals(getString(R.string.no_track)))) {
          str2 = getString(R.string.listening_to, new Object[] { str1 });
        }
        AudioItem localAudioItem2 = this.audioService.getCurrentItem();
        if ((localAudioItem2 != null) && (localAudioItem2.hasPublicUri()))
        {
          if (str2.length() > 0) {
            str2 = str2 + " ";
          }
          str2 = str2 + localAudioItem2.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        // buildNowPlayingText already wraps its result in the "listening to" format, or gives ""
        // when the item has nothing to show.
        str2 = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      // An empty text falls back to "listening to" plus the activity title.
      if (str2.length() == 0) {
        str2 = getString(R.string.listening_to, new Object[] { TitleFormatter.getTitle(this, this.titleResId) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent);
      bool = true;
      break;
    // The shuffle items leave bool false, so the superclass also sees them after the mode is
    // changed.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Stop is sent as an intent with the service's stop action, and only when the service is
    // connected.
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      bool = true;
      break;
    default: 
      break;
    }
    return (bool) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  /**
   * True only when the service is connected and its playlist counts as the same as the local one.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * Each added item uses the row index as its id and a group number as its action: 6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // The info entry is added only when the row has an item. Otherwise the header gets a
        // generic title.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with telephony.
      if ((this.ringtoneEnabled) && (isPhoneDevice())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Dispatches on the group id, with the item id used as the track index. Handled groups return
   * true, and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // An id of -1 carries no track index, so it goes straight to the superclass.
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    AudioItem localAudioItem1;
    switch (j)
    {
    // Group 6 stores the track as pendingTrack and opens the progress dialog. onPrepareDialog for
    // id 3 starts the lookup.
    case 6: 
      if (this.playlist != null)
      {
        localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          this.pendingTrack = localAudioItem1;
          showDialog(3);
        }
      }
      break;
    // Groups 1 to 3 need the write-settings grant first. Once it is held they move on to the
    // storage permission step.
    case 1: 
      if (this.ringtoneEnabled) {
        if (canWriteSettings()) {
          requestSoundPermission(1, i);
        } else {
          requestWriteSettings(1, i);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled) {
        if (canWriteSettings()) {
          requestSoundPermission(2, i);
        } else {
          requestWriteSettings(2, i);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled) {
        if (canWriteSettings()) {
          requestSoundPermission(3, i);
        } else {
          requestWriteSettings(3, i);
        }
      }
      break;
    // Share builds a text for the chosen row. It toasts when there is no playlist or no item.
    case 4: 
      if (this.shareEnabled)
      {
        Intent localShareIntent = null;
        if (this.playlist != null)
        {
          localAudioItem1 = this.playlist.getItem(i);
          if (localAudioItem1 != null)
          {
            String str = buildNowPlayingText(localAudioItem1);
            if (str.length() == 0) {
              str = getString(R.string.listening_to, new Object[] { TitleFormatter.getTitle(this, this.titleResId) });
            }
            localShareIntent = new Intent("android.intent.action.SEND");
            localShareIntent.setType("text/plain");
            localShareIntent.putExtra("android.intent.extra.TEXT", str);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localShareIntent != null) {
          startActivity(localShareIntent);
        }
      }
      break;
    // Groups 14 and 15 both play the chosen track.
    case 15: 
      playTrack(i);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 14: 
      playTrack(i);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Stop is sent only when the row is the current track of the service's playlist.
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(i)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setResumePending(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Pause follows the same current-track rule as stop.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(i)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setResumePending(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Rewind seeks the playing track to 0, and for other rows resets the cached progress to 0. The
    // list is redrawn only if something was reset.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(i)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setResumePending(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getTrackUri(i), 0);
          }
          bool = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.getTrackUri(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Group 11 downloads a cacheable, non-live item and then plays it. The play request goes along
    // as a PendingIntent that fires when the download completes.
    case 11: 
      if (this.playlist != null)
      {
        localAudioItem1 = this.playlist.getItem(i);
        if ((localAudioItem1 != null) && (localAudioItem1.isCacheable()) && (!localAudioItem1.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from UniqueIdGenerator, so a new one is
          // not matched to an earlier one with an equal intent.
          int k = UniqueIdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String str1 = localAudioItem1.title;
          Intent localPlayIntent = new Intent("com.tortaFen.audio.action.PLAY", null, this, AudioService.class);
          localPlayIntent.putExtra("com.tortaFen.extra.TRACK_INDEX", i);
          localPlayIntent.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localPlayIntent.putExtra("com.tortaFen.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localPlayIntent.putExtra("com.tortaFen.extra.PLAYLIST_MANAGER_PREFIX", Audio598305_PlaylistManager.getActionPrefix());
          if ((str1 != null) && (!str1.isEmpty())) {
            localPlayIntent.putExtra("com.tortaFen.extra.TITLE", str1);
          }
          // The load intent, wrapped as a PendingIntent, lets the player reload this saved
          // playlist file before it plays by index.
          Intent localLoadIntent = Audio598305_PlaylistManager.createLoadIntent(this, "Audio598305_playlist.json");
          localPlayIntent.putExtra("com.tortaFen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), localLoadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, k, localPlayIntent, 0);
          if (localPendingIntent != null)
          {
            // With the cache service bound, the call goes direct. Otherwise a DOWNLOAD intent with
            // AUTOPLAY true starts the cache service.
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(localAudioItem1.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent = new Intent("com.tortaFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.tortaFen.extra.FROM_URI", localAudioItem1.uri);
              localIntent.putExtra("com.tortaFen.extra.AUTOPLAY", true);
              localIntent.putExtra("com.tortaFen.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 downloads without autoplay, under the same cacheable and non-live conditions.
    case 12: 
      if (this.playlist != null)
      {
        localAudioItem1 = this.playlist.getItem(i);
        if ((localAudioItem1 != null) && (localAudioItem1.isCacheable()) && (!localAudioItem1.type.isLiveStream())) {
          if (this.cacheService != null)
          {
            this.cacheService.download(localAudioItem1.uri);
          }
          else
          {
            Intent localIntent = new Intent("com.tortaFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.tortaFen.extra.FROM_URI", localAudioItem1.uri);
            localIntent.putExtra("com.tortaFen.extra.AUTOPLAY", false);
            startService(localIntent);
          }
        }
      }
      break;
    // Cancelling a download needs the bound cache service. Without it, nothing is sent.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null) {
          this.cacheService.cancelDownload(localAudioItem1.uri);
        }
      }
      break;
    // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache service
    // is not bound.
    case 19: 
      if (this.playlist != null)
      {
        localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null) {
          if (this.cacheService != null)
          {
            this.cacheService.deleteCachedFile(localAudioItem1.uri);
          }
          else
          {
            Intent localIntent = new Intent("com.tortaFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.tortaFen.extra.FROM_URI", localAudioItem1.uri);
            startService(localIntent);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Stores the sound type and track so the permission result can finish the job. If storage
   * permission is already granted, the sound is set at once and the pending pair is cleared.
   */
  private void requestSoundPermission(int soundType, int trackIndex)
  {
    this.pendingRequestType = soundType;
    this.pendingTrackIndex = trackIndex;
    int i = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (i != PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, a confirm dialog comes first. Only OK starts the real
      // permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. showConfirmDialog
            // passes this one listener to both buttons.
            switch (paramAnonymousInt)
            {
            case -2: 
              Audio598305.this.pendingRequestType = -1;
              Audio598305.this.pendingTrackIndex = -1;
              break;
            case -1: 
              ActivityCompat.requestPermissions(Audio598305.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio598305.this.pendingRequestType);
              break;
            default: 
              Audio598305.this.pendingRequestType = -1;
              Audio598305.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio598305.this.pendingRequestType = -1;
            Audio598305.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code is the sound type (1, 2 or 3), which onRequestPermissionsResult switches
      // on.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
    }
    else
    {
      // Sound type 3 (alarm) becomes ringtone type 4, the value getSoundTypeName reads as the
      // alarm sound.
      switch (soundType)
      {
      case 1: 
        setAsSound(trackIndex, 1);
        break;
      case 2: 
        setAsSound(trackIndex, 2);
        break;
      case 3: 
        setAsSound(trackIndex, 4);
      }
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * OK and Cancel share one click listener, so it must tell them apart by the button code. A back
   * press reaches the cancel listener instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * The request code is the sound type from requestSoundPermission. Example: code 3 with a grant
   * calls setAsSound(pendingTrackIndex, 4). A denial or an empty result array sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }
    // The pending pair is cleared after every result, granted or not, including codes passed to
    // the superclass.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the user to confirm before opening the system write-settings screen. OK launches it with
   * request code 50, which onActivityResult checks.
   */
  private void requestWriteSettings(int soundType, int trackIndex)
  {
    this.pendingRequestType = soundType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2: 
          Audio598305.this.pendingRequestType = -1;
          Audio598305.this.pendingTrackIndex = -1;
          break;
        case -1: 
          // MANAGE_WRITE_SETTINGS with a "package:" uri opens the screen for this app's package.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.tortaFen"));
          Audio598305.this.startActivityForResult(localIntent, 50);
          break;
        default: 
          Audio598305.this.pendingRequestType = -1;
          Audio598305.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio598305.this.pendingRequestType = -1;
        Audio598305.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Below Android M (API 23) nothing needs to be granted, so the result is true.
   */
  private boolean canWriteSettings()
  {
    boolean bool = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      bool = Settings.System.canWrite(this);
    }
    return bool;
  }
  
  /**
   * Takes live-stream station data and shows the info dialog. The lookup fields are cleared at
   * once, and the dialog swap is posted to the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info)
  {
    this.metadataTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio598305.this.removeDialog(3);
          // TrackInfo.none is compared by reference, so only that exact instance counts as "no
          // data".
          if ((info != null) && (info != TrackInfo.none()))
          {
            // The station block is joined with the platform line separator. Example: title "Radio
            // X" with song "Tune" gives "Radio X", a blank line, then "Tune".
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              Audio598305.this.trackInfoTitle = (item.title + newLine + newLine + info.getSongTitle());
            } else {
              Audio598305.this.trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. Listener counts, peak, maximum and bitrate
            // follow, one per line.
            Audio598305.this.trackInfoShoutcast = (Audio598305.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio598305.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + newLine + Audio598305.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + newLine + Audio598305.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + newLine + Audio598305.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
          }
          else
          {
            // With no station data the block is empty, so onPrepareDialog hides that section.
            Audio598305.this.trackInfoTitle = item.title;
            Audio598305.this.trackInfoShoutcast = "";
          }
          // Live streams have no artist, album or year here, so those sections are hidden.
          Audio598305.this.trackInfoArtist = "";
          Audio598305.this.trackInfoAlbum = "";
          Audio598305.this.trackInfoYear = "";
          Audio598305.this.trackInfoDescription = item.description;
          Audio598305.this.trackInfoScrollY = 0;
          Audio598305.this.showingTrackInfo = true;
          Audio598305.this.showDialog(2);
        }
      });
    }
  }
  
  static void clearPendingLookup(Audio598305 activity)
  {
    // Ends the pending lookup, as showTrackInfo does before its dialog swap.
    activity.metadataTask = null;
    activity.pendingTrack = null;
  }
  
  static void refreshTrackInfoDisplay(Audio598305 activity)
  {
    // The built info dialog is dropped, so the next showDialog(2) builds it from the fields.
    activity.removeDialog(2);
  }
  
  static void resetTrackInfoScroll(Audio598305 activity)
  {
    // The info text starts at the top.
    activity.trackInfoScrollY = 0;
  }
  
  /**
   * Null never counts as new. Otherwise any uri other than the last failed one does.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadUrl));
  }
  
  /**
   * Dialog 2 shows the track info and dialog 3 is an indeterminate progress dialog for the lookup.
   * Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2: 
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Audio598305.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Audio598305.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      // Cancelling the progress dialog also cancels the running lookup and drops the dialog, so it
      // is built fresh next time.
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (Audio598305.this.metadataTask != null)
          {
            Audio598305.this.metadataTask.cancel(true);
            Audio598305.this.metadataTask = null;
            Audio598305.this.pendingTrack = null;
            Audio598305.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      localDialog = super.onCreateDialog(paramInt);
    }
    return localDialog;
  }
  
  /**
   * Prepares a dialog just before it shows. For id 2 it copies the trackInfo fields into the view,
   * and for id 3 it starts the lookup for pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Fields are filled only while showingTrackInfo is set. A dialog reshown after OK or cancel
      // keeps its old contents.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, station, description) shows its heading, divider and
        // text only for non-empty text, and hides all three otherwise.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable, after the text has been
            // laid out. It is only restored when there is a description.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio598305.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Each preparation of the progress dialog starts a new lookup for the current pendingTrack.
      final AudioItem localAudioItem = this.pendingTrack;
      if (localAudioItem != null)
      {
        // Live streams go to the Shoutcast metadata task and the other types go to an
        // InfoCallback-based task.
        if (localAudioItem.type.isLiveStream())
        {
          // Live streams fetch station metadata only when the uri differs from lastBadUrl. Otherwise
          // the info dialog opens with empty station data.
          if (isNewUrl(localAudioItem.uri))
          {
            this.pendingTrack = localAudioItem;
            ShoutcastMetadataTask localShoutcastMetadataTask = new ShoutcastMetadataTask(new LoadCallback(this, localAudioItem));
            this.metadataTask = localShoutcastMetadataTask;
            localShoutcastMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          // A uri that failed before skips the network and opens the info dialog with
          // TrackInfo.none().
          showTrackInfo(localAudioItem, TrackInfo.none());
          return;
        }
        this.pendingTrack = localAudioItem;
        // The callback clears the lookup state, then on the handler thread fills the fields, swaps
        // dialog 3 for dialog 2 and resets the scroll to the top.
        InfoCallback infoCallback = new InfoCallback()
        {
          @Override
          public final void onTrackInfo(final TrackInfo info)
          {
            metadataTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  if ((info != null) && (info != TrackInfo.none()))
                  {
                    String title = localAudioItem.title;
                    // Tag values win over the item's own data. A null title keeps the item title,
                    // and null artist, album or year become "".
                    if (info.title != null) {
                      title = info.title;
                    }
                    if (info.artist != null) {
                      trackInfoArtist = info.artist;
                    } else {
                      trackInfoArtist = "";
                    }
                    if (info.album != null) {
                      trackInfoAlbum = info.album;
                    } else {
                      trackInfoAlbum = "";
                    }
                    if (info.year != null) {
                      trackInfoYear = info.year;
                    } else {
                      trackInfoYear = "";
                    }
                    trackInfoTitle = title;
                  }
                  else
                  {
                    trackInfoTitle = localAudioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                  }
                  trackInfoShoutcast = "";
                  trackInfoDescription = localAudioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  removeDialog(3);
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are read from the app's assets through a file descriptor, and other tracks
        // by their uri.
        if (localAudioItem.isAsset())
        {
          LocalTrackInfoTask localLocalTrackInfoTask = new LocalTrackInfoTask(infoCallback);
          this.metadataTask = localLocalTrackInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            String folder = this.playlist.folder;
            // Example: folder "music" with uri "a.mp3" opens "music/a.mp3". A null or empty folder
            // opens "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localLocalTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the info dialog still opens with the item's own title
            // and description.
            localIOException.printStackTrace();
            this.metadataTask = null;
            this.pendingTrack = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  trackInfoTitle = localAudioItem.title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = localAudioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  removeDialog(3);
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Non-asset, non-live items are looked up remotely by uri.
        RemoteTrackInfoTask localRemoteTrackInfoTask = new RemoteTrackInfoTask(infoCallback);
        this.metadataTask = localRemoteTrackInfoTask;
        localRemoteTrackInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no pending track, the progress dialog is removed in a posted runnable, after this
      // preparation returns.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio598305.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Code 50 is the return from the write-settings screen. If the grant is now held, the stored
   * sound request moves on to the storage permission step, and otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          requestSoundPermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  /**
   * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Checks storage, playlist, index, stream type and device type, then asks SetRingtoneService to
   * install the track as the given sound type. Each failed check shows its own toast.
   */
  private void setAsSound(int trackIndex, int ringtoneType)
  {
    if (isStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          localAudioItem = this.playlist.getItem(trackIndex);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone (type 1) needs telephony. Notification and alarm sounds are allowed
          // on any device.
          if ((!isPhoneDevice()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The playlist folder goes with the item, so the service can find asset files stored
          // under a folder.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.tortaFen.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.tortaFen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.tortaFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps the ringtone types used here (1, 2, 4) to display names. Any other value, such as 3,
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case 1: 
      return getString(R.string.ringtone);
    case 2: 
      return getString(R.string.notification_sound);
    case 4: 
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Builds "title (artist, album, year)" from the non-empty parts, adds the public uri and wraps
   * the result in the "listening to" format. An item with no title gives its uri, and an empty
   * result gives "".
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str = "";
    if ((paramAudioItem != null) && (paramAudioItem.title != null) && (paramAudioItem.title.length() > 0))
    {
      String str0 = paramAudioItem.artist;
      String str1 = paramAudioItem.album;
      String str2 = paramAudioItem.year;
      // Flags for which optional parts are present. Example: artist "A", no album, year "1999"
      // gives "Song (A, 1999)", and with no parts the bracket is left out.
      int i = (str0 != null) && (str0.length() > 0) ? 1 : 0;
      int j = (str1 != null) && (str1.length() > 0) ? 1 : 0;
      int k = (str2 != null) && (str2.length() > 0) ? 1 : 0;
      str = paramAudioItem.title;
      if ((i != 0) || (j != 0) || (k != 0))
      {
        str = str + " (";
        if (i != 0)
        {
          str = str + str0;
          if (j != 0)
          {
            str = str + ", " + str1;
            if (k != 0) {
              str = str + ", " + str2;
            }
          }
          else if (k != 0)
          {
            str = str + ", " + str2;
          }
        }
        else if (j != 0)
        {
          str = str + str1;
          if (k != 0) {
            str = str + ", " + str2;
          }
        }
        else if (k != 0)
        {
          str = str + str2;
        }
        str = str + ")";
      }
      if (paramAudioItem.hasPublicUri())
      {
        if (str.length() > 0) {
          str = str + " ";
        }
        str = str + paramAudioItem.uri;
      }
    }
    else if ((paramAudioItem != null) && (paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0))
    {
      // An untitled item is described by its uri alone, with no artist, album or year part.
      str = paramAudioItem.uri;
    }
    // Only a non-empty text gets the "listening to" format, so callers can test for "" to choose
    // their own fallback.
    return str.length() > 0 ? getString(R.string.listening_to, new Object[] { str }) : "";
  }
  
  /**
   * Handles the control-bar buttons by view id. Play, pause and stop go to the service, while prev
   * and next work locally when the service is on another list.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent localIntent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Play resumes from the local list's current index, or from 0 when there is no list.
          int i2 = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          localIntent2.putExtra("com.tortaFen.extra.TRACK_INDEX", i2);
          localIntent2.putExtra("com.tortaFen.extra.PLAYER_TYPE", 0);
          startService(localIntent2);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (i == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (i == R.id.prev)
      {
        // When the service is playing this list, prev goes to it. Otherwise only the local index
        // moves and the rows are redrawn.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
          if (localAdapter2 != null) {
            localAdapter2.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
          if (localAdapter1 != null) {
            localAdapter1.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between the two modes and shows a toast for the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (i == R.id.indicator_repeat)
      {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * If the menu has built refreshItem, the spinner is attached now. Otherwise
   * startProgressWhenReady asks onCreateOptionsMenu to attach it later.
   */
  private void showRefreshAction()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }
  
  /**
   * Clears the spinner and any deferred request, so a menu built later does not show it.
   */
  private void hideRefreshAction()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, null);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Syncs the control bar with the service. The seek bar is looked up again on each call, since
   * onStop drops it.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when there is no cached title view or the text is empty or
          // the "no track" placeholder. A newer title from a broadcast is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int i = this.audioService.getCurrentPosition();
          // A position of -1 shows 0:00 and progress 0. The total time uses the same rule.
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormat.format(i));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int j = this.audioService.getDuration();
          if (j != -1) {
            setTotalTimeText(TimeFormat.format(j));
          } else {
            setTotalTimeText("0:00");
          }
          // The progress updater is only scheduled while playing, and it schedules itself every
          // second after that.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags seek, and only when the service plays this list. Progress set by
            // code just moves the bar.
            if ((paramAnonymousBoolean) && (Audio598305.this.audioService != null))
            {
              if (Audio598305.this.isPlayingThisPlaylist()) {
                Audio598305.this.audioService.seekTo(paramAnonymousInt);
              }
              Audio598305.this.setCurrentTimeText(TimeFormat.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        // Pause is shown only while the service is playing this list.
        setPlayPauseVisible(this.audioService.isPlaying());
      }
      else
      {
        // When the service is not connected or plays another list, the bar is disabled and reset,
        // the blink stops and the rows are redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Asks the manager to read the saved playlist file, no older than the given number of
   * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.tortaFen.Audio598305.PlaylistManager.action.LOAD", null, this, Audio598305_PlaylistManager.class);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio598305_playlist.json");
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * The list goes through the manager's static slot before the SAVE intent, so the service saves
   * this exact instance.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.tortaFen.Audio598305.PlaylistManager.action.SAVE", null, this, Audio598305_PlaylistManager.class);
    localIntent.putExtra("com.tortaFen.PlaylistManager.extra.FILENAME", "Audio598305_playlist.json");
    Audio598305_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  /**
   * Toggles play and pause, which are shown one at a time.
   */
  private void setPlayPauseVisible(boolean paramBoolean)
  {
    // Example: passing true while the service plays another list still shows play, because both
    // conditions must hold.
    int i = (paramBoolean) && (isPlayingThisPlaylist()) ? 1 : 0;
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (i != 0) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (i != 0) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * SEQUENTIAL shows the shuffle icon in the accent colour, and SHUFFLE tints it with the normal
   * colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        localImageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * OFF shows the repeat icon in the accent colour. ONE_TRACK switches to the repeat-one icon, and
   * ALL_TRACKS keeps the plain icon, both ending in the normal colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * One Toast is created lazily and reused, each call replacing its text before showing it.
   */
  private void showStatusToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * The text views are looked up on first use and then cached. A missing view makes these setters
   * do nothing.
   */
  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  /**
   * statusText is set even when there is no title view. It is saved across recreation and compared
   * with the "no track" text elsewhere.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(paramString);
    }
  }
  
  /**
   * The blink only stops when both the blinker and the time view exist. The view is left visible
   * so the time is not stuck hidden.
   */
  private void resetBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * -1 means no sound request is pending. The permission paths set these two and clear them as a
   * pair.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * The playlist shown and controlled here. The player connection and the receivers can replace it
   * with another instance.
   */
  private Playlist playlist;
  private StreamType streamType = StreamType.STREAM;
  private Toast toast = null;
  /**
   * A starting colour that applyThemeColors overwrites once a theme or swatch colour is known.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Last text set as the track title. It is compared with the "no track" string before titles are
   * replaced or cleared.
   */
  private String statusText;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set from the binder in onServiceConnected. It is kept after unbinding and only cleared in
   * onDestroy.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private CacheStatusListener pendingConnector;
  /**
   * True only while the cache service connection is live. refreshAdapter and onStart read it.
   */
  private boolean cacheBound;
  /**
   * These flags decide which context menu entries appear and which groups act in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private Audio598305.CacheSyncTask cacheTask;
  private boolean blinkOn = false;
  /**
   * Created on the thread that builds the activity. Lookup callbacks post their dialog changes
   * through it.
   */
  private final Handler handler = new Handler();
  /**
   * The view inflated for dialog 2. It is replaced each time that dialog is created.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched, or null when no lookup is running.
   */
  AudioItem pendingTrack;
  /**
   * The running lookup task, kept so it can be cancelled from the dialog or onDestroy.
   */
  MetadataTask metadataTask;
  /**
   * Volatile, so a write from any thread is seen by isNewUrl.
   */
  volatile String lastBadUrl;
  /**
   * True when the track list comes from the manager service rather than straight from resources.
   * It decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * A spinner request made before the menu existed.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean needRefresh;
  /**
   * True while the info dialog is shown. Its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  
  /**
   * Reconciles the cache service's records with the playlist off the main thread. It returns
   * whether any record changed, so onPostExecute knows whether to redraw the rows.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by the creator before execute. doInBackground reads the playlist and both services
     * through it.
     */
    Audio598305 activity;
    
    CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool1 = false;
      // It needs both a playlist and a connected cache service. Otherwise it reports no change.
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // The caching and auto-download settings are read once per pass.
        boolean bool2 = CacheSettings.isCachingEnabled();
        boolean bool3 = CacheSettings.isAutoDownloadEnabled();
        String str1;
        String str2;
        if (this.activity.audioService != null)
        {
          // Playback states are matched only against the service's current item, and only when it
          // is playing this same list.
          boolean bool5 = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem localAudioItem3 = bool5 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int j = this.activity.playlist.size();
          for (int k = 0; k < j; k++)
          {
            if (isCancelled()) {
              break;
            }
            AudioItem localAudioItem4 = this.activity.playlist.getItem(k);
            if (localAudioItem4 != null)
            {
              str1 = localAudioItem4.uri;
              boolean bool7 = localAudioItem4.isSameTrack(localAudioItem3);
              // Items the cache service has no record of are never changed.
              if (this.activity.cacheService.containsItem(str1))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(str1);
                // An available item whose file is gone, or whose caching is off, is marked
                // unavailable.
                if (localCacheItem.available)
                {
                  boolean bool6 = this.activity.canUseCachedItem(bool2, localCacheItem);
                  if (!bool6)
                  {
                    this.activity.cacheService.setItemAvailable(str1, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded but unavailable item becomes available if its file can be used,
                  // and otherwise its state goes back to NONE.
                  boolean bool4 = this.activity.canUseCachedItem(bool2, localCacheItem);
                  if (bool4) {
                    this.activity.cacheService.setItemAvailable(str1, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // With auto-download on, a queued cacheable non-live item starts downloading.
                if ((bool3) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem4.isCacheable()) && (!localAudioItem4.type.isLiveStream())) {
                    this.activity.cacheService.download(localAudioItem4.uri);
                  }
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool5) || (!bool7)))
                {
                  // A PLAYING or STREAMING state left on an item that is not the service's current
                  // track is reset to STOPPED.
                  this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused.
              // Other states leave it unchanged and do not count as a change.
              if ((bool5) && (bool7))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.PAUSED);
                }
                bool1 = true;
              }
            }
          }
        }
        else
        {
          // With no player service, only the availability checks run, and no playback state is
          // touched.
          int n = this.activity.playlist.size();
          for (int i1 = 0; i1 < n; i1++)
          {
            if (isCancelled()) {
              break;
            }
            AudioItem localAudioItem1 = this.activity.playlist.getItem(i1);
            if (localAudioItem1 != null)
            {
              str2 = localAudioItem1.uri;
              if (this.activity.cacheService.containsItem(str2))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(str2);
                // An available item that can still be used is skipped, so only real changes set
                // the result to true.
                if (localCacheItem.available)
                {
                  boolean bool9 = this.activity.canUseCachedItem(bool2, localCacheItem);
                  if (bool9) {
                    continue;
                  }
                  this.activity.cacheService.setItemAvailable(str2, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean bool8 = this.activity.canUseCachedItem(bool2, localCacheItem);
                  if (bool8) {
                    this.activity.cacheService.setItemAvailable(str2, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.cacheService;
      }
      // The boxed flag goes to onPostExecute.
      return Boolean.valueOf(bool1);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the rows only when the pass changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object object)
    {
      Boolean updated = (Boolean)object;
      if (isCancelled()) {
        return;
      }
      if ((updated.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Takes the manager's broadcasts. A loaded or expanded list replaces the local one and is handed
   * to the service, a missing file starts an expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced: true when the service has no list or holds one that
        // counts as the same as the old local list.
        boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        // The modes are read before the swap, so the loaded list takes the saved preferences
        // rather than the modes stored in the file.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loaded = Audio598305_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // The new list is handed to the service with its current index matched to the playing
          // track, before the rows are rebuilt.
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written back through the manager right after loading.
          savePlaylist();
          // If the service was on this list or had none, it gets the new instance with a start
          // position of 0.
          if (playing)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerUi();
          // A paused track of this list starts the time blink again after the reload.
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
            blinker.start();
          }
        }
      }
      else if ("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved file, the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, except there is no save here, since the expand request set
        // SAVE_AFTER_EXPANDING, and the spinner is hidden even if no list arrived.
        boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        
        Playlist expanded = Audio598305_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playing)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      }
      else if (!"com.tortaFen.Audio598305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
        // ERROR_EXPANDING changes the UI, by hiding the spinner.
        if ("com.tortaFen.Audio598305.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusText = intent.getStringExtra("com.tortaFen.PlaylistManager.extra.STATUS");
          if (statusText != null) {
            switch (PlaylistStatus.valueOf(statusText))
            {
            case ERROR_SAVING: 
            case ERROR_LOADING: 
            default: 
              break;
            case ERROR_EXPANDING: 
              hideRefreshAction();
            }
          }
        }
      }
    }
    
    /**
     * Hands the given list to the service, first carrying over the service's current index and
     * player state when the service already holds a list.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
      if ((audioService == null) || (playlist == null)) {
        return;
      }
      Playlist active = audioService.getPlaylist();
      if (active != null)
      {
        // Playlist.prepare runs before the comparisons below whenever the service holds a playlist.
        Playlist.prepare();
        // When the service plays a different instance that matches the new list, the current index
        // is carried over. If the service's index does not point at its current item in the new
        // list, the item is searched for there, first by value and then by its uri.
        if (!active.contentEquals(Audio598305.this.playlist))
        {
          if (!active.isSamePlaylist(playlist)) {
            return;
          }
          int index = active.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = playlist.indexOf(current);
              if (index == -1) {
                index = playlist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The list takes the service's playback state whenever the service already held a list.
        playlist.playerState = audioService.getState();
      }
      // Returns early without changing the service only when the contents differ and it is not the
      // same playlist.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Applies player broadcasts to the control bar, but only while the service is playing this
   * activity's playlist. All others are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.tortaFen.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.tortaFen.extra.STATE");
        // The STATE extra must name a PlaybackState constant. valueOf throws for a null or unknown
        // value.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing shows the new title and pause, stops the blink and resets the time to 0:00.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayPauseVisible(true);
          resetBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped resets the bar and shows play. A real title is blanked, while the "no track"
        // text is left as it is.
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          setPlayPauseVisible(false);
          resetBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        // Playing refreshes the whole bar, which also restarts the once-a-second progress updater.
        case Playing: 
          refreshPlayerUi();
          setPlayPauseVisible(true);
          resetBlink();
          break;
        // Paused shows play and starts the blink on the current time.
        case Paused: 
          setPlayPauseVisible(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        default: 
          break;
        }
        // Every state change redraws the rows, so the adapter can mark the playing row.
        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
        if (adapter2 != null) {
          adapter2.notifyDataSetChanged();
        }
        return;
      }
      // Position updates only move the bar and the time when the seek bar is held.
      if ("com.tortaFen.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.tortaFen.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }
      if ("com.tortaFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the "no track" string. Example: a new title arriving while stopped
        // with a title shown is replaced by "", keeping the stopped title blank.
        String nowPlaying = intent.getStringExtra("com.tortaFen.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // Track changes bring no UI change here.
      if ("com.tortaFen.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      // An error message replaces the title text. An error with no message changes nothing.
      if ("com.tortaFen.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.tortaFen.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.tortaFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.tortaFen.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  private LocalBroadcastManager broadcastManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no autoplay. onCreate reads it from the launching intent's AutoPlayTrack extra.
   */
  private int autoPlayTrack = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private int toolbarColor;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int displayRotation = -1;

  // True when caching is on and the cached file for the given item exists on disk.
  private boolean canUseCachedItem(boolean cacheEnabled, CacheItem item) {
    // Example: caching off, or an empty stored path, gives false without touching the disk.
    // Otherwise the stored path is mapped through the cache service and checked with File.exists.
    if (cacheEnabled && cacheService != null && item.path != null && item.path.length() > 0) {
      String cachePath = cacheService.getItemPath(item.path);
      return new File(cachePath).exists();
    }
    return false;
  }

  /**
   * On connection it takes the service from the binder, refreshes the bar, then either hands the
   * service this playlist or adopts the one it holds, and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      // serviceBound is set only once the connection arrives; bindRequested keeps onStart from
      // binding a second time while the first bind is still pending, and onStop unbinds either.
      serviceBound = true;
      refreshPlayerUi();
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
        blinker.start();
      }
      // Adoption needs both a local playlist and a live service.
      if ((playlist != null) && (audioService != null))
      {
        Playlist activePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, gets this list from position 0 with no resume.
        if ((activePlaylist == null) || (activePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        }
        else if (playlist.isSamePlaylist(activePlaylist))
        {
          // When the service already plays this list, its instance replaces the local one so both
          // share the index and state, and the adapter is switched to it.
          playlist = activePlaylist;
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(activePlaylist);
          }
        }
        // An explicit autoplay index wins over the generic pending flag, and both are cleared
        // after one use.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons follow the saved preferences, which are read first by getShuffleMode and
      // getRepeatMode.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    // Only the flag is cleared. audioService keeps its last reference.
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      serviceBound = false;
    }
  };
  
  /**
   * On connection it records the binding, points the service at the shared cache file, merges in
   * this activity's own cache file, then starts a sync pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      cacheBound = true;
      // The shared "audio_cache.dat" becomes the current file before the merge, so the
      // per-activity records go into it.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Audio598305_cache.dat");
      // Each connection starts a new pass. refreshAdapter starts another whenever the list is
      // shown while bound.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio598305.this;
      cacheTask.execute(new Object[0]);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      pendingConnector = null;
    }
  };
  
  /**
   * Each run flips the current time view between visible and invisible, giving the paused-state
   * blink. resetBlink stops it and leaves the time visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // blinkOn is read before it is toggled, so successive runs alternate: invisible, visible,
        // invisible and so on.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = (!blinkOn);
      }
    }
  });
  
  /**
   * Updates the seek bar and current time from the service, and posts itself again one second
   * later while playback continues.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getCurrentPosition();
        // A position of -1 shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Once playback stops, the updater stops posting itself. refreshPlayerUi schedules it
        // again when playback resumes.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
}
