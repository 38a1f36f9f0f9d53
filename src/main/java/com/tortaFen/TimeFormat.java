package com.tortaFen;

/** Formats a playback time as "m:ss". */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		// Negative times show as "0:00". Minutes are not capped: 61500 gives "1:01" and 3600000
		// gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
