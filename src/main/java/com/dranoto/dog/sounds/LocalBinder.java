/*
 * Lets a client in the same process reach its service through the binder while the service is held
 * only weakly.
 */
package com.dranoto.dog.sounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds only a weak
 * reference to its service, so a client that keeps the binder does not
 * keep a destroyed service alive.
 */
public class LocalBinder extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<Service> serviceRef;

	/**
	 * Create a new LocalBinder
	 * @param service the service the clients reach through this binder
	 */
	public LocalBinder(final Service service) {
		this.serviceRef = new WeakReference<Service>(service);
	}
}
