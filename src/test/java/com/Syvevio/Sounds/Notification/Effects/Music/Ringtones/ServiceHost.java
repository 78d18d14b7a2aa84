/*
 * Test harness used by AudioCacheExample and AudioCacheServiceTest. A test builds one host, calls
 * bindAudioCache first to get the service, uses startService or run after each action, and calls
 * close at the end. run loops until nothing is pending, turning each recorded startService intent
 * into a Robolectric controller: IntentService subclasses get a new worker each time, and every
 * other class goes to the single AudioCacheService controller. broadcasts collects the relayed
 * intents in arrival order, and received filters them by action.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the services under Robolectric: starts each service whose start was
 * recorded, and idles the main looper until the workers, AsyncTasks and local broadcasts are done.
 * It also keeps every broadcast that AudioCacheService sends.
 */
final class ServiceHost
{
	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Built on the first start that is not for an IntentService and reused afterwards, so every
	 * later such start reaches the same instance.
	 */
	private ServiceController<AudioCacheService> audioCache;
	/**
	 * IntentService controllers still running; run destroys each one once it has stopped itself.
	 */
	private final List<ServiceController<? extends Service>> workers = new ArrayList<ServiceController<? extends Service>>();
	/**
	 * Start ids passed to onStartCommand, beginning at 1.
	 */
	private int startId;
	private final AtomicInteger asyncTasks = new AtomicInteger();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	ServiceHost()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_CANCELLED,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_STATUS_CHANGE })
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		// AsyncTasks still run on the pool's threads; counted here, as the pool can't tell a task just handed over
		ShadowPausedAsyncTask.overrideExecutor(command ->
		{
			asyncTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
			{
				try
				{
					command.run();
				}
				finally
				{
					// Decrements in finally, so a task that throws still lets run finish instead
					// of waiting out the deadline.
					asyncTasks.decrementAndGet();
				}
			});
		});
	}

	/** Starts AudioCacheService with ACTION_START, then binds it: the service that its binder gives. */
	@SuppressWarnings("unchecked")
	final AudioCacheService bindAudioCache() throws Exception
	{
		application.startService(new Intent(AudioCacheService.ACTION_START, null, application, AudioCacheService.class));
		run();
		// audioCache was created by the run above; the binder is cast to a ServiceBinder without a
		// check.
		return ((ServiceBinder<AudioCacheService>) audioCache.get().onBind(new Intent(application, AudioCacheService.class))).getService();
	}

	final void startService(Intent intent) throws Exception
	{
		application.startService(intent);
		run();
	}

	/**
	 * Returns matches in arrival order, or an empty list if the action never came.
	 */
	final List<Intent> received(String action)
	{
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				intents.add(intent);
		return intents;
	}

	final void run() throws Exception
	{
		// Gives up with an AssertionError after 30 seconds of polling, sleeping 5 ms between
		// passes.
		final long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline)
		{
			// Services started during the previous idle are started here first, so their work is
			// picked up in this pass.
			for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService())
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			// Walks backwards so that remove(i) does not shift entries not yet checked.
			for (int i = workers.size() - 1; i >= 0; --i)
				if (shadowOf(workers.get(i).get()).isStoppedBySelf())
					workers.remove(i).destroy();
			// Returns only when no worker, AsyncTask or started service is pending and the main
			// looper is idle, all checked in the same pass.
			if (workers.isEmpty() && asyncTasks.get() == 0
					&& shadowOf(application).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(5);
		}
		throw new AssertionError("the services did not finish in time");
	}

	private void start(Intent intent) throws ClassNotFoundException
	{
		// Uses the intent's component class; a class that is not a Service throws
		// ClassCastException.
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if (IntentService.class.isAssignableFrom(cls))
		{
			ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create();
			workers.add(worker);
			worker.startCommand(0, ++startId);
			return;
		}
		if (audioCache == null)
			audioCache = Robolectric.buildService(AudioCacheService.class, intent).create();
		// withIntent sets the intent that onStartCommand sees, so each start on the shared
		// controller carries its own intent.
		audioCache.withIntent(intent).startCommand(0, ++startId);
	}

	final void close()
	{
		// Destroys only the AudioCacheService controller; workers that are still running are left
		// as they are.
		if (audioCache != null)
			audioCache.destroy();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}
}
