/*
 * Loads a saved cache map from the app's private files on the IntentService worker thread, hands
 * it to AudioCacheService.putCache under its file name, and reports the outcome by local
 * broadcast. Every broadcast echoes the file name and the MERGE_AND_DELETE flag, which is false
 * when the request lacks it.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(fileName);
		// Starts as FILE_NOT_FOUND, so a missing file skips the read and still broadcasts; a read
		// or class error turns it into ERROR.
		String action = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		if (file.exists())
		{
			try
			{
				AudioCacheService.putCache(fileName, AudioCacheMap.read(file));
				action = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
			}
			catch (IOException | ClassNotFoundException e)
			{
				action = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		i.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
