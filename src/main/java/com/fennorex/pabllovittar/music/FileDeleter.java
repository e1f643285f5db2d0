/*
 * Runs File.delete in an AsyncTask and hands the result to an optional callback on the main
 * thread.
 */
package com.fennorex.pabllovittar.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false when the file is missing or is a directory that is
		// not empty.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
		{
			callback.onResult(success);
		}
	}
}
