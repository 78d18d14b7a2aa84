/*
 * Callback told a cache file name and its new download state.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

public interface StatusChangeListener
{
	void onStatusChanged(String fileName, CacheItem.CacheState state);
}
