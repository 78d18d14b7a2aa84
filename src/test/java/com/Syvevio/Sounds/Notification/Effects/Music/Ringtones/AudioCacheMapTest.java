/*
 * Unit tests of AudioCacheMap's access-order eviction and of merge; they carry no runner
 * annotation and never reach the Android calls.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest
{
	@Test
	public final void readingAnItemKeepsItAndUncachedDropsAreNotTold()
	{
		final List<String> told = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> told.add(fromUri));
		map.setPath("a", "/a.ogg");
		map.setPath("b", "/b.ogg");
		// Reading a moves it behind b, so adding c with maxSize 2 evicts b; b was never cached, so
		// nothing is added to told.
		map.getItem("a");
		map.setPath("c", "/c.ogg");
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		assertTrue(told.isEmpty());
	}

	@Test
	public final void mergeTakesTheOtherItems()
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		map.setPath("a", "/mine.ogg");
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		other.setPath("a", "/theirs.ogg");
		other.setCached("b", true);
		// Other's item for a replaces this map's item, and b arrives with its cached flag set.
		map.merge(other);
		assertEquals("/theirs.ogg", map.getPath("a"));
		assertTrue(map.isCached("b"));
	}
}
