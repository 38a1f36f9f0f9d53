/*
 * Checks AudioItem's rules for which items are cacheable or have a public URI, its Type parsing,
 * and its equality checks, including equality of an item with tag fields after a round trip
 * through a Parcel.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
	@Test
	public void onlyRemoteFilesAreCacheable() {
		// An upper-case HTTPS scheme still counts as remote.
		assertTrue(new AudioItem("HTTPS://host/a.mp3", "A", "", AudioItem.Type.FILE).isCacheable());
		assertFalse(new AudioItem("http://host/live", "Live", "", AudioItem.Type.STREAM).isCacheable());
		assertTrue(new AudioItem("http://host/live", "Live", "", AudioItem.Type.STREAM).hasPublicUri());
		assertFalse(new AudioItem("tone_a.wav", "Tone", "", AudioItem.Type.ASSET).hasPublicUri());
		// A file URI is not cacheable even when the type is FILE.
		assertFalse(new AudioItem("file:///sdcard/a.mp3", "A", "", AudioItem.Type.FILE).isCacheable());
		assertEquals(AudioItem.Type.STREAM, AudioItem.Type.fromString("stream"));
	}

	@Test
	public void itemSurvivesAParcelAndNoTrackIsEmpty() {
		AudioItem item = new AudioItem("http://host/a.mp3", "A", "About A", AudioItem.Type.FILE);
		item.artist = "Artist";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The read position has to return to 0 before the same parcel is read back.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.isSame(item, copy));
		assertEquals("About A", copy.description);
		assertEquals("Artist", copy.artist);
		assertEquals("1999", copy.year);
		// album was never set, so it comes back null.
		assertEquals(null, copy.album);

		// Neither the empty item nor null is the same track as a real one.
		assertFalse(item.isSameTrack(AudioItem.empty()));
		assertFalse(item.isSameTrack(null));
		// A different title alone makes isSame false.
		assertFalse(AudioItem.isSame(item, new AudioItem("http://host/a.mp3", "B", "", AudioItem.Type.FILE)));
		assertTrue(AudioItem.isSame(null, null));
	}
}
