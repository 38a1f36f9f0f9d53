package com.tortaFen;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the app's default preferences. */
public final class PodcastPreferences {
	static final String STREAM_TYPE = "podcast_stream_type";

	private PodcastPreferences() {
	}

	/** How remote episodes are played; streamed unless the user chose otherwise. */
	public static StreamType getStreamType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string is not a StreamType name,
		// so the setting must be written with name().
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAM_TYPE, StreamType.STREAM.name()));
	}
}
