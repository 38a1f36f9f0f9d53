/*
 * Checks that RemoteTrackInfoTask passes the tags read from a remote URL to its callback exactly
 * once, with Robolectric's shadow retriever answering for the URL from metadata each test
 * registers.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Robolectric's ShadowMediaMetadataRetriever stands in for the device's tag reader. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrackInfoTaskTest {
	/**
	 * Used as the key under which metadata is registered for the shadow retriever.
	 */
	private static final String URL = "http://127.0.0.1:8/podcast/episode.mp3";
	private final List<TrackInfo> results = new ArrayList<>();

	private void lookUp() throws Exception {
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(results::add);
		task.execute(URL);
		ShoutcastMetadataTaskTest.finish(task);
		// Exactly one callback is expected, even when it carries null.
		assertEquals(1, results.size());
	}

	@Test
	public void tagsOfTheRemoteFileAreRead() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
		lookUp();
		assertEquals("Episodes", results.get(0).album);
		// With no title tag registered, the song title is the empty string.
		assertEquals("", results.get(0).getSongTitle());
	}

	@Test
	public void fileWithoutTagsGivesNull() throws Exception {
		lookUp();
		// With no metadata registered for the URL, the callback receives null rather than an empty
		// TrackInfo.
		assertNull(results.get(0));
	}
}
