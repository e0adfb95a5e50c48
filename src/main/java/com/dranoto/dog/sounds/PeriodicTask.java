/*
 * Only stores the Runnable to run on each tick; scheduling it is left to whoever holds the task.
 */
package com.dranoto.dog.sounds;

/**
 * A task that runs a Runnable again and again.
 */
final class PeriodicTask {
	final Runnable runnable;

	/**
	 * Create a new PeriodicTask
	 * @param runnable the work to run on each tick
	 */
	PeriodicTask(final Runnable runnable) {
		this.runnable = runnable;
	}
}
