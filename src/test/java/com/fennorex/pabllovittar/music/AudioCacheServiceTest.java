/*
 * Exercises AudioCacheService end to end under Robolectric through ServiceHost, with an
 * AudioServer answering the downloads. A test starts work with host.step, direct service calls or
 * intents, waits through run, then checks the broadcasts host collected, the service's items, the
 * private cache files and the foreground state. Each test gets a new host, service and server.
 */
package com.fennorex.pabllovittar.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fennorex.pabllovittar.music.CacheItem.CacheStatus.DOWNLOADING;
import static com.fennorex.pabllovittar.music.CacheItem.CacheStatus.QUEUED;
import static com.fennorex.pabllovittar.music.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Takes the network away from NetworkChecker while offline is set.
	 */
	@Implements(NetworkChecker.class)
	public static class OfflineNetworkChecker
	{
		/**
		 * Set true only by deleteRemovesTheFileAndKeepsTheItem; it matters only in tests whose
		 * Config installs this shadow.
		 */
		static boolean offline;

		@Implementation
		public static boolean isAvailable()
		{
			return !offline;
		}
	}

	private ServiceHost host;
	private AudioCacheService service;
	private AudioServer server;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost(null);
		service = host.service;
		server = new AudioServer();
	}

	@After
	public void tearDown() throws Exception
	{
		host.destroy(10000);
		server.server.stop(0);
	}

	private void run() throws Exception
	{
		assertTrue(host.run(20000));
	}

	/**
	 * The STATUS of every STATUS_CHANGE broadcast whose FILE is uri, in the order sent; a status
	 * set twice in a row shows once, as in itemChangesBroadcastAndShow.
	 */
	private List<String> statuses(String uri)
	{
		List<String> statuses = new ArrayList<>();
		for (Intent intent : host.broadcasts)
		{
			if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) && intent.getAction().endsWith("STATUS_CHANGE"))
			{
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * The latest broadcast whose action ends in a dot and the given name, or null; the dot keeps
	 * last("LOADED") from matching an action ending in DOWNLOADED.
	 */
	private Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : host.broadcasts)
		{
			if (intent.getAction().endsWith("." + action)) found = intent;
		}
		return found;
	}

	private boolean foregroundReleased()
	{
		NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(service).isForegroundStopped() && (shadowOf(manager).getNotification(R.id.audio_download_notification) == null);
	}

	private AudioCacheMap readFile(String fileName) throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = service.openFileInput(fileName))
		{
			map.read(in);
		}
		return map;
	}

	/**
	 * Writes a file as the service's own maps do: one item with this path, flagged cached, status
	 * READY.
	 */
	private void writeFile(String fileName, String key, String path) throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath(key, path);
		map.setFlag(key, true);
		try (OutputStream out = service.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	// the service and its model

	@Test
	public void startCreatesTheChannelRegistersTheReceiversAndBinds() throws Exception
	{
		host.step("START");
		NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(service.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel("audio_cache").getName());
		assertEquals(host.controller.get(), service);

		// A DOWNLOADING answer sent by hand, as FileDownloader would send it; the receiver START
		// registered must take it and move item u to DOWNLOADING.
		Intent downloading = new Intent("com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).sendBroadcast(downloading.putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
		run();
		assertEquals(DOWNLOADING, service.getItem("u").status);
	}

	@Test
	public void itemChangesBroadcastAndShow() throws Exception
	{
		// Of these calls only the status changes broadcast; the repeated QUEUED for a is no
		// change, so statuses(a) holds one entry, and updateItem on b broadcasts once.
		service.setItemStatus("a", QUEUED);
		service.updateItem("b", 7, DOWNLOADING);
		service.setItemSize("a", 5);
		service.setItemFlag("b", true);
		service.setItemStatus("a", QUEUED);
		service.cache.setPath("a", "/music/a.mp3");
		run();
		assertEquals(Arrays.asList("QUEUED"), statuses("a"));
		assertEquals(Arrays.asList("DOWNLOADING"), statuses("b"));
		assertEquals(5, service.getItem("a").size);
		assertEquals(7, service.getItem("b").size);
		assertTrue(service.hasItem("a") && !service.hasItem("c"));
		assertTrue(service.isCached("b") && !service.isCached("a"));
		assertEquals("/music/a.mp3", service.getPath("a"));
		assertEquals("a.mp3", service.getFileName("a"));
		assertEquals("", service.getPath("b"));
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertEquals(music.getAbsolutePath(), new File(service.getCacheDirectory()).getParent());
	}

	@Test
	public void mapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception
	{
		File dir = new File(service.getCacheDirectory());
		File stuck = new File(dir, "stuck");
		assertTrue(new File(stuck, "inside").mkdirs());
		File a = new File(dir, "a.mp3");
		Files.write(a.toPath(), new byte[] {1});
		// Capacity 2 with the service's delete listener, so evictions show up as its broadcasts.
		AudioCacheMap map = new AudioCacheMap(2, service.cache.deleteListener);
		service.cache = map;
		map.setPath("a", a.getPath());
		map.setPath("stuck", stuck.getPath());
		// Touching a leaves the order stuck, a; putting c then evicts stuck, whose delete fails
		// because it is a folder with a file inside, so an ERROR with unable_to_delete_file
		// follows, and putting d evicts a, whose file goes and a DELETED follows.
		service.getItem("a");
		map.setPath("c", "");
		map.setPath("d", "");
		run();
		assertEquals("stuck", last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertEquals(service.getString(R.string.unable_to_delete_file, stuck.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("a", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(a.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(a.exists() || service.hasItem("a") || service.hasItem("stuck"));
	}

	// downloads

	@Test
	public void downloadsTwoUrisIntoTheCache() throws Exception
	{
		String a = server.put("/a.mp3", 300000);
		String b = server.put("/b.mp3", 3000);
		// a starts through a DOWNLOAD step, b through startDownload with host.play(b); only b asks
		// for a PLAY, so one is counted.
		host.step("DOWNLOAD=" + a);
		assertTrue(service.startDownload(b, false, true, host.play(b)));
		run();
		for (String uri : Arrays.asList(a, b))
		{
			// Each URI goes through QUEUED, DOWNLOADING and DOWNLOADED in that order and no other
			// status.
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
			assertArrayEquals(server.files.get(Uri.parse(uri).getPath()), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
			assertTrue(service.getPath(uri).startsWith(service.getCacheDirectory() + "/"));
			assertTrue(service.isCached(uri));
		}
		assertEquals(1, host.count("PLAY"));
		assertTrue(foregroundReleased());
	}

	@Test
	public void downloadOfACachedUriFetchesNothingAndLeavesNoForeground() throws Exception
	{
		String uri = server.put("/c.mp3", 1000);
		// An empty URI is refused at once and never puts the service into the foreground.
		assertFalse(service.download(""));
		assertNull(shadowOf(service).getLastForegroundNotification());
		service.download(uri);
		run();
		// Counts server requests after the first download, so the repeat can be shown to fetch
		// nothing.
		int requests = server.requests.get();
		host.step("DOWNLOAD=" + uri);
		run();
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
		assertEquals(requests, server.requests.get());
		assertTrue(foregroundReleased());

		// a cached item whose file is gone is fetched again
		assertTrue(new File(service.getPath(uri)).delete());
		service.download(uri);
		run();
		assertEquals(2, host.count("DOWNLOADED"));
		assertTrue(new File(service.getPath(uri)).exists());
	}

	@Test
	public void downloadErrorsReportTheUriAndTheMessage() throws Exception
	{
		// page.html yields an ERROR naming text/html, the unacceptable-type case, and missing.mp3,
		// never put, a 404; each ERROR names its URI in FILE.
		String html = server.put("/page.html", 100);
		String missing = server.uri("/missing.mp3");
		service.download(html);
		run();
		assertEquals(html, last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		service.download(missing);
		run();
		assertEquals(missing, last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
		assertFalse(new File(service.getPath(missing)).exists());
		assertTrue(foregroundReleased());

		// Once the server has the file, the same URI downloads fine, so ERROR is no dead end.
		server.put("/missing.mp3", 100);
		service.download(missing);
		run();
		assertTrue(service.isCached(missing));
	}

	@Test
	public void stoppedDownloadIsCancelledAfterProgressShows() throws Exception
	{
		// The test expects slow.mp3 to be still downloading after host.run(1000), with progress
		// shown.
		String uri = server.uri("/slow.mp3");
		service.download(uri);
		host.run(1000);
		NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		assertEquals(service.getFileName(uri), notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

		// Stopping FileDownloader runs its onDestroy, which sets stopped; the read loop then ends,
		// the partial file is deleted and CANCELLED is answered, which the service records as the
		// item's status.
		host.stop(FileDownloader.class);
		run();
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getPath(uri)).exists());
		assertTrue(foregroundReleased());
	}

	@Test
	@Config(shadows = OfflineNetworkChecker.class)
	public void deleteRemovesTheFileAndKeepsTheItem() throws Exception
	{
		String uri = server.put("/d.mp3", 1000);
		service.download(uri);
		run();
		String path = service.getPath(uri);
		// deleting is local, so it needs no network
		OfflineNetworkChecker.offline = true;
		host.step("DELETE=" + uri);
		run();
		assertFalse(new File(path).exists());
		assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		// Deleting keeps the item, clears its cached flag and sets it back to READY.
		assertTrue(service.hasItem(uri) && !service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);

		int broadcasts = host.broadcasts.size();
		// A second delete, with the file already gone, returns false and broadcasts nothing.
		assertFalse(service.deleteFromCache(uri));
		run();
		assertEquals(broadcasts, host.broadcasts.size());
	}

	// cache files

	@Test
	public void saveWritesTheActiveMapOnlyWhenAskedOrChanged() throws Exception
	{
		String a = server.put("/s1.mp3", 100);
		String b = server.put("/s2.mp3", 100);
		host.step("OPEN=save");
		service.download(a);
		service.download(b);
		run();
		// The two downloads together lead to one SAVED, not one each.
		assertEquals(1, host.count("SAVED"));
		host.step("SAVE_CACHE");
		run();
		assertEquals(2, host.count("SAVED"));
		AudioCacheMap saved = readFile("save");
		assertTrue(saved.isCached(a) && saved.isCached(b));

		// Nothing changed since the last save, so ONLY_IF_CHANGED leaves the SAVED count at two.
		host.send(new Intent(ServiceHost.ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		run();
		assertEquals(2, host.count("SAVED"));

		// onDestroy saves what changed since
		service.setItemStatus(a, QUEUED);
		host.destroy(10000);
		assertEquals(QUEUED, readFile("save").getItem(a).status);
	}

	@Test
	public void openLoadsASavedFileAndKeepsEarlierChanges() throws Exception
	{
		writeFile("load", "x", "/music/x.mp3");
		host.step("OPEN=load");
		// Set before the load finishes; the loaded items must join it rather than replace it, so y
		// stays QUEUED.
		service.setItemStatus("y", QUEUED);
		run();
		assertEquals("load", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("x"));
		assertEquals("/music/x.mp3", service.getPath("x"));
		assertEquals(QUEUED, service.getItem("y").status);

		writeFile("other", "z", "/music/z.mp3");
		host.step("LOAD_CACHE=other");
		run();
		host.step("OPEN=other");
		assertTrue(service.isCached("z"));

		host.step("LOAD_CACHE=none");
		run();
		// A name with no file gives exactly one ERROR over the whole test.
		assertEquals(1, host.count("ERROR"));
	}

	@Test
	public void loadAskedForDuringASaveStartsAfterSaved() throws Exception
	{
		host.step("OPEN=during");
		run();
		// A change made before the save, which the later load must not lose.
		service.setItemStatus("x", QUEUED);
		host.step("SAVE_CACHE");
		host.step("LOAD_CACHE");
		// With SAVE_CACHE and LOAD_CACHE both asked, only one service has started: the load waits
		// for the save.
		assertEquals(1, shadowOf(service.getApplication()).getAllStartedServices().size());
		run();
		assertTrue(host.broadcasts.indexOf(last("SAVED")) < host.broadcasts.indexOf(last("LOADED")));
		assertEquals(QUEUED, service.getItem("x").status);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileInOnce() throws Exception
	{
		host.step("OPEN=main");
		run();
		service.setItemStatus("mine", QUEUED);
		writeFile("extra", "theirs", "/music/theirs.mp3");
		// Sent straight to AudioCacheLoader; MERGE_AND_DELETE folds extra into the active map
		// main, unregisters it, deletes its file and records it as not found.
		Intent merge = new Intent(service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "extra").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		service.startService(merge);
		run();
		assertEquals("extra", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("theirs") && service.hasItem("mine"));
		assertTrue(AudioCacheService.getCache("main").isCached("theirs"));
		assertNull(AudioCacheService.getCache("extra"));
		assertFalse(service.getFileStreamPath("extra").exists());
		assertTrue(AudioCacheService.wasNotFound(service, "extra"));

		int errors = host.count("ERROR");
		// The same request again: the loader finds extra recorded as not found and answers
		// FILE_NOT_FOUND, so no second LOADED and no new ERROR appear.
		service.startService(merge);
		run();
		assertEquals(1, host.count("LOADED"));
		assertEquals(errors, host.count("ERROR"));
	}

	@Test
	public void downloadForAnEarlierFileIsRecordedThere() throws Exception
	{
		String uri = server.put("/r.mp3", 1000);
		host.step("OPEN=first");
		run();
		// Started while first is active and switched to second before it ends: the result must
		// land in first's file and not in the map now active.
		service.startDownload(uri, false, true, host.play(uri));
		host.step("OPEN=second");
		run();
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(1, host.count("PLAY"));
		assertTrue(foregroundReleased());
		assertTrue(readFile("first").isCached(uri));
		assertFalse(service.isCached(uri));
	}
}
