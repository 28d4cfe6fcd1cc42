/*
 * Lets a client that binds in the same process reach the service object through getService.
 */
package com.elrizo.BollywoodSongs2020;

import android.os.Binder;

/**
 * Hands a bound client the service it bound to.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder( T service )
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
