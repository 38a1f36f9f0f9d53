/*
 * Runs LocalTrackInfoTask on an asset's file descriptor and checks the single TrackInfo it passes
 * to its callback. Tags, or an exception, are registered on the DataSource built from the
 * descriptor, start offset and length, and the callback receives null when reading fails.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Robolectric's ShadowMediaMetadataRetriever stands in for the device's tag reader. */
@RunWith(RobolectricTestRunner.class)
public class LocalTrackInfoTaskTest {
	private final List<TrackInfo> results = new ArrayList<>();

	private AssetFileDescriptor asset() throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().openFd("Audio597859/playlist_0/tone_a.wav");
	}

	private void lookUp(AssetFileDescriptor file) throws Exception {
		// The callback adds each result to results, so its size counts the calls.
		LocalTrackInfoTask task = new LocalTrackInfoTask(results::add);
		task.execute(file);
		// The task is finished through ShoutcastMetadataTaskTest.finish before the result count is
		// checked.
		ShoutcastMetadataTaskTest.finish(task);
		// Exactly one result arrives, even on failure.
		assertEquals(1, results.size());
	}

	@Test
	public void tagsOfTheAssetAreRead() throws Exception {
		AssetFileDescriptor file = asset();
		// The source must match the descriptor, offset and length the task reads, or the
		// registered tags are not found.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		lookUp(file);
		TrackInfo info = results.get(0);
		assertEquals("Tone A", info.title);
		assertEquals("Generator", info.artist);
		// No album tag was registered, so album is null.
		assertNull(info.album);
		assertEquals("2026", info.year);
	}

	@Test
	public void unreadableAssetGivesNull() throws Exception {
		AssetFileDescriptor file = asset();
		// Reading this source throws, and the task then delivers null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
				new IllegalArgumentException("not audio"));
		lookUp(file);
		assertNull(results.get(0));
	}
}
