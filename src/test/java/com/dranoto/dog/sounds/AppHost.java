/*
 * Test host that drives the app under Robolectric. launch clears per-process static state and runs
 * AsyncTasks on a real thread pool with counters. It registers the binders of the bound services
 * before building the activity. pump then loops until no work is left: it waits for worker loopers
 * and pool tasks, runs the main looper, destroys started-only services that stopped themselves,
 * and delivers newly started service intents. close tears everything down.
 */
package com.dranoto.dog.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app under Robolectric as its host would: the launcher starts Audio120785, the services
 * it binds are created and their binders handed over, and every service intent the app starts is
 * delivered to one instance of that service, which is destroyed once it has stopped itself.
 * The device's media player is Robolectric's, with one second of sound for every source.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on first need, so repeated start intents reach the
	 * same instance.
	 */
	final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	/**
	 * Classes listed here are bound by the activity and are never destroyed by
	 * destroyStoppedServices.
	 */
	final Set<Class<?>> bound = new HashSet<Class<?>>();
	/** Robolectric lists a bound intent among the started ones; Android does not start a service it binds. */
	final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
	/**
	 * Counts tasks still running. It is decremented in a finally block, so a task that throws
	 * still counts as finished.
	 */
	final AtomicInteger runningTasks = new AtomicInteger();
	/**
	 * Only ever grows. pump compares it before and after a round to notice tasks that were
	 * submitted and finished within that round.
	 */
	final AtomicInteger submittedTasks = new AtomicInteger();
	final ExecutorService pool = Executors.newCachedThreadPool();
	ActivityController<Audio120785> controller;
	Audio120785 activity;
	/**
	 * Incremented for each delivered intent, so every startCommand receives a fresh start id, as
	 * it would on a device.
	 */
	private int startId;

	/**
	 * Start the app from its launcher and run it until nothing is pending.
	 * @return the running host
	 */
	static AppHost launch() {
		resetProcess();
		final AppHost host = new AppHost();
		// Every data source is 1000 ms long and prepares with no delay, so tests control a track's
		// end through the clock.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			host.submittedTasks.incrementAndGet();
			host.runningTasks.incrementAndGet();
			host.pool.execute(() -> {
				try {
					command.run();
				}
				finally {
					host.runningTasks.decrementAndGet();
				}
			});
		});
		host.bindable(SoundboardService.class, "com.dranoto.dog.sounds.soundboard.action.START");
		// The cast makes the varargs one null action instead of a null array, so one intent with
		// no action is registered.
		host.bindable(AudioCacheService.class, (String) null);
		// The binders are registered above before the activity exists, because the activity binds
		// during setup.
		host.controller = Robolectric.buildActivity(Audio120785.class, host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.activity = host.controller.setup().get();
		// Lets the binds, tasks and messages started by setup settle before the test looks at the
		// screen.
		host.pump();
		return host;
	}

	/**
	 * Each test is a new process on a device, but Robolectric keeps static state from one test to
	 * the next: drop what the app and the support library keep per process.
	 */
	static void resetProcess() {
		try {
			final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Dropping the singleton stops receivers from an earlier test's activity from hearing
			// this test's broadcasts.
			instance.set(null, null);
			final Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
			cacheMaps.setAccessible(true);
			cacheMaps.set(null, null);
			final Field running = AudioService.class.getDeclaredField("running");
			running.setAccessible(true);
			((List<?>) running.get(null)).clear();
		}
		catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Also clears the current playlist held in static state, so launch starts from none.
		Audio120785_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Leave the screen and end the process's services, as when the app is closed.
	 */
	void close() {
		// The activity goes first, so its unbinding happens while the services still exist.
		this.controller.pause().stop().destroy();
		for (final ServiceController<?> serviceController : this.services.values()) {
			serviceController.destroy();
		}
		// After clearing, service returns null for every class.
		this.services.clear();
		this.pump();
	}

	/**
	 * @return the running instance of a service, or null when it does not run
	 */
	<T extends Service> T service(final Class<T> cls) {
		final ServiceController<?> serviceController = this.services.get(cls);
		return serviceController != null ? cls.cast(serviceController.get()) : null;
	}

	private ServiceController<?> controllerFor(final Class<?> cls) {
		ServiceController<?> serviceController = this.services.get(cls);
		if (serviceController == null) {
			// create runs the service's onCreate before the controller is stored.
			serviceController = Robolectric.buildService(cls.asSubclass(Service.class)).create();
			this.services.put(cls, serviceController);
		}
		return serviceController;
	}

	/**
	 * Hand the binder of a service to the bindService calls that name it with one of the actions.
	 */
	private void bindable(final Class<? extends Service> cls, final String... actions) {
		final Service service = (Service) this.controllerFor(cls).get();
		this.bound.add(cls);
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, this.app, cls);
			this.bindIntents.add(new Intent.FilterComparison(intent));
			// onBind is called directly, once per action, and the shadow returns that binder to
			// matching bindService calls.
			shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this.app, cls), service.onBind(intent));
		}
	}

	/**
	 * Run the app until no service intent, main-thread message, worker message or background task
	 * is pending. Delayed main-thread messages (a track's end, say) wait for the test's clock.
	 */
	void pump() {
		for (int round = 0; round < 200; round++) {
			// Read before waiting, so a task submitted during the wait shows up as a change at the
			// end of the round.
			final int submitted = this.submittedTasks.get();
			this.awaitBackground();
			final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
			// Sampled before idle, because idle empties the queue and would hide that there was
			// work.
			final boolean mainBusy = !mainLooper.isIdle();
			// Runs only messages already due; delayed ones wait until the test advances the clock.
			mainLooper.idle();
			this.destroyStoppedServices();
			final boolean delivered = this.deliverStartedServices();
			// The round counts as settled only when all four sources were quiet. After 200 busy
			// rounds the loop fails instead of hanging.
			if (!mainBusy && !delivered && submitted == this.submittedTasks.get() && this.runningTasks.get() == 0) {
				return;
			}
		}
		throw new AssertionError("the app never settled");
	}

	private void awaitBackground() {
		// One 20 second deadline is shared by all loopers and the pool wait.
		final long deadline = System.currentTimeMillis() + 20000;
		for (final Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				final CountDownLatch latch = new CountDownLatch(1);
				// A looper runs messages in order, so this countdown running means everything
				// posted before it has run. post returns false for a looper that is quitting, and
				// then the wait is skipped.
				if (new Handler(looper).post(latch::countDown)) {
					try {
						latch.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
					}
					catch (final InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		// Pool tasks have no looper to post to, so their counter is polled until it reaches zero
		// or the deadline passes.
		while (this.runningTasks.get() > 0 && System.currentTimeMillis() < deadline) {
			Thread.yield();
		}
	}

	private boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			// Skips the copies of bind intents that Robolectric records among started services.
			// FilterComparison matches on action, data, type, component and categories, not
			// extras.
			if (this.bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				// The class comes from the intent's component. A service not seen before is
				// created here first.
				this.controllerFor(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++this.startId);
			}
			catch (final ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			delivered = true;
		}
		return delivered;
	}

	private void destroyStoppedServices() {
		final Iterator<Map.Entry<Class<?>, ServiceController<?>>> entries = this.services.entrySet().iterator();
		while (entries.hasNext()) {
			final Map.Entry<Class<?>, ServiceController<?>> entry = entries.next();
			// Only started-only services are destroyed once they call stopSelf, as the system
			// would do.
			if (!this.bound.contains(entry.getKey()) && shadowOf((Service) entry.getValue().get()).isStoppedBySelf()) {
				entry.getValue().destroy();
				entries.remove();
			}
		}
	}
}
