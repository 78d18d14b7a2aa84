/*
 * Records one finished download in a cache file as a foreground service: it sets the key's path,
 * marks it cached and DOWNLOADED, writes the map back, and broadcasts SAVED or ERROR locally.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
		final String uri = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		File file = getFileStreamPath(fileName);
		Intent i = new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			// The map comes from AudioCacheService first, then from the file, and a new map of the
			// default size is made only when neither exists.
			if (cache == null)
				cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cache.setPath(uri, intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.PATH"));
			cache.setCached(uri, true);
			cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
			cache.write(file);
			// On success the broadcast carries every extra of the request, including key, path and
			// file name.
			i.putExtras(intent);
		}
		catch (IOException | ClassNotFoundException e)
		{
			// On failure the action becomes ERROR and only the key is added.
			i.setAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			i.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
