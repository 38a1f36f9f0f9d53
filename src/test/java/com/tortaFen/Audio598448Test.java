/*
 * Tests Audio598448's track-info display by calling its nested callbacks and runnables directly on
 * a set-up activity, with no lookup task or network. setUp() places the activity in the middle of
 * a lookup: a stream item pending, a scroll offset of 40 and the progress dialog, id 3, showing.
 * Each result path must then remove that dialog, clear pendingItem, reset the scroll to 0 and show
 * the info dialog, id 2. The failure path ends with a toast instead.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio598448's track info as its nested callbacks drive it. */
@RunWith(RobolectricTestRunner.class)
public class Audio598448Test {
	private Audio598448 activity;
	private AudioItem item;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Audio598448.class).setup().get();
		// A stream item, so the info can carry server stats; here its description is shown as
		// given.
		item = new AudioItem("http://127.0.0.1:8000/stream", "Station", "A station", AudioItem.Type.STREAM);
		activity.pendingItem = item;
		// Nonzero, so the reset to 0 on showing new info can be seen.
		activity.trackInfoScrollY = 40;
		activity.showDialog(3);
	}

	private TextView text(int id) {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	private boolean shown(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The progress dialog is gone, the lookup ended and the info dialog shows from the top. */
	private void assertInfoDialogShown() {
		// Null once the activity has removed the progress dialog, not merely hidden it.
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(activity.pendingItem);
		assertEquals(0, activity.trackInfoScrollY);
		assertTrue(activity.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shoutcastResultShowsSongAndStats() {
		TrackInfo info = new TrackInfo();
		info.title = "Song";
		info.status = 1;
		info.currentListeners = 5;
		info.uniqueListeners = 4;
		info.peakListeners = 9;
		info.maxListeners = 100;
		info.bitrate = 128;
		// onResult posts its work, hence the idle; status 1 reads as online, and the song goes
		// below the station title after a blank line.
		new Audio598448.LoadCallback(activity, item).onResult(info);
		shadowOf(Looper.getMainLooper()).idle();

		assertInfoDialogShown();
		assertEquals("Station\n\nSong", text(R.id.title_text).getText().toString());
		assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
				text(R.id.shoutcast_text).getText().toString());
		assertEquals("A station", text(R.id.description_text).getText().toString());
		// A server result carries no tags, so artist and year stay hidden.
		assertFalse(shown(R.id.artist_heading));
		assertFalse(shown(R.id.year_text));

		// The task's answer on failure: the title alone, no stats.
		new Audio598448.LoadCallback(activity, item).onResult(TrackInfo.none());
		// Idled for the same reason as above; TrackInfo.none() drops both the song and the stats
		// section.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Station", text(R.id.title_text).getText().toString());
		assertFalse(shown(R.id.shoutcast_heading));
	}

	@Test
	public void shoutcastErrorsKeepTheUrlOnlyForCodesMinusOneAndMinusThree() {
		Audio598448.LoadCallback listener = new Audio598448.LoadCallback(activity, item);
		// Only codes -1 and -3 record the URL in lastBadUrl; -2 leaves the earlier one in place.
		listener.onError("http://127.0.0.1:1/a", -1);
		assertEquals("http://127.0.0.1:1/a", activity.lastBadUrl);
		listener.onError("http://127.0.0.1:1/b", -3);
		assertEquals("http://127.0.0.1:1/b", activity.lastBadUrl);
		listener.onError("http://127.0.0.1:1/c", -2);
		assertEquals("http://127.0.0.1:1/b", activity.lastBadUrl);
	}

	@Test
	public void itemAloneThenTagsReplaceTheDialog() {
		// The item alone: its title and description, with no tag lines.
		new Audio598448.TrackShowRunnable(activity, item).run();
		assertInfoDialogShown();
		assertEquals("Station", text(R.id.title_text).getText().toString());
		assertTrue(shown(R.id.description_heading));
		assertFalse(shown(R.id.artist_text));
		// Kept to check that the tags path builds a new dialog instead of updating this one.
		Dialog first = shadowOf(activity).getDialogById(2);

		TrackInfo tags = new TrackInfo();
		tags.title = "Tag title";
		tags.artist = "Artist";
		tags.album = "Album";
		tags.year = "1999";
		// In this class the tag title is not appended to the station title, while artist, album
		// and year each show.
		new Audio598448.TrackInfoCallback(activity, item).onTrackInfo(tags);

		assertNotSame(first, shadowOf(activity).getDialogById(2));
		assertInfoDialogShown();
		assertEquals("Station", text(R.id.title_text).getText().toString());
		assertEquals("Artist", text(R.id.artist_text).getText().toString());
		assertEquals("Album", text(R.id.album_text).getText().toString());
		assertEquals("1999", text(R.id.year_text).getText().toString());
		assertTrue(shown(R.id.year_heading));
		assertFalse(shown(R.id.shoutcast_heading));
	}

	@Test
	public void noTagsLeaveOnlyTitleAndDescription() {
		// Null tags give the same view as an item with none.
		new Audio598448.TrackInfoCallback(activity, item).onTrackInfo(null);

		assertInfoDialogShown();
		assertEquals("Station", text(R.id.title_text).getText().toString());
		assertFalse(shown(R.id.artist_heading));
		assertFalse(shown(R.id.album_line));
		assertFalse(shown(R.id.year_text));
		assertEquals("A station", text(R.id.description_text).getText().toString());
	}

	@Test
	public void failureClosesProgressWithAToast() {
		// On failure, the progress dialog is removed and a toast tells that the lookup failed.
		new Audio598448.ToastRunnable(activity).run();

		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
