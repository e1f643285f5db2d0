/*
 * Saves the map AudioCacheService holds under FILENAME to the private file of that name, replacing
 * its content, and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
package com.fennorex.pabllovittar.music;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of FILENAME to the app-private file of that name, off the main thread.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground id 1, apart from the updater's 2.
		startForeground(1);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
		// No registered map means nothing is written and the answer is ERROR.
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
		send(answer(request, "com.example.pabllovittar.music.AudioCacheSaver.broadcast." + result));
	}
}
