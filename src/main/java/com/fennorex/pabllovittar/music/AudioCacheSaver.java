package com.fennorex.pabllovittar.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of FILENAME to the app-private file of that name, off the main thread.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set when the service is stopped; a request not yet begun is then answered CANCELLED.
	 */
	private volatile boolean stopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A worker started with startForegroundService calls this soon after it starts. Its id is its
	 * own, so that ending it leaves the downloads' notification alone.
	 */
	static void startForeground(Service service, int id)
	{
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this, 1);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (stopped)
		{
			result = "CANCELLED";
		}
		else if (cacheMap != null)
		{
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
			{
				cacheMap.write(out);
				result = "SAVED";
			}
			catch (IOException exception)
			{
				// answered ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(request, "com.example.pabllovittar.music.AudioCacheSaver.broadcast." + result));
	}
}
