/*
 * Drives the Audio597859 screen through taps, buttons, menus, context menus, permission flows and
 * recreation, while AppHost runs the real AudioService and AudioCacheService behind it. Each step
 * helper performs one UI action and then calls run(100). run(100) drains the main looper and any
 * started services, lets 100 ms pass, and drains again, so the service's replies reach the screen
 * before anything is asserted. The assertions read the service's state, the screen's views,
 * toasts, dialogs, started intents and the shared preferences that keep the shuffle and repeat
 * modes.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio597859 screen as Robolectric builds it, with the real services behind it (AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio597859Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private ActivityController<Audio597859> controller;
	private Audio597859 screen;

	@Before
	public void launch() throws Exception {
		// The track-info lookups run at once instead of on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Set before setup(), so the screen's start already sees mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost(app);
		// setup() creates, starts and resumes the screen; host.run() then delivers the service
		// starts and bindings that this requested.
		controller = Robolectric.buildActivity(Audio597859.class).setup();
		screen = controller.get();
		host.run();
	}

	/** Lets the host work, the given time pass, and the host work again. */
	private void run(long millis) throws Exception {
		// The first pass lets the action reach the service before time moves on; the second
		// delivers whatever became due during the wait.
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
		// on screen can be used here.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private boolean isCurrentRow(int position) {
		// The adapter marks the current track's row by its activated state.
		return row(position).isActivated();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		run(100);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run(100);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run(100);
	}

	/** Long-presses a track and picks an item of the context menu that opens. */
	private void contextMenu(int position, String title) throws Exception {
		// The user closes what is open first.
		Dialog open = ShadowDialog.getLatestDialog();
		if ((open != null) && open.isShowing())
			open.cancel();
		// performLongClick is true only when a listener took the press; the context menu then
		// opens as an android.app.AlertDialog.
		assertTrue(row(position).performLongClick());
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				// Clicks the item's laid-out child view, so every item looked for must have one.
				items.performItemClick(items.getChildAt(i), i, i);
				run(100);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	private String sharedText() {
		// Takes the next started activity off the queue, so successive shares are read one at a
		// time and in order.
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is read through app ops, not runtime permissions; MODE_ERRORED
		// stands for a refusal.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private SharedPreferences modes() {
		// The same file and keys that AppStart reads for the shuffle and repeat modes.
		return app.getSharedPreferences("com.tortaFen.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensOnThePlaylistOfItsArrays() {
		assertEquals("Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone C", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertEquals("A short tone in C", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
		// The service, which had no playlist, is given the screen's.
		assertEquals(Audio597859.class.getName(), host.audioService.getPlaylist().id);
		// Before any tap the service has no current item, so the title reads "No track" and the
		// seek bar is off.
		assertEquals("No track", text(R.id.track_title));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
		tap(1);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Tone C", host.audioService.getCurrentItem().title);
		assertEquals("Tone C", text(R.id.track_title));
		// Tone C's WAV header gives it one second, so the total reads 0:01 and the seek bar's max
		// is 1000 ms.
		assertEquals("0:01", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(isCurrentRow(1));
		assertFalse(isCurrentRow(0));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void controlsMoveTheServiceOrTheListAlone() throws Exception {
		tap(0);
		// From Tone A at row 0, next moves to Tone C at row 1, and prev goes back.
		click(R.id.next);
		assertEquals("Tone C", host.audioService.getCurrentItem().title);
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", host.audioService.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag (fromUser true) to 600 ms; run(10) lets the
		// seek reach the service before its position is checked.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		run(10);
		assertTrue(host.audioService.getCurrentPosition() >= 600);

		// While the service plays another screen's playlist, the buttons only move this list.
		Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
		other.path = "Audio598305/playlist_1";
		other.activityClassName = "com.tortaFen.Audio598305";
		host.audioService.setPlaylist(other.addTracks(app, R.array.Audio598305_track_files, R.array.Audio598305_track_titles,
				R.array.Audio598305_track_descriptions, R.array.Audio598305_track_types).build());
		// The click starts no service, so it is handled on the screen alone; after run(100), row 1
		// is marked while the service stays on Tone A.
		screen.findViewById(R.id.next).performClick();
		assertNull(shadowOf(app).peekNextStartedService());
		run(100);
		assertTrue(isCurrentRow(1));
		assertEquals("Tone A", host.audioService.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatComeFromButtonsAndMenuAndStayInPrefs() throws Exception {
		// Each press moves repeat one step: the first press gives ONE_TRACK, the second
		// ALL_TRACKS, and each is written to the preferences and the service.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

		// The menu items write the same preference keys as the buttons.
		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_off);
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		// A new screen starts in the kept modes and checks them in its submenus.
		controller.recreate();
		// recreate() builds a new activity instance, so the field must be fetched again.
		screen = controller.get();
		run(100);
		MenuItem repeat = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode);
		assertTrue(repeat.getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() throws Exception {
		// This screen's menu has no refresh item.
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		menu(R.id.share);
		// With no track played yet, the shared text names the app.
		assertEquals("Listening to TortaFen Audio", sharedText());

		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Tone A", sharedText());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		menu(R.id.stop);
		// Stop leaves the track title empty and shows the play button again.
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void longPressShowsTheTagsOfAnAsset() throws Exception {
		// Tags are keyed by the asset name that AppHost gives each asset's data source.
		DataSource toneA = DataSource.toDataSource("asset:Audio597859/playlist_0/tone_a.wav");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A tagged");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		contextMenu(0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Tone A tagged", text(info, R.id.title_text));
		assertEquals("Tester", text(info, R.id.artist_text));
		// With no album tag the album heading is hidden, and a file has no Shoutcast stats to
		// show.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A short tone in A", text(info, R.id.description_text));

		// An asset without tags shows its own title. (Robolectric prepares a managed dialog only
		// when it creates it, so a second lookup is read from the fields the dialog shows.)
		contextMenu(2, "Track info");
		assertEquals("Tone E", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoArtist);
	}

	@Test
	public void longPressShowsTheShoutcastStatsOfALiveStream() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back when the stream's uri is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>3,1,5,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
			// Only the first request for /7.html gets the status page; every other request gets a
			// 500, which the test counts to show what was asked again.
			boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html") && requests.incrementAndGet() == 1;
			// A length of -1 sends the 500 with no body.
			exchange.sendResponseHeaders(statusPage ? 200 : 500, statusPage ? page.length : -1);
			if (statusPage)
				exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// Row 0 becomes a stream on the local server, so its lookup reads /7.html there.
			AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
			stream.type = AudioItem.Type.STREAM;
			stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			contextMenu(0, "Track info");
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Tone A\n\nSong", text(info, R.id.title_text));
			// Built from the page 3,1,5,100,2,128: 3 listeners with 2 unique, status 1 (online),
			// peak 5, max 100 and 128 kbps.
			assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
					text(info, R.id.shoutcast_text));
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

			// A stream whose page could not be read is not asked again.
			contextMenu(0, "Track info");
			// The second lookup gets the 500, so it has no stats; the third sends no request at
			// all, which leaves the count at 2.
			assertEquals("", screen.trackInfoShoutcast);
			contextMenu(0, "Track info");
			assertEquals("Tone A", screen.trackInfoTitle);
			assertTrue(screen.showingTrackInfo);
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void longPressSharesATrackInListeningToText() throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		AudioItem toneA = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		toneA.artist = "Tester";
		toneA.year = "2024";
		contextMenu(0, "Share");
		// Artist and year go in parentheses after the title.
		assertEquals("Listening to Tone A (Tester, 2024)", sharedText());
		AudioItem toneC = ((PlaylistAdapter) list.getAdapter()).getItem(1);
		toneC.album = "Tones";
		toneC.uri = "http://127.0.0.1/tone_c.wav";
		contextMenu(1, "Share");
		// With only an album, the parentheses hold that alone, and the track's http uri follows.
		assertEquals("Listening to Tone C (Tones) http://127.0.0.1/tone_c.wav", sharedText());
	}

	@Test
	public void aSoundIsSetAfterWriteSettingsThenStorage() throws Exception {
		allowWriteSettings(false);
		contextMenu(0, "Set as ringtone");
		Dialog ask = ShadowDialog.getLatestDialog();
		// With write settings refused, the screen first explains and then opens the system
		// settings page for a result.
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Once settings come back allowed, storage is requested with code 1 for the ringtone; the
		// grant is handed in directly.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		run(100);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// With both granted, a sound is set at once.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With both already granted, the alarm sound is set with no dialog.
		contextMenu(1, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aRefusedPermissionEndsTheSoundRequest() throws Exception {
		allowWriteSettings(false);
		contextMenu(0, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0);
		// A cancelled settings page leads to no storage request.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		allowWriteSettings(true);
		contextMenu(0, "Set as notification sound");
		// Code 2 belongs to the notification sound; a denial starts no service.
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).peekNextStartedService());

		// When the platform asks for a reason, the screen explains before it asks.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(0, "Set as alarm sound");
		Dialog why = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.file_save_permission_request), text(why, android.R.id.message));
		((AlertDialog) why).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0);
		// Code 3 belongs to the alarm sound, requested once the explanation is accepted.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void startBindsTheCacheOnTheSharedFileAndReconcilesItAndStopUnbindsIt() throws Exception {
		String uri = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri;
		// A download the service recorded, whose file is gone.
		host.cacheService.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").contains(uri));
		// Stopping the screen drops every binding.
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// Restarting binds the cache again; the DOWNLOADED entry whose file is gone is set back to
		// NONE.
		controller.restart().resume();
		run(0);
		assertEquals(CacheItem.CacheState.NONE, host.cacheService.getCacheItem(uri).state);
	}

	@Test
	public void stateSurvivesRecreation() throws Exception {
		tap(0);
		contextMenu(1, "Track info");
		controller.pause();
		SharedPreferences list = screen.getPreferences(Context.MODE_PRIVATE);
		// Pausing writes the current track and the player state to the activity's own preferences.
		assertEquals(0, list.getInt("currentTrack", -1));
		assertEquals("Playing", list.getString("playerState", null));

		controller.resume();
		controller.recreate();
		screen = controller.get();
		run(100);
		// Android shows the dialogs the activity had open again; Robolectric's activity leaves that to the test.
		assertTrue(screen.showingTrackInfo);
		// Dialog id 2 is the track-info dialog, which still holds the Tone C chosen from row 1.
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(isCurrentRow(0));
	}
}
