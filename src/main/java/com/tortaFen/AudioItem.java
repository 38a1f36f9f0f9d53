package com.tortaFen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Assets are named relative to the playlist's folder; remote files,
 * live streams and podcast feeds by their http or https uri.
 */
public class AudioItem implements Parcelable {
	/** The kind of a track, spelled in the arrays' track types as "asset", "file", "stream" or "podcast". */
	public enum Type {
		ASSET, FILE, STREAM, PODCAST;

		boolean isLiveStream() { return this == STREAM; }

		/** Throws IllegalArgumentException for a type the arrays should not hold. */
		static Type fromString(String type) { return valueOf(type.trim().toUpperCase(Locale.US)); }
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	/**
	 * artist, album and year stay null until they are set separately.
	 */
	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item that is no track of any playlist: it matches none of them. */
	static AudioItem empty() { return new AudioItem("", "", "", Type.FILE); }

	boolean isAsset() { return type == Type.ASSET; }

	/** A remote file that is not live can be downloaded into the cache. */
	boolean isCacheable() { return type == Type.FILE && hasPublicUri(); }

	boolean hasPublicUri() {
		String lower = (uri != null) ? uri.toLowerCase(Locale.US) : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** The same track: same uri, type and title. */
	boolean isSameTrack(AudioItem other) {
		// Description, artist, album and year are not compared.
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same.
		return (a == null) ? (b == null) : a.isSameTrack(b);
	}

	private static boolean equal(String a, String b) { return (a == null) ? (b == null) : a.equals(b); }

	@Override public int describeContents() { return 0; }

	/**
	 * The order must match createFromParcel: uri, title, description, type name, artist, album,
	 * year. type must not be null.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
