/*
 * Loads one saved cache file into a fresh map with the default capacity and registers it with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's
 * extras.
 */
package com.fennorex.pabllovittar.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME into a new map, off the main thread, and registers it under
 * that name.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
		String result = "ERROR";
		// A request still queued when the service was destroyed is answered without touching the
		// file.
		if (stopped)
		{
			result = "CANCELLED";
		}
		else if (request.getBooleanExtra("com.example.pabllovittar.music.extra.MERGE_AND_DELETE", false) && AudioCacheService.wasNotFound(this, fileName))
		{
			// merged and deleted before
			result = "FILE_NOT_FOUND";
		}
		else
		{
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try (InputStream in = openFileInput(fileName))
			{
				cacheMap.read(in);
				// Registered only after the whole file was read, so a file failing halfway leaves
				// any earlier registration in place.
				AudioCacheService.putCache(fileName, cacheMap);
				result = "LOADED";
			}
			catch (FileNotFoundException exception)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException exception)
			{
				// answered ERROR
			}
		}
		send(answer(request, "com.example.pabllovittar.music.AudioCacheLoader.broadcast." + result));
	}
}
