/*
 * Robolectric tests that drive the Audio598305 screen end to end: the playlist it builds from an
 * asset, a feed and a stream, its playback controls, its options and long-press menus, the
 * permission steps for sound settings, cache reconciling and the state kept across recreation.
 * Each test starts with LoopbackServer up, Episode 1's media info registered, the activity set up
 * and AppHost run once, so the four-track list is already expanded. Helpers pair UI actions with
 * host.run(), so the services answer before assertions read the screen's views or
 * host.audioService. close() resets the server's static flags and destroys the screen and both
 * services.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio598305 screen as Robolectric builds it, with AppHost playing the host and
 * LoopbackServer serving its playlist's feed and live stream. Its playlist: Tone G (an asset),
 * the feed's Episode 1 and Episode 2, Local radio (the stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio598305Test {
	/**
	 * Feed episode URL; the same string registers fake media info in open() and is compared with
	 * the service's current item.
	 */
	private static final String EPISODE_1 = LoopbackServer.BASE + "/episode1.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	/**
	 * Tests that reopen or recreate the screen reassign this, so close() tears down the latest
	 * controller.
	 */
	private ActivityController<Audio598305> controller;
	private Audio598305 screen;

	@Before
	public void open() throws Exception {
		// The server must be up before the activity is built, since the first test finds the
		// feed's episodes already listed right after open().
		LoopbackServer.start();
		host = new AppHost(app);
		// ShadowMediaPlayer reports this URI as 2000 ms long with a 10 ms preparation delay; the
		// duration is where "0:02" and the seek bar's maximum of 2000 come from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 10));
		controller = Robolectric.buildActivity(Audio598305.class).setup();
		screen = controller.get();
		// Lets the services and the feed expansion finish, so every test begins with Tone G,
		// Episode 1, Episode 2 and Local radio listed.
		host.run();
	}

	/**
	 * Stops the screen, and the services AppHost runs, so that their receivers leave the
	 * LocalBroadcastManager (one per process) to the tests after this one.
	 */
	@After
	public void close() {
		// These flags are static and outlive the test, so a failing or new-episode server would
		// otherwise carry into the next test.
		LoopbackServer.failing = false;
		LoopbackServer.newEpisode = false;
		controller.pause().stop().destroy();
		host.audioService.onDestroy();
		host.cacheService.onDestroy();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private List<String> titles() {
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	/**
	 * A view holder exists only for a laid-out row, so the list scrolls to it and the main looper
	 * idles to run layout before the lookup.
	 */
	private View row(int position) {
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Runs the host for the given time, as the screen and the services go on meanwhile. */
	private void play(long millis) throws Exception {
		host.run();
		// idleFor advances the paused main looper's clock, running delayed posts such as progress
		// updates; host.run() on each side first delivers what the UI sent, then what the elapsed
		// time produced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/** Long-presses the track's row and picks the context menu's entry of the given group. */
	private void longPress(int position, int group) {
		// In the tests below, group 1 sets the ringtone, 2 the notification sound, 3 the alarm, 4
		// shares and 6 opens track info.
		row(position).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// The context menu comes up as the platform AlertDialog, whose list rows are the menu's
		// MenuItems.
		ListView items = ((android.app.AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItemAtPosition(i);
			// Each entry's item id is its row's position, so both the id and the group must match;
			// longPress(3, 6), for example, picks track info for Local radio.
			if ((item.getGroupId() == group) && (item.getItemId() == position)) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	/** Waits for the track info dialog that a lookup in the background opens. */
	private Dialog infoDialog() throws Exception {
		// Polls at most 500 times with 10 ms sleeps, about five seconds, since the lookup runs off
		// the main thread; idling each round delivers its posted result, and only a showing
		// support AlertDialog with a title_text view counts.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if ((dialog instanceof AlertDialog) && (dialog.findViewById(R.id.title_text) != null) && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info");
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view reads as "", so an assertion of "" holds whether the section is hidden or
		// empty.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
	}

	@Test
	public void opensExpandedFromItsFeedAndThenFromTheFileSavedAfterExpanding() throws Exception {
		assertEquals(List.of("Tone G", "Episode 1", "Episode 2", "Local radio"), titles());
		assertEquals(PlaylistStatus.SAVED, Audio598305_PlaylistManager.readStatus(screen));
		// The reopened screen must not fetch the feed again: with the status SAVED it loads the
		// expanded list from its file.
		int feedRequests = LoopbackServer.feedRequests;
		// The field is reassigned below, so close() later destroys the new controller instead of
		// this one.
		controller.pause().stop().destroy();
		host.run();
		controller = Robolectric.buildActivity(Audio598305.class).setup();
		screen = controller.get();
		host.run();
		assertEquals(List.of("Tone G", "Episode 1", "Episode 2", "Local radio"), titles());
		assertEquals(feedRequests, LoopbackServer.feedRequests);
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
		assertEquals("No track", text(R.id.track_title));
		row(1).performClick();
		play(500);
		assertEquals(EPISODE_1, host.audioService.getCurrentItem().uri);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Episode 1", text(R.id.track_title));
		// The 2000 ms duration is shown as minutes and seconds.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		play(1000);
		// About 1.5 s has played in all, shown in whole seconds.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void controlsActOnTheServiceOrOnTheListAloneAndSeekByDragging() throws Exception {
		row(0).performClick();
		play(100);
		// Next from Tone G, the first track, goes to Episode 1.
		click(R.id.next);
		play(100);
		assertEquals("Episode 1", host.audioService.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag by the user; 1500 ms shows as
		// 0:01, so the part of a second is dropped.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.run();
		assertEquals(1500, host.audioService.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Previous while paused goes back to Tone G, and play then resumes it.
		click(R.id.prev);
		play(100);
		assertEquals("Tone G", host.audioService.getCurrentItem().title);
		click(R.id.play);
		play(100);
		assertTrue(host.audioService.isPlaying());

		// The service plays another playlist: previous and next move this list's current track only.
		Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
		// This playlist belongs to another screen's class, so the service no longer plays this
		// screen's list.
		other.activityClassName = "Audio597859";
		host.audioService.setPlaylist(other.addTracks(app, R.array.Audio597859_track_files, R.array.Audio597859_track_titles,
				R.array.Audio597859_track_descriptions, R.array.Audio597859_track_types).build());
		// There is no host.run() here: the click must start no service and only move this list's
		// activated row from 0 to 1, leaving the service on Tone G.
		screen.findViewById(R.id.next).performClick();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(row(1).isActivated());
		assertEquals("Tone G", host.audioService.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptInPrefs() throws Exception {
		// From the start state, the first press of repeat gives ONE_TRACK and the first press of
		// shuffle turns shuffle on; the menu then sets ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// Both modes persist in this prefs file as enum names under REPEAT_MODE and PLAYLIST_MODE,
		// with shuffle off stored as SEQUENTIAL.
		SharedPreferences prefs = screen.getSharedPreferences("com.tortaFen.AudioActivity", Activity.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
		row(0).performClick();
		play(100);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to " followed by the current track's title.
		assertEquals("Listening to Tone G", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		// Once playback is stopped, there is no current track to scroll to.
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		int feedRequests = LoopbackServer.feedRequests;
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Called directly instead of through menu(), so the spinner action view can be seen before
		// host.run(): it is set while the refresh runs and cleared when it ends, after exactly one
		// more feed request.
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		host.run();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(feedRequests + 1, LoopbackServer.feedRequests);
		assertEquals(4, titles().size());
	}

	@Test
	public void refreshWithANewEpisodeAtTheTopKeepsThePlayingTrackCurrent() throws Exception {
		row(1).performClick();
		play(100);
		// The server now puts Episode 3 first in the feed.
		LoopbackServer.newEpisode = true;
		screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		host.run();
		assertEquals(List.of("Tone G", "Episode 3", "Episode 1", "Episode 2", "Local radio"), titles());
		// Episode 1 moved from position 1 to 2 and is still the activated row, so the current
		// track follows the item rather than its index; next then goes to Episode 2.
		assertTrue(row(2).isActivated());
		click(R.id.next);
		play(100);
		assertEquals("Episode 2", host.audioService.getCurrentItem().title);
	}

	@Test
	public void longPressShowsTheStreamsStatusSharesATrackAndSetsItAsRingtone() throws Exception {
		// The stream's info title is the station title, a blank line, then the song the server
		// reports; the stats come one per line.
		longPress(3, 6);
		Dialog info = infoDialog();
		assertEquals("Local radio\n\nLoopback song", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		ok(info);

		// Sharing from the context menu adds the track's tags and its URI to the text.
		longPress(1, 4);
		assertEquals("Listening to Episode 1 (Loopback, Local podcast, 2026) " + EPISODE_1,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Write-settings first, then the storage permission, then SetRingtoneService.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// With write-settings denied, OK on the explanation dialog opens the system's
		// write-settings screen.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(0, 1);
		ok(ShadowDialog.getLatestDialog());
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Back from settings with the op allowed, the screen asks for storage with request code 1;
		// granting it starts the service that sets the ringtone, which host.run() carries out.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void whenTheServerIsDownRefreshEndsAndTheStreamShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception {
		// With the server failing, the refresh ends in ERROR_EXPANDING, the spinner is cleared and
		// the four expanded tracks stay.
		LoopbackServer.failing = true;
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		host.run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio598305_PlaylistManager.readStatus(screen));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(4, titles().size());

		longPress(3, 6);
		Dialog info = infoDialog();
		// A failed lookup gives the title alone and an empty stats section.
		assertEquals("Local radio", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		ok(info);
		LoopbackServer.failing = false;
		// With the server back, the stats still stay empty: after a failure the stream is not
		// asked again.
		longPress(3, 6);
		infoDialog();
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void soundRequestsEndOnADenialRefuseTheLiveStreamAndSetAnAlarmAsAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Group 3 asks for storage with request code 3; a denial ends the request without starting
		// a service.
		longPress(0, 3);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(storage);
		// Even with storage granted, the stream is refused as notification sound before any
		// service starts.
		longPress(3, 2);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// With storage now granted, the alarm request goes straight through, and only the alarm
		// sound is set.
		longPress(0, 3);
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void startBindsTheCacheOnTheSharedFileAndReconcilesItAndStopUnbindsIt() throws Exception {
		String uri = ((PlaylistAdapter) list().getAdapter()).getItem(0).uri;
		// A download the service recorded, whose file is gone.
		host.cacheService.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		// The cache map is read from audio_cache.dat, the file the screen and the service share.
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").contains(uri));
		// Stopping the screen unbinds the cache service, leaving no bound connections.
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The screen's cache task runs at once instead of on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Restart binds again and runs the reconcile, which finds the file gone and resets the
		// entry to NONE.
		controller.restart().resume();
		host.run();
		assertEquals(CacheItem.CacheState.NONE, host.cacheService.getCacheItem(uri).state);
	}

	@Test
	public void trackInfoStatusTextAndListPositionSurviveRecreation() throws Exception {
		row(0).performClick();
		play(100);
		// Gives Episode 1 an artist tag before the lookup reads its metadata.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback");
		longPress(1, 6);
		assertEquals("Episode 1", text(infoDialog(), R.id.title_text));
		list().scrollToPosition(3);
		shadowOf(Looper.getMainLooper()).idle();
		int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		// A first fully visible position above 0 proves the scroll moved, so restoring it can be
		// checked.
		assertTrue(first > 0);
		// Recreation saves and restores state: the title follows the service's Tone G, and the
		// scroll position and the showingTrackInfo flag come back.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Tone G", text(R.id.track_title));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		// Android shows the dialogs the activity had open again; Robolectric's activity leaves that to the test.
		assertTrue(screen.showingTrackInfo);
		// Dialog id 2 is the track info; reopening it shows the looked-up details again, with no
		// stats for a track that is not a stream.
		screen.showDialog(2);
		Dialog info = infoDialog();
		assertEquals("Episode 1", text(info, R.id.title_text));
		assertEquals("Loopback", text(info, R.id.artist_text));
		assertEquals("The first episode", text(info, R.id.description_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}
}
