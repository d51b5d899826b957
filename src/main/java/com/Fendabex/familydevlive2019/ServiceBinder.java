/*
 * Wraps a service object in a Binder so a client bound in the same process can fetch it back.
 */
package com.Fendabex.familydevlive2019;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder( T aService ) { service = aService; }

	public T getService() { return service; }
}
