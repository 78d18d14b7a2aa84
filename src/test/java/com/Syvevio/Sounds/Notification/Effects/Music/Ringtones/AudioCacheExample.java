/*
 * Binds the service through ServiceHost and makes "audio_cache" current, letting that settle
 * before any download starts. It then runs until all downloads are done, and only after that reads
 * the broadcasts and the items.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=AudioCacheExample -Durls=URL[,URL...]
 * Downloads each URL into the cache "audio_cache" and prints what the service broadcast and cached.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	@Test
	public final void run() throws Exception
	{
		ServiceHost host = new ServiceHost();
		AudioCacheService service = host.bindAudioCache();
		service.setCurrentFile("audio_cache", false);
		host.run();
		// With no urls property, split returns one empty string, so one download with an empty URI
		// is still started.
		final String[] urls = System.getProperty("urls", "").split(",");
		for (String url : urls)
			host.application.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.application, AudioCacheService.class)
					.putExtra(AudioCacheService.EXTRA_FROM_URI, url));
		host.run();
		for (Intent intent : host.broadcasts)
		{
			// Action and extra names are cut down to the part after their last dot.
			System.out.println(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			for (String key : intent.getExtras().keySet())
				System.out.println("    " + key.substring(key.lastIndexOf('.') + 1) + " = " + intent.getExtras().get(key));
		}
		for (String url : urls)
		{
			CacheItem item = service.getItem(url);
			System.out.println("item " + url + ": state " + item.state + ", cached " + item.cached + ", path " + item.path);
		}
		host.close();
	}
}
