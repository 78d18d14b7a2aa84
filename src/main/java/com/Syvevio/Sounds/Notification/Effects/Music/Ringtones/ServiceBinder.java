/*
 * Binder that gives a bound client direct access to the service object it wraps.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public final T getService()
	{
		return service;
	}
}
