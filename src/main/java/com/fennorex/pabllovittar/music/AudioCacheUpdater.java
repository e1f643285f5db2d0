/*
 * Marks KEY as cached and DOWNLOADED at PATH in the map for AUDIO_CACHE_FILENAME and rewrites that
 * whole file, answering SAVED, ERROR or CANCELLED with the request's extras.
 */
package com.fennorex.pabllovittar.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished after the active cache file changed: KEY becomes downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME, which is then saved to its file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(2);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.example.pabllovittar.music.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.example.pabllovittar.music.extra.KEY");
		String result = "ERROR";
		if (stopped)
		{
			result = "CANCELLED";
		}
		else
		{
			// the registered map, else the one in its file, else a new one
			AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
			try
			{
				if (cacheMap == null)
				{
					// A map read here is not registered with the service; it lives only for this
					// request.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try (InputStream in = openFileInput(fileName))
					{
						cacheMap.read(in);
					}
					catch (FileNotFoundException exception)
					{
						// no file yet, the new map is saved as the first
					}
				}
				// Path and flag are set before the status, so the item is complete when setStatus
				// notifies a registered map's listener.
				cacheMap.setPath(key, request.getStringExtra("com.example.pabllovittar.music.extra.PATH"));
				cacheMap.setFlag(key, true);
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
				{
					cacheMap.write(out);
				}
				// Set only once the write went through; a failed read or write answers ERROR, with
				// the map possibly already changed in memory.
				result = "SAVED";
			}
			catch (IOException exception)
			{
				// answered ERROR
			}
		}
		send(answer(request, "com.example.pabllovittar.music.AudioCacheUpdater.broadcast." + result));
	}
}
