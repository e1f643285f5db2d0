/*
 * Runs a local HTTP server for tests. put stores seeded random bytes under a path in a concurrent
 * map, and the one context handler looks each request path up in that map. uri builds the address
 * from the port the system chose when the server bound. Every request is counted, and each runs on
 * a pooled thread, so a slow transfer doesn't hold up the others.
 */
package com.fennorex.pabllovittar.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves files made for a test on 127.0.0.1, at a free port: .html as text/html, the rest as
 * audio, 404 for a path it doesn't hold, and /slow.mp3 as a long body sent slowly.
 */
class AudioServer
{
	final HttpServer server;
	/**
	 * Concurrent because put runs on the test thread while handlers read the map from pool
	 * threads.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Counts every request that reaches the handler, including 404s.
	 */
	final AtomicInteger requests = new AtomicInteger();

	AudioServer() throws IOException
	{
		// Port 0 lets the system pick a free port, so the port is only known from the bound
		// address that uri reads.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			boolean slow = path.equals("/slow.mp3");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 sends no body. The slow path declares 1000000 bytes, which is the
			// 1000 writes of 1000 bytes below.
			exchange.sendResponseHeaders(slow ? 200 : (body == null) ? 404 : 200, slow ? 1000000 : (body == null) ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// Each chunk is flushed and then followed by a 20 ms pause, so the slow body takes
				// about 20 seconds to arrive.
				for (int i = 0; slow && (i < 1000); i++)
				{
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
				if (body != null)
				{
					out.write(body);
				}
			}
			catch (IOException | InterruptedException exception)
			{
				// the client went away
			}
		});
		// A cached pool gives each exchange, including a slow one, its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * Serves size random bytes at path and gives its URI.
	 */
	String put(String path, int size)
	{
		byte[] body = new byte[size];
		// The generator is seeded with the size, so two puts of the same size serve identical
		// bytes.
		new Random(size).nextBytes(body);
		files.put(path, body);
		return uri(path);
	}

	String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
