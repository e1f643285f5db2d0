/*
 * Keeps an in-memory map from source URIs to locally downloaded audio files. It drives downloads,
 * cache saving and cache loading through separate services, and reports status changes, downloads,
 * deletions, loads and saves as local broadcasts. Requests arrive as onStartCommand intents or as
 * calls through the binder; startDownload queues a FileDownloader service, and
 * FileDownloaderReceiver updates item status as that service reports progress, completion,
 * cancellation or error. The active map sits in cache under the name currentKey and is also
 * registered in a static name-to-map table that getCache exposes to the other services. Loads wait
 * for a running save to finish, and a foreground notification is held while downloads are
 * outstanding.
 */
package com.fennorex.pabllovittar.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound or started service; the AudioCacheMap held in cache is the single source for every item
 * query and update method below.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Capacity argument passed to every AudioCacheMap this service creates: in the field
	 * initializer, in setCurrent and in onCreate.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Name of the cache file whose map is active; empty until setCurrent runs. It travels to
	 * FileDownloader as AUDIO_CACHE_FILENAME so replies can be matched back to the map that was
	 * active when the download started.
	 */
	String currentKey = "";
	/**
	 * File name whose load was requested while a save was running; empty means none is waiting.
	 */
	private String pendingLoad = "";
	/**
	 * Incremented once per download started by startDownload and decremented by each terminal
	 * download result; reaching zero saves unsaved changes and drops the foreground notification.
	 */
	private int foregroundCount;
	/**
	 * URIs with a download in flight; created lazily and set back to null whenever it empties, so
	 * null and empty mean the same thing.
	 */
	private Set<String> pendingDownloads;
	/**
	 * A change newer than the start of the last completed save means the map has unsaved changes.
	 */
	private long lastChangeTime;
	/**
	 * Start timestamp of the last confirmed save, copied from the saver's TIMESTAMP extra; stays 0
	 * until the first SAVED reply.
	 */
	private long lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file currently being saved; empty means idle. A non-empty value makes loadFile
	 * defer its load and makes startSaving ignore a second request for the same name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file currently being loaded; loadFile ignores a repeat request for it, and
	 * loader CANCELLED, FILE_NOT_FOUND and ERROR replies for other names are ignored.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so maps outlive this service instance and are reachable by name from the saver,
	 * loader and updater through getCache. Created lazily as a ConcurrentHashMap in putCache.
	 */
	private static Map<String,AudioCacheMap> cacheMaps; // shared cache

	/**
	 * Turns each deletion reported by an AudioCacheMap into a DELETED broadcast on success, or an
	 * ERROR broadcast carrying a message that names the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map in use before onCreate runs; onCreate keeps it, replacing it only when it is null or
	 * AudioCacheMap.EMPTY, and attaches statusListener to it there.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them can be used
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
	 * is what makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the status name and
	 * key, and finally forwards to listener if one is set.
	 */
	private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.example.pabllovittar.music.extra.STATUS", status.name());
			statusIntent.putExtra("com.example.pabllovittar.music.extra.FILE", key);
			localBroadcastManager.sendBroadcast(statusIntent);

			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes; null skips the forwarding step.
	 */
	private AudioCacheListener.StatusListener listener;

	/**
	 * Each call raises foregroundCount, which the receivers lower as downloads finish. The same
	 * notification id is used every time, so repeated calls replace one notification instead of
	 * stacking new ones.
	 */
	private void startForegroundWith(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Registers cacheMap under fileName, or removes the entry when cacheMap is null; an empty or
	 * null name does nothing.
	 */
	public static void putCache(String fileName, AudioCacheMap cacheMap)
	{
		if ((fileName == null) || (fileName.length() == 0)) return;

		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps != null)
		{
			if (cacheMap != null)
			{
				cacheMaps.put(fileName, cacheMap);
			}
			else
			{
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound under the key "notfound_" plus the file name in the
	 * private "AudioCacheService" preferences. fileName must be non-null; an empty name returns
	 * false without touching preferences.
	 */
	static boolean wasNotFound(Context context, String fileName)
	{
		boolean was = false;

		if (fileName.length() > 0)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				was = sharedPref.getBoolean("notfound_" + fileName, false);
			}
		}

		return was;
	}

	/**
	 * The saver is given only a file name and a timestamp, so the map is registered in cacheMaps
	 * under that name first for the saver to find. A request for the name already being saved is
	 * dropped; a different name starts another saver and replaces savingFileName.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null))
		{
			// start saver service
			if (!fileName.equals(savingFileName))
			{
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, cacheMap);
				saverIntent.putExtra("com.example.pabllovittar.music.extra.FILENAME", fileName);
				// Taken before the save begins and echoed back in SAVED as lastSaveTime, so a
				// status change made while the write is running stays newer than it and keeps the
				// map marked unsaved.
				saverIntent.putExtra("com.example.pabllovittar.music.extra.TIMESTAMP", System.currentTimeMillis());
				savingFileName = fileName;
				// ContextCompat chooses startForegroundService on Android O and later and plain
				// startService on older versions.
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under that name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if ((fileName == null) || (fileName.length() == 0)) return null;

		AudioCacheMap cacheMap = null;

		if (cacheMaps != null)
		{
			cacheMap = cacheMaps.get(fileName);
		}

		return cacheMap;
	}

	/**
	 * Writes the flag that wasNotFound reads back; apply() commits the preference change
	 * asynchronously. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor edit = sharedPref.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Saves the active map under currentKey, and only when a status change or merge is newer than
	 * the last confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentKey, cache);
		}
	}

	/**
	 * Reply for a download request whose file is already present; carries the source URI and local
	 * path.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent fileIntent = new Intent();
		fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.FROM_URI", fromUri);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(fileIntent);
	}

	/**
	 * Example: a change at 1000 ms after a save recorded at 900 ms reports true. lastSaveTime is
	 * set when the SAVED result arrives, to the time that save started.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate and reused, so progress updates
	 * modify the same builder. setOnlyAlertOnce keeps those repeated updates silent, and
	 * setOngoing stops the user from swiping it away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adding a URI already present leaves the set unchanged.
	 */
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Saves the active map under the given name, which may differ from currentKey.
	 */
	final void saveFile(String fileName)
	{
		startSaving(fileName, cache);
	}

	/**
	 * This method and the item mutators below delegate to the active map and do nothing once
	 * onDestroy has set cache to null.
	 */
	public final void setItemSize(String fromUri, int size)
	{
		if (cache != null)
		{
			cache.setSize(fromUri, size);
		}
	}

	public final void updateItem(String fromUri, int size, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.update(fromUri, size, status);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	/**
	 * Sent both when FileDownloader finishes and when AudioCacheUpdater reports it stored a
	 * download in another map.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent fileIntent = new Intent();
		fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.DOWNLOADED");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.FROM_URI", fromUri);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(fileIntent);
	}

	/**
	 * Makes the map registered under fileName active. Example: setCurrent("b", false) with nothing
	 * registered under "b" creates an empty map, registers it as "b" and starts loading "b" from
	 * disk. When the loader later reports LOADED for the current key, setCurrent("b", true) finds
	 * the map registered under "b" and, if it differs from the active one, merges the active map's
	 * contents into it before switching.
	 */
	final void setCurrent(String fileName, boolean cacheContentsOnly)
	{
		AudioCacheMap cacheMap = getCache(fileName);
		if (cacheMap == null)
		{
			// new map, it might need initial contents
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);

			loadFile(fileName);
		}
		else
		{
			// Listeners are reattached because maps taken from cacheMaps may have been created by
			// another service or detached in onDestroy.
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;
			if (cacheContentsOnly && (cache != null) && (cacheMap != cache))
			{
				// merge the previous cache's contents into this one
				cacheMap.mergeFrom(cache);
			}
			cache = cacheMap;
		}
		// Set last, after the map is registered, so currentKey always names a map that getCache
		// can return.
		currentKey = fileName;
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file still exists,
	 * or when a new download was started; returns false for a null or empty URI, a null cache, or
	 * no network. Example: a cached URI whose file has gone missing falls through and is
	 * downloaded again to a newly created path.
	 */
	public final boolean startDownload(
		String fromUri,
		boolean overwrite,
		boolean autoPlay,
		PendingIntent autoPlayIntent)
	{
		// Checked first so a repeated request neither starts a second FileDownloader nor raises
		// foregroundCount a second time.
		if (isPending(fromUri))
		{
			// download already in progress
			return true;
		}

		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			// overwrite=true skips this check and always downloads.
			if (!overwrite && cache.isCached(fromUri))
			{
				String toPath = cache.getPath(fromUri);
				File src = new File(toPath);
				if (src.exists())
				{
					// Setting READY also triggers statusListener, so a STATUS_CHANGE broadcast
					// goes out alongside ALREADY_IN_CACHE.
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
				// Couldn't find the file, even though the cache said it was there
				// So, we need to download a new file afterall
			}

			if (NetworkChecker.isAvailable())
			{
				// Mark as queued so the item counts as in progress
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// Establish local destination
				File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// A fresh path replaces any path stored for the item, and is saved into the map
				// before the intent reads it back with getPath.
				String toPath = cache.createPath(fromUri);
				cache.setPath(fromUri, toPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.TO_PATH", cache.getPath(fromUri));
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.AUTOPLAY", autoPlay);
				// currentKey goes with the request so FileDownloaderReceiver can tell whether the
				// reply belongs to the active map (sameFile) or must be forwarded to
				// AudioCacheUpdater.
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.AUDIO_CACHE_FILENAME", currentKey);
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
				{
					downloadIntent.putExtra("com.example.pabllovittar.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				downloadIntent.putExtra("com.example.pabllovittar.music.extra.OVERWRITE", false);

				final ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.example.pabllovittar.music.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

				// Each successful start raises foregroundCount exactly once here; one terminal
				// reply per URI is expected to lower it again.
				startForegroundWith(getNotificationBuilder()
					.setContentText("")
					.build());
				startService(downloadIntent);

				// Marked pending only after the service is started, so every path that returns
				// true without starting a download leaves pendingDownloads unchanged.
				addPending(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns an empty string when no map is active.
	 */
	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getDirectory();
		}
		else return "";
	}

	/**
	 * Starts the loader unless the name is empty, already loading, or a save is running. Example:
	 * while "a" is being saved, loadFile("b") only stores pendingLoad="b"; when the SAVED,
	 * CANCELLED or ERROR reply for "a" arrives, AudioCacheSaverReceiver clears savingFileName and
	 * calls loadFile("b"), which then starts the loader.
	 */
	final void loadFile(String fileName)
	{
		if ((fileName == null) || (fileName.length() == 0)) return;

		// already loading this file
		if (fileName.equals(loadingFileName)) return;

		// a save is running: the saver's receiver starts this load when it ends
		if ((savingFileName != null) && (savingFileName.length() > 0))
		{
			pendingLoad = fileName;
			return;
		}

		// start loader service
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.example.pabllovittar.music.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(loaderIntent);

		// Clears the deferred request once the deferred name is the one actually starting.
		if (fileName.equals(pendingLoad))
		{
			pendingLoad = "";
		}
	}

	/**
	 * Used for both direct deletions in deleteFromCache and deletions reported by AudioCacheMap
	 * through deleteListener.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent fileIntent = new Intent();
		fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.DELETED");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.FROM_URI", fromUri);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(fileIntent);
	}

	public final void setItemFlag(String fromUri, boolean flagIt)
	{
		if (cache != null)
		{
			cache.setFlag(fromUri, flagIt);
		}
	}

	/**
	 * Generic error with an empty FILE extra and no message; used when no item or message is
	 * available.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.pabllovittar.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.pabllovittar.music.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.example.pabllovittar.music.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * False for a null URI and whenever the set has not been created or has been reset to null.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * Shorthand for startDownload without overwrite, autoplay or a pending intent.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true whenever the URI is cached, even if its stored path is empty, and false
	 * otherwise. When the file exists, FileDeleter removes it asynchronously and the callback
	 * later unflags the item, sets it READY and broadcasts DELETED, or broadcasts an error. When
	 * the file is already gone, the item is unflagged and reset at once, and only the resulting
	 * status change is broadcast.
	 */
	public final boolean deleteFromCache(final String fromUri)
	{
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			// check to see if it is already in cache
			if (cache.isCached(fromUri))
			{
				final String toPath = cache.getPath(fromUri);
				if ((toPath != null) && (toPath.length() > 0))
				{
					File file = new File(toPath);
					if (file.exists())
					{
						// File is there so, delete it
						new FileDeleter(new FileDeleter.FileDeleteCallback() {
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									// Unflag the cached item
									cache.setFlag(fromUri, false);

									// Set the status to READY
									cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

									// file deleted, broadcast
									broadcastDeleted(fromUri, toPath);
								}
								else
								{
									// error deleting, broadcast error
									broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
								}
							}
						}).execute(toPath);
					}
					else
					{
						// already no longer there, just unflag
						cache.setFlag(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is active.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cache != null)
		{
			return cache.isCached(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri)
	{
		if (cache != null)
		{
			return cache.getPath(fromUri);
		}
		return "";
	}

	public final String getFileName(String fromUri)
	{
		if (cache != null)
		{
			return cache.getFileName(fromUri);
		}
		return "";
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent bindIntent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the low-importance "audio_cache" channel on Android O and later, hidden on the lock
	 * screen and without badge, lights or vibration. Attaches statusListener to the active map and
	 * registers each of the four receivers once, guarded by null checks.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				channelName,
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Keeps the map created by the field initializer; only a null or EMPTY map is replaced.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.pabllovittar.music.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.pabllovittar.music.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.pabllovittar.music.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.example.pabllovittar.music.AudioCacheSaver.broadcast.SAVED");
			cacheFilter.addAction("com.example.pabllovittar.music.AudioCacheSaver.broadcast.CANCELLED");
			cacheFilter.addAction("com.example.pabllovittar.music.AudioCacheSaver.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, cacheFilter);
				// Reset here so the "empty means no save running" checks start from a known idle
				// state.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loadFilter = new IntentFilter("com.example.pabllovittar.music.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.example.pabllovittar.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.example.pabllovittar.music.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.example.pabllovittar.music.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
				// Same reset for loads, so the first loadFile is not mistaken for a repeat.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers go first so no reply can act on state that is being torn down. Next, any unsaved
	 * changes are handed to the saver, and finally the listeners are removed from the map, which
	 * may live on in the static cacheMaps.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Has to run before cache is set to null, because startSaving reads both the map and
		// currentKey.
		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no
	 * FILENAME extra is supplied. DOWNLOAD and DELETE read their extras and delegate. START and
	 * SET_ITEM do nothing beyond starting the service. START_NOT_STICKY asks the system not to
	 * restart the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startID)
	{
		String action = startIntent.getAction();

		if (action.equals("com.example.pabllovittar.music.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.pabllovittar.music.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = startIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0))
			{
				if ((currentKey != null) && (currentKey.length() > 0))
				{
					fileName = currentKey;
				}
			}

			boolean ifChanged = startIntent.getBooleanExtra("com.example.pabllovittar.music.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// confirmed save; without it, the save always runs.
			if (!ifChanged || hasUnsavedChanges())
			{
				saveFile(fileName);
			}
		}
		else if (action.equals("com.example.pabllovittar.music.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = startIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0))
			{
				if ((currentKey != null) && (currentKey.length() > 0))
				{
					fileName = currentKey;
				}
			}
			loadFile(fileName);
		}
		else if (action.equals("com.example.pabllovittar.music.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.pabllovittar.music.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = startIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
			boolean overwrite = startIntent.getBooleanExtra("com.example.pabllovittar.music.extra.OVERWRITE", false);
			boolean autoPlay = startIntent.getBooleanExtra("com.example.pabllovittar.music.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = startIntent.getParcelableExtra("com.example.pabllovittar.music.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals("com.example.pabllovittar.music.AudioCache.action.DELETE"))
		{
			String fromUri = startIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
			deleteFromCache(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent unbindIntent)
	{
		return true;
	}

	/**
	 * Handles replies from AudioCacheUpdater, which receives completed downloads whose map was not
	 * the active one. SAVED sends the autoplay intent if requested and broadcasts DOWNLOADED; all
	 * three replies clear the URI from pendingDownloads when it is pending and release one
	 * foreground slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent accessIntent)
		{
			String intentAction = accessIntent.getAction();

			if ("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					String toPath = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.PATH");

					boolean autoPlay = accessIntent.getBooleanExtra("com.example.pabllovittar.music.extra.AUTOPLAY", false);
					PendingIntent autoPlayIntent = accessIntent.getParcelableExtra("com.example.pabllovittar.music.extra.AUTOPLAY_INTENT");
					if (autoPlay && (autoPlayIntent != null))
					{
						try
						{
							autoPlayIntent.send();
						}
						catch (PendingIntent.CanceledException exception)
						{
							// pending intent was cancelled, just don't autoplay
						}
					}

					// Only pending URIs release a foreground slot; a URI that is not pending still
					// gets its DOWNLOADED broadcast.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// Clamped at zero; when the last slot is released, pending changes are
						// saved and stopForeground(true) removes the notification.
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader replies. sameFile is true when the reply's map name equals
	 * currentKey. Each branch acts only when the URI is non-empty and either sameFile holds or the
	 * active map already has the item, so replies for unrelated maps leave the active map
	 * untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent accessIntent)
		{
			String intentAction = accessIntent.getAction();
			String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.AUDIO_CACHE_FILENAME");
			boolean sameFile = (fileName != null) && fileName.equals(currentKey);

			if ("com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (sameFile || cache.hasItem(fromUri)))
				{
					String toPath = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

					// Marking the URI pending here lets the later DOWNLOADED, CANCELLED and ERROR
					// replies pass their isPending checks, even for a download this instance did
					// not queue.
					addPending(fromUri);

					// Broadcast now downloading
					Intent fileIntent = new Intent();
					fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.DOWNLOADING");
					fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
					fileIntent.putExtra("com.example.pabllovittar.music.extra.FROM_URI", fromUri);
					fileIntent.putExtra("com.example.pabllovittar.music.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(fileIntent);
				}
			}

			if ("com.example.pabllovittar.music.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (sameFile || cache.hasItem(fromUri))
					{
						String toPath = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.TO_PATH");
						// Flagging records that a local copy exists, and DOWNLOADED becomes the
						// item's status.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// in cache, start playing
						boolean autoPlay = accessIntent.getBooleanExtra("com.example.pabllovittar.music.extra.AUTOPLAY", false);
						PendingIntent autoPlayIntent = accessIntent.getParcelableExtra("com.example.pabllovittar.music.extra.AUTOPLAY_INTENT");
						if (autoPlay && (autoPlayIntent != null))
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException canceledException)
							{
								// pending intent might be cancelled, but that's OK, just don't autoplay
							}
						}

						// Computed before the URI is removed from the set below, since removal
						// would make isPending return false.
						boolean pending = sameFile || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						if (pending)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A reply for a map other than the active one is forwarded to
					// AudioCacheUpdater with all of the original extras plus AUDIO_CACHE_FILENAME,
					// KEY and PATH, so that map can record the download. The updater's reply is
					// handled by AudioCacheUpdaterReceiver.
					if (!sameFile)
					{
						String path = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.TO_PATH");
						if ((fileName != null) && !fileName.isEmpty() &&
							(fromUri != null) && !fromUri.isEmpty() &&
							(path != null) && !path.isEmpty())
						{
							final Intent updaterIntent = new Intent("com.example.pabllovittar.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// our cloned-intent (updaterIntent)
							// takes all extras of the original intent (accessIntent)
							if (accessIntent != null)
							{
								updaterIntent.putExtras(accessIntent.getExtras());
							}

							updaterIntent.putExtra("com.example.pabllovittar.music.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.example.pabllovittar.music.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.pabllovittar.music.extra.PATH", path);

							// fire service
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.example.pabllovittar.music.FileDownloader.broadcast.PROGRESS".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (sameFile || cache.hasItem(fromUri)))
				{
					long progressBytes = accessIntent.getLongExtra("com.example.pabllovittar.music.extra.PROGRESS_BYTES", 0);
					long totalBytes = accessIntent.getLongExtra("com.example.pabllovittar.music.extra.TOTAL_BYTES", 0);

					String toPath = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.TO_PATH");
					// Takes the file name after the last separator for the notification text,
					// trying '/' first and '\\' second. Example: "/music/cache/track.mp3" gives
					// "track.mp3"; a path without either separator is used whole; a null path
					// leaves the text empty.
					int index;

					// file name part of the path
					String filename = "";
					if (toPath != null)
					{
						index = toPath.lastIndexOf('/');
						if (index < 0)
						{
							index = toPath.lastIndexOf('\\');
						}

						if (index >= 0)
						{
							filename = toPath.substring(index + 1);
						}
						else
						{
							filename = toPath;
						}
					}

					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Posting with the same id as the foreground notification updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.pabllovittar.music.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (sameFile || cache.hasItem(fromUri)))
				{
					// The status is recorded even when the URI is not pending; only pending
					// downloads release a foreground slot.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					if (sameFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.pabllovittar.music.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (sameFile || cache.hasItem(fromUri)))
				{
					// Uses the downloader's message when one is given, otherwise the generic error
					// broadcast.
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String errorMsg = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.ERROR_MESSAGE");
					if ((errorMsg != null) && (errorMsg.length() > 0))
					{
						broadcastErrorMessage(fromUri, errorMsg);
					}
					else
					{
						broadcastError();
					}

					if (sameFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, a loaded file that is
	 * not the current one is merged with the active map and then removed from disk, from
	 * preferences lookups and from cacheMaps. Without it, only a load of currentKey is adopted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent accessIntent)
		{
			String intentAction = accessIntent.getAction();

			if ("com.example.pabllovittar.music.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0))
				{
					boolean mergeAndDelete = accessIntent.getBooleanExtra("com.example.pabllovittar.music.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (!fileName.equals(currentKey))
						{
							// merge the loaded cache with the current cache
							AudioCacheMap finalCache = getCache(fileName);
							if (finalCache != null)
							{
								finalCache.deleteListener = deleteListener;
								finalCache.statusListener = statusListener;

								if ((cache != null) && (cache != finalCache))
								{
									// take over the current cache's contents, and
									// make the merged cache the one pointed to by the current key
									finalCache.mergeFrom(cache);
								}
								// From here on, the merged map is the active map and is registered
								// under currentKey.
								cache = finalCache;

								putCache(currentKey, cache);

								// second step is to delete the file we previously loaded
								File loadedFile = getFileStreamPath(fileName);
								final String toPath = loadedFile.getAbsolutePath();
								if (loadedFile.exists())
								{
									new FileDeleter(new FileDeleter.FileDeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{
											// result is not used
										}
									}).execute(toPath);
								}

								// make sure it doesnt try to load it again
								markNotFound(AudioCacheService.this, fileName);

								// delete map from statically kept members
								if (cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}

								// Stamping the change makes the next saveIfChanged write the
								// combined map under currentKey.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						// A load for a name that is not current is not adopted here.
						if (fileName.equals(currentKey))
						{
							// loaded the current file, merge it in
							setCurrent(fileName, true);

							if (fileName.equals(pendingLoad))
							{
								pendingLoad = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);

							// Cleared only after the map is adopted, so a repeated loadFile for
							// this name was ignored while the load ran.
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				// Acts only on the load in progress; replies for other names are ignored.
				if ((fileName != null) && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				boolean mergeAndDelete = accessIntent.getBooleanExtra("com.example.pabllovittar.music.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only remembered through markNotFound, so
				// wasNotFound reports it later; otherwise the current load fails with an error
				// broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if ((fileName != null) && fileName.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				boolean mergeAndDelete = accessIntent.getBooleanExtra("com.example.pabllovittar.music.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are not reported; only a failure of the current load is
				// broadcast.
				if (!mergeAndDelete && ((fileName != null) && fileName.equals(loadingFileName)))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies for the save in progress only. Each of SAVED, CANCELLED and
	 * ERROR clears savingFileName and then starts any load that was deferred while the save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent accessIntent)
		{
			String intentAction = accessIntent.getAction();

			if ("com.example.pabllovittar.music.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName))
				{
					// Set when the save completes, so hasUnsavedChanges turns false only after a
					// confirmed write; a change made while it ran stays unsaved.
					lastSaveTime = accessIntent.getLongExtra("com.example.pabllovittar.music.extra.TIMESTAMP", 0);

					// broadcast the event of when the cache has been saved
					Intent fileIntent = new Intent();
					fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.SAVED");
					fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
					fileIntent.putExtra("com.example.pabllovittar.music.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(fileIntent);

					// Cleared before loadFile is called, because loadFile would defer the load
					// again while savingFileName is non-empty.
					savingFileName = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0))
					{
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					savingFileName = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0))
					{
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ("com.example.pabllovittar.music.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String fileName = accessIntent.getStringExtra("com.example.pabllovittar.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0))
					{
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Announces a load that was adopted, or merged into the active map.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent fileIntent = new Intent();
		fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.LOADED");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(fileIntent);
	}

	/**
	 * Sent for a cancelled load or save, carrying the file name involved.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent fileIntent = new Intent();
		fileIntent.setAction("com.example.pabllovittar.music.AudioCache.broadcast.CANCELLED");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileIntent.putExtra("com.example.pabllovittar.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(fileIntent);
	}
}
