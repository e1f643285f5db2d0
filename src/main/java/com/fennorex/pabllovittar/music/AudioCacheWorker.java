/*
 * Base of the loader, saver, updater and downloader: IntentService runs onHandleIntent for queued
 * requests one by one on a worker thread, while stopped, set on the main thread in onDestroy, lets
 * the running request end early.
 */
package com.fennorex.pabllovittar.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the worker services of AudioCacheService share: each takes one request at a time off the
 * main thread and answers it through a local broadcast that carries the request's extras back.
 */
abstract class AudioCacheWorker extends IntentService
{
	/**
	 * Set when the service is stopped, so that a request it has not done ends CANCELLED.
	 */
	volatile boolean stopped;

	AudioCacheWorker(String name)
	{
		super(name);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy so the request still running sees it at its next check.
		stopped = true;
		super.onDestroy();
	}

	/**
	 * A worker started with startForegroundService calls this soon after it starts. Its id is its
	 * own, so that ending it leaves the downloads' notification alone.
	 */
	final void startForeground(int id)
	{
		startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	/**
	 * The answer to a request: the action, category DEFAULT and the request's extras.
	 */
	static Intent answer(Intent request, String action)
	{
		Intent answerIntent = new Intent(action);
		answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can tell which file or URI an answer is
		// about.
		answerIntent.putExtras(request);
		return answerIntent;
	}

	final void send(Intent answerIntent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(answerIntent);
	}
}
