/*
 * Drives AudioCacheService under Robolectric as a device would. The constructor binds the service
 * and registers one recorder for its local broadcasts and for the PLAY broadcast. step turns a
 * text step into a start intent or a direct call on the service, and run idles the main looper,
 * turns each service the code started into a worker controller, and waits for quiet. A worker ends
 * either by stopping itself, which run notices, or through stop. The stopping set keeps a worker
 * from being destroyed twice across those two paths.
 */
package com.fennorex.pabllovittar.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a device's work that Robolectric leaves out: it creates and binds AudioCacheService,
 * sends it start intents, starts each service that the code started with the intent it was given,
 * and runs the main looper until the work has gone quiet. It records every local broadcast of the
 * service, and the broadcast that an autoplay PendingIntent sends, printing them when given a
 * stream. The start runner and the tests run the service through it.
 */
public class ServiceHost
{
	/**
	 * These are prefixes: a step name or broadcast name is appended to build the full action, and
	 * an extra name to build the extra key.
	 */
	static final String ACTION = "com.example.pabllovittar.music.AudioCache.action.";
	static final String BROADCAST = "com.example.pabllovittar.music.AudioCache.broadcast.";
	static final String EXTRA = "com.example.pabllovittar.music.extra.";
	static final String PLAY = "com.example.pabllovittar.music.PLAY";

	final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
	final AudioCacheService service;
	final List<Intent> broadcasts = new ArrayList<>();
	final List<ServiceController<? extends Service>> workers = new ArrayList<>();
	/**
	 * Workers the host has stopped, which may still be ending their request.
	 */
	private final Set<ServiceController<? extends Service>> stopping = new HashSet<>();
	private final Set<String> uris = new LinkedHashSet<>();
	private final PrintStream out;
	private final BroadcastReceiver recorder;
	/**
	 * Raised on each send, so every start command carries a new id.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	public ServiceHost(PrintStream out)
	{
		this.out = out;
		// The binder returned by onBind is assumed to be a ServiceBinder, which gives the service
		// object itself for direct calls.
		service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
		recorder = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				print(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" "))
		{
			filter.addAction(BROADCAST + action);
		}
		// A filter only matches an intent whose categories it all holds, so adding the default
		// category lets broadcasts carrying it be recorded as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
		// The autoplay PendingIntent sends a normal broadcast rather than a local one, so the same
		// recorder also listens on the application context.
		service.getApplicationContext().registerReceiver(recorder, new IntentFilter(PLAY));
	}

	private void print(Intent intent)
	{
		if (out == null) return;
		StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		Bundle extras = intent.getExtras();
		for (String key : (extras == null) ? new TreeSet<String>() : new TreeSet<>(extras.keySet()))
		{
			line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
		}
		out.println(line);
	}

	/**
	 * One step of the start runner: OPEN=name, FORGET=name (drops the registered map, as a new
	 * process would), STOP=worker class, AUTOPLAY=uri (a DOWNLOAD whose end plays the URI), or
	 * ACTION=value, a start intent.
	 */
	public void step(String step) throws ClassNotFoundException
	{
		// The split limit of 2 keeps any further '=' in the value, such as one in a URI query.
		// "START" gives a null value and no extra.
		String name = step.split("=", 2)[0];
		String value = step.contains("=") ? step.split("=", 2)[1] : null;
		if (name.equals("OPEN"))
		{
			service.setCurrent(value, false);
			return;
		}
		if (name.equals("FORGET"))
		{
			AudioCacheService.putCache(value, null);
			return;
		}
		if (name.equals("STOP"))
		{
			stop(Class.forName("com.fennorex.pabllovittar.music." + value));
			return;
		}
		// AUTOPLAY is sent as a DOWNLOAD carrying the autoplay extras.
		Intent intent = new Intent(ACTION + (name.equals("AUTOPLAY") ? "DOWNLOAD" : name));
		if (name.equals("DOWNLOAD") || name.equals("DELETE") || name.equals("AUTOPLAY"))
		{
			// The set keeps the order in which URIs were first named and lists a repeated URI
			// once, for printItems.
			uris.add(value);
			intent.putExtra(EXTRA + "FROM_URI", value);
		}
		else if (value != null)
		{
			intent.putExtra(EXTRA + "FILENAME", value);
		}
		if (name.equals("AUTOPLAY"))
		{
			intent.putExtra(EXTRA + "AUTOPLAY", true);
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", play(value));
		}
		send(intent);
	}

	PendingIntent play(String uri)
	{
		Intent playIntent = new Intent(PLAY).putExtra(EXTRA + "FROM_URI", uri);
		// Extras don't tell PendingIntents apart, so a request code taken from the URI keeps each
		// URI's own play intent.
		return PendingIntent.getBroadcast(service, uri.hashCode(), playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	public void send(Intent intent)
	{
		// Robolectric delivers the intent straight to onStartCommand with flags 0.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Starts the services that the code started and runs the main looper until nothing has
	 * happened for a while, for at most millis. True when it went quiet.
	 */
	public boolean run(long millis) throws Exception
	{
		long deadline = System.currentTimeMillis() + millis;
		long quietSince = 0;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();

			// Each queued startService intent becomes a fresh created and started controller.
			// Looping back before checking workers drains every queued start first.
			Intent started = shadowOf(service.getApplication()).getNextStartedService();
			if (started != null)
			{
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				workers.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
				quietSince = 0;
				continue;
			}
			boolean busy = false;
			for (Iterator<ServiceController<? extends Service>> iterator = workers.iterator(); iterator.hasNext(); )
			{
				ServiceController<? extends Service> worker = iterator.next();
				// A worker counts as busy until it calls stopSelf. After that it is dropped, and
				// it is destroyed only if stop hasn't already destroyed it.
				if (!shadowOf(worker.get()).isStoppedBySelf())
				{
					busy = true;
				}
				else
				{
					iterator.remove();
					if (!stopping.remove(worker))
					{
						worker.destroy();
					}
				}
			}
			long now = System.currentTimeMillis();
			// Quiet means no busy worker and an idle looper, held unbroken for 200 ms. For
			// example, idle at 1000 and still idle at 1200 returns true, while any activity in
			// between restarts the wait.
			if (busy || !shadowOf(Looper.getMainLooper()).isIdle())
			{
				quietSince = 0;
			}
			else if (quietSince == 0)
			{
				quietSince = now;
			}
			else if ((now - quietSince) >= 200)
			{
				return true;
			}
			Thread.sleep(5);
		}
		// The deadline passed while work was still going.
		return false;
	}

	/**
	 * Android's stopService for every running worker of the given class.
	 */
	public void stop(Class<?> type)
	{
		for (ServiceController<? extends Service> worker : workers)
		{
			// add succeeds only the first time, so a repeated stop never destroys a worker twice.
			// The worker stays in the list until run sees it stop itself.
			if (type.isInstance(worker.get()) && stopping.add(worker))
			{
				worker.destroy();
			}
		}
	}

	int count(String action)
	{
		int count = 0;
		for (Intent intent : broadcasts)
		{
			// Matching on "." plus the name means DOWNLOAD doesn't count DOWNLOADED or
			// DOWNLOADING.
			if (intent.getAction().endsWith("." + action)) count++;
		}
		return count;
	}

	/**
	 * Each URI that a step named, as the bound service's public calls give it.
	 */
	public void printItems()
	{
		for (String uri : uris)
		{
			// Reads status, cache state and path for each URI through the bound service's own
			// calls.
			out.println("ITEM " + uri + " status=" + service.getItem(uri).status + " cached=" + service.isCached(uri) + " path=" + service.getPath(uri));
		}
	}

	/**
	 * Destroys the service and runs what its end started, such as the save of unsaved changes.
	 */
	public void destroy(long millis) throws Exception
	{
		// Destroying first and running afterwards lets the work started at destruction finish
		// while the recorder still hears its broadcasts.
		controller.destroy();
		run(millis);
		LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
	}
}
