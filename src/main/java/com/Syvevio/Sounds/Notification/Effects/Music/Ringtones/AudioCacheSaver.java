/*
 * Writes the in-memory cache for one file name to private storage while running as a foreground
 * service, then announces SAVED or ERROR by a local broadcast carrying the file name. onCreate
 * enters the foreground before any intent is handled, and AudioCacheUpdater reuses showForeground.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super(AudioCacheSaver.class.getSimpleName());
	}

	// A service started with startForegroundService must enter the foreground, or Android stops the app
	static void showForeground(Service service)
	{
		// The notification uses the audio_cache channel and the system download icon.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		showForeground(this);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// ERROR is the default, so both a cache that AudioCacheService does not hold and a failed
		// write end as ERROR.
		String action = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
		try
		{
			if (cache != null)
			{
				cache.write(getFileStreamPath(fileName));
				action = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
			}
		}
		catch (IOException e)
		{
			// Told by the ERROR broadcast
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
