/*
 * Serializable record for one cache entry: path, cached flag, download state and progress.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import java.io.Serializable;

public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	boolean cached;
	CacheState state = CacheState.READY;
	int progress;

	/**
	 * Gives an empty path, not cached, READY state and zero progress.
	 */
	static CacheItem createEmpty()
	{
		return new CacheItem();
	}
}
