package com.tortaFen;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries by source url, least recently used first. Past its capacity the eldest
 * entry goes, and with it its downloaded file, which deleteListener is told of.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusListener.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// Access order: every get or put moves an entry to the end, so the eldest is the least
		// recently used. containsKey does not reorder.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// With capacity 0, as in EMPTY, every put is followed at once by the removal of
				// the entry it added.
				if(size() <= capacity) {
					return false;
				}
				File file = new File(getDirectory(), eldest.getValue().path);
				// Entries without a file name are dropped without touching the disk.
				if((eldest.getValue().path.length() > 0) && file.exists())
				{
					boolean deleted = file.delete();
					if(AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
					}
				}
				// The entry goes even when its file could not be deleted; the listener then gets
				// deleted as false.
				return true;
			}
		};
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tortaFen/cache").getPath();
	}

	/**
	 * A new path in the cache directory for the url: a name drawn from the url, with its extension.
	 */
	public String createFilePath(String url)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// A name-based UUID from the url's bytes, so the same url always gives the same name. For
		// example, an ".mp3" url gives "<uuid>.mp3".
		String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getDirectory(), (extension.length() > 0) ? name + "." + extension : name).getPath();
	}

	/**
	 * The caller holds the lock. A new entry counts toward capacity and may push out the eldest
	 * one.
	 */
	private CacheItem getOrCreate(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Never null: an unknown key yields a new NONE entry that is not stored.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.available;
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	/**
	 * The full path of an entry's file; a name that is no key is taken as a file name in the cache
	 * directory. "" when there is no name.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		String name = (item != null) ? item.path : key;
		if((name == null) || (name.length() <= 0)) {
			return "";
		}
		return new File(getDirectory(), name).getPath();
	}

	public synchronized String getTempPath(String key)
	{
		String path = getPath(key);
		return (path.length() > 0) ? path + FileDownloader.TEMP_SUFFIX : "";
	}

	/**
	 * Records the entry's file; only its name is kept, so the entry follows the cache directory.
	 */
	public synchronized void setFilePath(String key, String filePath)
	{
		// For example, "/any/dir/ab.mp3" is kept as "ab.mp3".
		getOrCreate(key).path = new File(filePath).getName();
	}

	public synchronized void setAvailable(String key, boolean available)
	{
		getOrCreate(key).available = available;
	}

	public synchronized void setProgress(String key, int progress)
	{
		getOrCreate(key).progress = progress;
	}

	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = getOrCreate(key);
		// The listener hears only real changes, under this map's lock.
		if(item.state != state)
		{
			item.state = state;
			if(statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state)
	{
		setProgress(key, progress);
		setState(key, state);
	}

	/**
	 * Takes in the other map's entries. Where both hold a key, the other's entry wins, unless only
	 * this one's file is available.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized(other)
		{
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem item = items.get(entry.getKey());
				// The other map's CacheItem object itself is put here, so both maps then share it.
				if((item == null) || !item.available || entry.getValue().available) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	synchronized void write(OutputStream outputStream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(outputStream);
		// Layout: count, then per entry key, state name, available, progress, path. read must
		// follow the same order. Entries go out eldest first, so reading restores the order. Each
		// string must be non-null and fit writeUTF's 65535 encoded bytes.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.available);
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
		out.flush();
	}

	synchronized void read(InputStream inputStream) throws IOException
	{
		DataInputStream in = new DataInputStream(inputStream);
		// A count of zero or less reads nothing. A state name not in CacheState throws
		// IllegalArgumentException, not IOException.
		for(int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.available = in.readBoolean();
			item.progress = in.readInt();
			item.path = in.readUTF();
			// Each put goes through removeEldestEntry. A file with more entries than capacity
			// keeps only the last ones, and the dropped entries' files are deleted.
			items.put(key, item);
		}
	}
}
