/*
 * Gives LocalBinder a type parameter naming the concrete service class; the constructor only
 * passes the service up to LocalBinder.
 */
package com.dranoto.dog.sounds;

import android.app.Service;

/**
 * A {@link LocalBinder} typed by the service that returns it.
 * @param <T> the class of the service
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
	/**
	 * Create a new ServiceBinder
	 * @param service the service the clients reach through this binder
	 */
	public ServiceBinder(final T service) {
		super(service);
	}
}
