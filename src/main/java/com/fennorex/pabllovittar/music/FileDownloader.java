/*
 * Sends DOWNLOADING, then streams the HTTP body to the target file in 8192-byte reads, with
 * PROGRESS at most every 250 ms, and ends with DOWNLOADED, CANCELLED or ERROR. A bad status code
 * or an unacceptable content type ends in ERROR before the file is opened.
 */
package com.fennorex.pabllovittar.music;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread, one request at a time. Every
 * broadcast it sends carries all the extras of its request back, for the service's receivers. A
 * download still running when the service is stopped ends CANCELLED, with no partial file.
 */
public class FileDownloader extends AudioCacheWorker
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fromUri = request.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
		File file = new File(request.getStringExtra("com.example.pabllovittar.music.extra.TO_PATH"));
		send(answer(request, "com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADING"));

		String errorMessage;
		boolean written = false;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.example.pabllovittar.music.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request and waits for the headers, so connection failures
			// surface here as IOException.
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.pabllovittar.music.extra.UNACCEPTABLE_MIME_TYPES");
			// Any code outside 200 to 299, such as 404, is an error carrying the status line and
			// URI.
			if ((code < 200) || (code > 299))
			{
				errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
			}
			else if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))
			{
				// Only the part before the first semicolon is compared, exactly, e.g. text/html;
				// charset=utf-8 is matched as text/html.
				errorMessage = "Unacceptable content type " + type + ": " + fromUri;
			}
			else
			{
				// -1 when the server gives no length, and PROGRESS then carries -1 as TOTAL_BYTES.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				// Starting at 0 makes the first buffer always report.
				long reported = 0;
				// Set before the file is opened, so an IOException from here on deletes whatever
				// was written.
				written = true;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					int count;
					while (!stopped && ((count = in.read(buffer)) != -1))
					{
						out.write(buffer, 0, count);
						progressBytes += count;

						// now and then, not for every buffer
						long now = System.currentTimeMillis();
						if (now - reported >= 250)
						{
							reported = now;
							Intent progress = answer(request, "com.example.pabllovittar.music.FileDownloader.broadcast.PROGRESS");
							progress.putExtra("com.example.pabllovittar.music.extra.PROGRESS_BYTES", progressBytes);
							progress.putExtra("com.example.pabllovittar.music.extra.TOTAL_BYTES", totalBytes);
							send(progress);
						}
					}
				}
				// The loop also ends when stopped was set, so a stopped service cancels even a
				// download that read everything.
				if (!stopped)
				{
					send(answer(request, "com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADED"));
					// Returning here still runs finally, which disconnects.
					return;
				}
				file.delete();
				send(answer(request, "com.example.pabllovittar.music.FileDownloader.broadcast.CANCELLED"));
				return;
			}
		}
		catch (IOException exception)
		{
			errorMessage = exception.toString();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		// no partial file stays behind
		if (written)
		{
			file.delete();
		}
		Intent error = answer(request, "com.example.pabllovittar.music.FileDownloader.broadcast.ERROR");
		error.putExtra("com.example.pabllovittar.music.extra.ERROR_MESSAGE", errorMessage);
		send(error);
	}
}
