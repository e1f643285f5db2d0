/*
 * Holds one service object, returned unchanged by getService, for clients that bind.
 */
package com.fennorex.pabllovittar.music;

import android.os.Binder;

/**
 * Returned by onBind; hands the service to a client that binds.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
