/*
 * Holds the cache entries in an access-ordered LinkedHashMap, trimmed to capacity after each put.
 * Setters create missing items through obtain, setStatus alone notifies statusListener, and write,
 * read and mergeFrom copy items in and out.
 */
package com.fennorex.pabllovittar.music;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache model: items by URI, at most capacity of them. Past that the least recently used item
 * is dropped, and its file deleted. The saver, loader and updater services use maps on their own
 * threads, so every member locks the map. write and read hold the one format of a cache file: a
 * line an item, least recently used first, its fields separated by tabs.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map that records nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheListener.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * Access order (the true) means items.get in getItem, isCached, getPath and obtain moves the
	 * key to the end; containsKey in hasItem does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Runs inside put, under the map's lock. With capacity 0, as in EMPTY, the entry just
			// put is itself the eldest and is dropped at once.
			if (size() <= capacity) return false;

			String path = eldest.getValue().path;
			File file = new File(path);
			// An empty path or a missing file deletes nothing and tells no listener; a failed
			// delete still drops the item, reporting success false.
			if ((path.length() > 0) && file.exists())
			{
				boolean success = file.delete();
				if (deleteListener != null)
				{
					deleteListener.onDeleted(eldest.getKey(), path, success);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	public String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}

	public synchronized void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	public synchronized void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	public synchronized void setFlag(String key, boolean cached)
	{
		obtain(key).cached = cached;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = items.get(key);
		// Read before obtain, because obtain creates a READY item, so a new key always counts as
		// changed; setting QUEUED twice reports once.
		boolean changed = (item == null) || (item.status != status);
		obtain(key).status = status;
		if (changed && (statusListener != null))
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void update(String key, int size, CacheItem.CacheStatus status)
	{
		obtain(key).size = size;
		setStatus(key, status);
	}

	/**
	 * A file in getDirectory named from the whole URI, so two URIs never share one, keeping the
	 * URI's extension.
	 */
	public String createPath(String key)
	{
		// nameUUIDFromBytes hashes the UTF-8 bytes of the whole key, query included, so the same
		// URI always maps to the same file name.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		if (extension.length() > 0)
		{
			name += "." + extension;
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * The app's own folder in the public Music folder, the same for every map.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}

	/**
	 * The other map's items come in as copies; where both hold a key, the other's item wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		// Copies are taken under other's lock and put under this one, never holding both, and
		// later changes to other do not reach them.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem item = entry.getValue();
				copies.put(entry.getKey(), copy(item.path, item.size, item.status, item.cached));
			}
		}
		synchronized (this)
		{
			// putAll counts as access, so merged keys become the most recent, and eviction may
			// drop older local items and delete their files.
			items.putAll(copies);
		}
	}

	private static CacheItem copy(String path, int size, CacheItem.CacheStatus status, boolean cached)
	{
		CacheItem item = new CacheItem();
		item.path = path;
		item.size = size;
		item.status = status;
		item.cached = cached;
		return item;
	}

	public synchronized void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t" + item.cached + "\n");
		}
		// Flushed but not closed; the caller owns and closes the stream.
		writer.flush();
	}

	public synchronized void read(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null)
		{
			// The -1 keeps trailing empty fields; a line with fewer than five fields, a size that
			// is no number or an unknown status becomes IOException, while any cached text other
			// than true reads as false.
			String[] fields = line.split("\t", -1);
			try
			{
				// Lines go in file order, so the last becomes most recent; a file longer than
				// capacity keeps its last items and deletes the files of the first.
				items.put(fields[0], copy(fields[1], Integer.parseInt(fields[2]), CacheItem.CacheStatus.valueOf(fields[3]), Boolean.parseBoolean(fields[4])));
			}
			catch (RuntimeException exception)
			{
				throw new IOException("Unreadable cache line: " + line, exception);
			}
		}
	}
}
