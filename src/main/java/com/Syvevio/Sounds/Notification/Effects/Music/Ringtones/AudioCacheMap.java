/*
 * Keeps a bounded, serializable record of audio URIs and their cache items, and drops the least
 * recently touched URI first once the count passes maxSize. Every setter goes through obtain,
 * which creates a missing entry and then trims, so any write can evict other entries. Reads
 * through items.get also count as a use and move the entry to the back. Dropping an entry whose
 * item is cached deletes its file and reports the result to deleteListener, while uncached entries
 * are dropped without a report.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Told about each cached item that trim drops; success is true when the file was already gone
	 * or was deleted.
	 */
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * A map with maxSize 0: obtain's trim removes the entry it has just added, so nothing written
	 * through this map is kept.
	 */
	static final AudioCacheMap empty = new AudioCacheMap(0, null);

	/**
	 * Transient like statusListener, so a map returned by read has neither listener until one is
	 * set again.
	 */
	transient DeleteListener deleteListener;
	transient StatusChangeListener statusListener;
	private final int maxSize;
	// Least recently used first
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Throws ClassCastException if the file holds some other serialized object.
	 */
	static AudioCacheMap read(File file) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return (AudioCacheMap) in.readObject();
		}
	}

	final synchronized void write(File file) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(this);
		}
	}

	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.createEmpty();
			items.put(uri, item);
			trim();
		}
		return item;
	}

	private void trim()
	{
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		// Walks from the head, the least recently used entry, until the size is at most maxSize;
		// with maxSize 2 and entries a, b, c, only a is removed.
		while (items.size() > maxSize)
		{
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			CacheItem item = entry.getValue();
			if (!item.cached)
				continue;
			File file = new File(item.path);
			// A file that is already missing counts as deleted, so the listener gets success true
			// for it.
			boolean deleted = !file.exists() || file.delete();
			if (deleteListener != null)
				deleteListener.onDeleted(entry.getKey(), item.path, deleted);
		}
	}

	final void setState(String uri, CacheItem.CacheState state)
	{
		// The lock is released before the listener is called, so the listener runs without holding
		// this map.
		synchronized (this)
		{
			obtain(uri).state = state;
		}
		if (statusListener != null)
			statusListener.onStatusChanged(uri, state);
	}

	final synchronized void setProgress(String uri, int percentComplete)
	{
		obtain(uri).progress = percentComplete;
	}

	/**
	 * Progress and state each take the lock separately, so another thread can act between the two
	 * writes.
	 */
	final void setProgress(String uri, int percentComplete, CacheItem.CacheState state)
	{
		setProgress(uri, percentComplete);
		setState(uri, state);
	}

	final synchronized void setCached(String uri, boolean cached)
	{
		obtain(uri).cached = cached;
	}

	final synchronized void setPath(String uri, String path)
	{
		obtain(uri).path = path;
	}

	final synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	final synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	final synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown URI gives an empty string rather than null.
		return item != null ? item.path : "";
	}

	final synchronized String getPendingPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && !item.cached ? item.path : "";
	}

	final synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The empty item is not stored in the map, so changes made to it are not kept.
		return item != null ? item : CacheItem.createEmpty();
	}

	final void merge(AudioCacheMap other)
	{
		// Locks other first, then this. putAll replaces items for shared URIs with other's and
		// moves them to the back, then trim applies this map's maxSize.
		synchronized (other)
		{
			synchronized (this)
			{
				items.putAll(other.items);
				trim();
			}
		}
	}

	final String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
	}

	final String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null)
			name = Integer.toHexString(uri.hashCode());
		return new File(getDirectory(), name).getAbsolutePath();
	}
}
