/*
 * Declares an empty interface; implementing it adds no methods.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

public interface CacheListener
{
}
