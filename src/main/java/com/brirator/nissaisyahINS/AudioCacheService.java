package com.brirator.nissaisyahINS;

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

import static com.brirator.nissaisyahINS.CacheItem.CacheState.CANCELLED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.DOWNLOADED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.DOWNLOADING;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.ERROR;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.QUEUED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.READY;

/**
 * Bound service that owns the currently selected AudioCacheMap and coordinates the loader, saver,
 * downloader and updater services. Those services report back through local broadcasts, which the
 * inner receivers turn into state changes, counter updates and this service's own broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static, so every service instance shares the same registry. It is keyed by cache file name
	 * and created on first registration, so it stays null until something is registered.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Empty string means the current cache has no file name yet. selectCache and switchCache treat
	 * that case differently.
	 */
	private String currentFileName;			// current cache file name
	/**
	 * A load requested while a save is running is parked here. Any save result (saved, cancelled
	 * or error) for the file being saved starts the load and resets this to empty.
	 */
	private String pendingLoadFileName;		// name of file currently awaiting load

	// Map for current file
	private AudioCacheMap currentCache;

	// Handles deletion of file when an entry is removed from the currentCache
	private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
		// Invoked by the map after it removes an entry. On failure the error broadcast carries the
		// key as its FILE extra and a readable message naming the path.
		@Override
		public void onDeleteResult(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};


	// Listener to handle status change from the current DB and also from the
	// manager
	private AudioCacheControl.CacheStateListener cacheListener = new AudioCacheControl.CacheStateListener() {
		// Every state change stamps lastChangeTime. That stamp is what hasUnsavedChanges compares
		// with lastSaveTime, so removing it stops saveIfChanged from ever saving.
		@Override
		public void onStateChanged(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			// Broadcast state change
			Intent intent = new Intent();
			intent.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.brirator.nissaisyahINS.extra.STATUS", state.name());
			intent.putExtra("com.brirator.nissaisyahINS.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			// The external listener is optional and is called after the broadcast, so receivers of
			// the broadcast are notified first.
			if (listener != null)
				listener.onStateChanged(key, state);
		}
	};

	// Broadcast Manager
	LocalBroadcastManager broadcastManager;

	// listener
	private CacheStateListener listener;

	// Current filename to save
	private String saveFileName;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Results that arrive after
	 * unregistering are never seen.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	// receiver that will get results either normally or via local broadcast
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Results are ignored unless they name the file currently being saved. This keeps results
		 * from a save started earlier, or by another instance, from touching this state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				if (data != null && data.equals(saveFileName))
				{
					// lastSaveTime is only advanced on a successful save, to the time it started,
					// so changes made while it ran stay unsaved. A cancelled or failed save
					// leaves the changes counted as unsaved, so the next saveIfChanged retries.
					lastSaveTime = saveStartTime;

					Intent i = new Intent();
					i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", data);
					broadcastManager.sendBroadcast(i);

					// saveFileName must be cleared, or startSaver would refuse to start another
					// save of the same file.
					saveFileName = "";

					// If something is awaiting load, perform now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						// loadFile clears pendingLoadFileName itself when the names match. The
						// assignment after it also covers the case where loadFile skipped the
						// request because that file was already loading.
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				if (data != null && data.equals(saveFileName))
				{
					broadcastCancelled(data);
					saveFileName = "";

					// If something is awaiting load, perform now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				if (data != null && data.equals(saveFileName))
				{
					broadcastError();
					saveFileName = "";

					// If something is awaiting load, perform now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	// Current filename to load
	private String loadFileName;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Results that arrive after
	 * unregistering are never seen.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	// receiver that will get results either normally or via local broadcast
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles two kinds of loader result. Normal loads are matched against currentFileName or
		 * loadFileName. Merge-and-delete loads, started by loadAndMerge, are marked by the
		 * MERGE_AND_DELETE extra.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Cache loaded
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				if (data != null && data.length() > 0)
				{
					// A merge-and-delete load never replaces the current file name. The loaded
					// cache absorbs the current one, and the loaded file is then removed from disk
					// and from the registry.
					boolean mergeAndDelete = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Load and merge cache data and delete the file
						if (data.length() > 0 && !data.equals(currentFileName))
						{
							// See if the target cache is resident
							AudioCacheMap targetCache = getCache(data);
							// This only proceeds when the loader has already placed the loaded map
							// in the registry under the loaded file name. Otherwise the result is
							// dropped without a broadcast.
							if (targetCache != null)
							{
								// Cache is resident
								if (targetCache != null)
								{
									// Listeners are moved onto the map that becomes current, so
									// delete and state callbacks keep reaching this service.
									targetCache.deleteListener = mapListener;
									targetCache.stateChangeListener = cacheListener;

									// The map in memory is merged into the loaded one, not the
									// other way round. A merge of a map with itself is skipped.
									if (targetCache != currentCache && currentCache != null)
									{
										// Current cache is a different object, merge with new one
										targetCache.mergeFrom(currentCache);
									}
									
									// The merged map is re-registered under the current file name,
									// so a later save writes the merged contents to the current
									// file.
									currentCache = targetCache;
									registerCache(currentFileName, currentCache);
								}

								// Delete source file
								final File file = getFileStreamPath(data);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onDeleted(boolean success)
										{
										}
									});
									fileDeleter.execute(path);
								}

								// Set flag so further loads don't happen
								markNotFound(AudioCacheService.this, data);
								// Remove previous cache from registry
								if (data.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(data);

								// Broadcast
								lastChangeTime = System.currentTimeMillis();

								// Receivers get a LOADED broadcast for the merged-away file name,
								// not for the current one.
								broadcastLoaded(data);
							}
						}
					}
					else
					{
						// A load for a name that is no longer current is a stale result and is
						// ignored. loadFileName also stays set in that case, so loadFile will not
						// request that name again until another load replaces it.
						if (data.equals(currentFileName))
						{
							// Switch to new cache and reload
							switchCache(data, true);

							// Loader has returned
							if (data.equals(pendingLoadFileName))
								pendingLoadFileName = "";

							// Broadcast
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(data);
							loadFileName = "";
						}
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// The file name is not checked here for merge-and-delete results. markNotFound
				// ignores a null or empty name.
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.MERGE_AND_DELETE", false);

				// A missing merge source is recorded so that loadAndMerge stops asking the loader
				// for it.
				if (mergeAndDelete)
				{
					// Normal loading is disregarded
					// Set a "file doesn't exist" flag so if another file is
					// registered the loader will not attempt to load again.
					markNotFound(AudioCacheService.this, data);
				}
				else
				{
					// Loader has returned
					if (data != null && data.equals(loadFileName))
					{
						// A missing file on a normal load is reported as a generic error with an
						// empty FILE extra.
						broadcastError();
						loadFileName = "";
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				// Loader has returned
				if (data != null && data.equals(loadFileName))
				{
					broadcastCancelled(data);
					loadFileName = "";
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String data = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.MERGE_AND_DELETE", false);

				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (!mergeAndDelete)
				{
					// Loader has returned
					if (data != null && data.equals(loadFileName))
					{
						broadcastError();
						loadFileName = "";
					}
				}
			}
		}
	}

	// file downloader receiver
	private FileDownloaderReceiver downloaderReceiver;
	// receiver that will get results either normally or via local broadcast
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Downloads are identified by FROM_URI. isResident is true when the download was started
		 * for the file that is current now. A download for another file is still handled if its
		 * URI is also an entry in the current map.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// startDownload sets AUDIO_CACHE_FILENAME to the file name that was current at that
			// moment.
			String cacheFileName = intent.getStringExtra("com.brirator.nissaisyahINS.extra.AUDIO_CACHE_FILENAME");
			boolean isResident = (cacheFileName != null && cacheFileName.equals(currentFileName));

			if ("com.brirator.nissaisyahINS.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// isResident is checked first, so currentCache.contains is skipped for
					// resident downloads.
					if (isResident || currentCache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.brirator.nissaisyahINS.extra.TO_PATH");
						currentCache.setState(fromUri, DOWNLOADING);
						// A download seen here joins the pending set even if it was started
						// elsewhere. isPending then counts it as an anchor when it finishes.
						addPending(fromUri);

						Intent i = new Intent();
						i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", fromUri);
						i.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.brirator.nissaisyahINS.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isResident || currentCache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.brirator.nissaisyahINS.extra.TO_PATH");

						currentCache.setComplete(fromUri, true);
						currentCache.setState(fromUri, DOWNLOADED);

						// Do we auto run intent when download is complete?
						if (intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// This must be read before the key is removed from pendingDownloads.
						// Computed afterwards, it would be false for non-resident downloads, and
						// activeDownloads would never be decremented for them.
						boolean isForegroundAnchor = isResident || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// Each anchor download holds one count from startForegroundNotification.
						// The foreground notification is dropped only when the count reaches zero.
						if (isForegroundAnchor)
						{
							// End of one download
							--activeDownloads;

							// The count is clamped at zero, so an unmatched completion cannot
							// leave it negative and hold foreground for the next download.
							if (activeDownloads <= 0)
							{
								// All downloads complete, stop 'foreground'
								activeDownloads = 0;

								// The cache is saved before foreground is stopped, so the save
								// request is issued while the service is still in the foreground.
								saveIfChanged();

								// Stop 'foreground' for last download complete
								stopForeground(true);
							}
						}
					}
					
					// When the download belongs to a cache file that is not current, that file is
					// updated on disk by AudioCacheUpdater. The updater gets every downloader
					// extra, plus the cache file name, key and final path.
					if (!isResident)
					{
						String toPath = intent.getStringExtra("com.brirator.nissaisyahINS.extra.TO_PATH");
						if (cacheFileName != null && cacheFileName.length() > 0 &&
							fromUri != null && fromUri.length() > 0 && toPath != null &&
							toPath.length() > 0)
						{
							// File is being downloaded from another audio cache file that is not resident
							Intent i = new Intent("com.brirator.nissaisyahINS.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								i.putExtras(intent.getExtras());

							i.putExtra("com.brirator.nissaisyahINS.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							i.putExtra("com.brirator.nissaisyahINS.extra.KEY", fromUri);
							i.putExtra("com.brirator.nissaisyahINS.extra.PATH", toPath);

							// Start updater
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Only updates the shared notification. Cache state is not changed on progress.
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isResident || currentCache.contains(fromUri))
					{
						// The byte counts are cast to int for the notification. Counts of 2^31
						// bytes or more overflow. With a total of 0, both values are 0.
						long current = intent.getLongExtra("com.brirator.nissaisyahINS.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.brirator.nissaisyahINS.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.brirator.nissaisyahINS.extra.TO_PATH");
						String destFile = "";
						if (toPath != null)
						{
							destFile = toPath;
							// The backslash is only tried when there is no '/'. For example,
							// "/a/b/c.mp3" becomes "c.mp3", and "x\\y.mp3" becomes "y.mp3".
							int nSlashIndex = destFile.lastIndexOf('/');
							if (nSlashIndex < 0)
								nSlashIndex = destFile.lastIndexOf('\\');
							if (nSlashIndex >= 0)
								destFile = destFile.substring(nSlashIndex + 1);
						}
						Notification notification = getNotificationBuilder()
							.setContentText(destFile)
							.setProgress((int) total, (int) current, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isResident || currentCache.contains(fromUri))
					{
						currentCache.setState(fromUri, CANCELLED);

						// Same rule as on completion. Only resident or pending downloads hold a
						// foreground count to release.
						if (isResident || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;
							if (activeDownloads <= 0)
							{
								// All downloads complete or failed
								activeDownloads = 0;

								saveIfChanged();

								// Stop 'foreground'
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isResident || currentCache.contains(fromUri))
					{
						// The state is set to ERROR before the broadcast, so receivers that query
						// the cache see the new state.
						currentCache.setState(fromUri, ERROR);

						// Forward the downloader's error message if there is one
						String error = intent.getStringExtra("com.brirator.nissaisyahINS.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							Intent i = new Intent();
							i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.brirator.nissaisyahINS.extra.FILE", error);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						if (isResident || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;
							if (activeDownloads <= 0)
							{
								// All downloads complete or failed
								activeDownloads = 0;

								saveIfChanged();

								// Stop 'foreground'
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// audio cache updater receiver
	private AudioCacheUpdaterReceiver updaterReceiver;
	// receiver that will get results either normally or via local broadcast
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Results from AudioCacheUpdater for downloads into a cache file that is not current. They
		 * are matched by KEY, the download URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Was a key set as downloaded?
			if ("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.brirator.nissaisyahINS.extra.PATH");
					// Do we auto run intent when download is complete?
					if (intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// Only a pending download releases a foreground count. DOWNLOADED is broadcast
					// in both branches.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							// All downloads complete, stop 'foreground'
							activeDownloads = 0;

							saveIfChanged();

							// Stop 'foreground' for last download complete
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled update only releases the pending entry and its count. Nothing is
				// broadcast.
				String key = intent.getStringExtra("com.brirator.nissaisyahINS.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							// All downloads complete or failed
							activeDownloads = 0;

							saveIfChanged();

							// Stop 'foreground'
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							// All downloads complete or failed
							activeDownloads = 0;

							saveIfChanged();

							// Stop 'foreground'
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Last change and save times
	private long lastChangeTime;
	/**
	 * hasUnsavedChanges compares the two times. They only increase, and both come from
	 * System.currentTimeMillis.
	 */
	private long lastSaveTime;
	// When the running save started
	private long saveStartTime;

	// Number of current active downloads
	private int activeDownloads;
	// Notification builder/interface
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused for every notification, so settings such as the content text carry
	 * over between builds unless set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// "audio_cache" must match the channel id created in onCreate. On Android 8 and later,
			// notifications on a channel that was never created are not shown.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private NotificationManager notificationManager;

	// Pending manual downloads
	private Set<String> pendingDownloads;

	public AudioCacheService()
	{
		super();

		currentFileName = "";
		pendingLoadFileName = "";
		// This map has no state listener. onCreate attaches cacheListener, so state changes made
		// before onCreate are not broadcast.
		currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	}

	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Every call increments activeDownloads. It is called once for each download started.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Adds a cache to the registry under the given key, or removes the key
	// if the cache is null
	public static void registerCache(String uniqueKey, AudioCacheMap cache)
	{
		// An empty or null key is ignored. It never creates the registry and never removes
		// entries.
		if (uniqueKey != null && uniqueKey.length() >  0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheRegistry != null)
			{
				if (cache != null)
					cacheRegistry.put(uniqueKey, cache);
				else
					cacheRegistry.remove(uniqueKey);
			}
		}
	}

	/**
	 * Returns null for an empty key, an unknown key, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String uniqueKey)
	{
		AudioCacheMap cache = null;
		if (uniqueKey != null && uniqueKey.length() > 0 && cacheRegistry != null)
			cache = cacheRegistry.get(uniqueKey);
		return cache;
	}

	// Flags the uniqueKey as not found in shared prefs
	private static void markNotFound(Context context, String uniqueKey)
	{
		if (uniqueKey != null && uniqueKey.length() > 0)
		{
			// Uses the same preferences name and "notfound_" prefix that loadAndMerge reads.
			// apply() writes asynchronously.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + uniqueKey, true);
					editor.apply();
				}
			}
		}
	}
	
	// Starts saving a file
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		// At most one save runs per file name. A second request for the same name is dropped until
		// a saver result clears saveFileName.
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Start save for the current cache if it isn't already being saved
			if (!fileName.equals(saveFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered before the saver starts, so the saver can fetch it from
				// the registry by file name.
				registerCache(fileName, cache);
				intent.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", fileName);
				saveFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	// Sets the current cache file to the input fileName. Check if the input
	// fileName is in the registry. If so it will use it without starting the
	// load service. Otherwise it makes a new currentCache (with reload, it
	// keeps the current one), registers it under the fileName and starts the
	// loader service. Note this method doesn't
	// check that the new load filename is different from the current one,
	// such checks should be done before calling this function.
	private void switchCache(String fileName, boolean reload)
	{
		// Is cache in registry?
		AudioCacheMap newCache = getCache(fileName);
		// The new map is registered before loadFile. The loader result is then handled by
		// switchCache through the registry branch, which merges in any changes made meanwhile.
		if (newCache == null)
		{
			// No, make new cache, unless the current one is carried over
			if (!reload || currentCache == null)
				currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.stateChangeListener = cacheListener;
			registerCache(fileName, currentCache);

			// Load the selected file
			loadFile(fileName);
		}
		else
		{
			// Use new cache
			newCache.deleteListener = mapListener;
			newCache.stateChangeListener = cacheListener;

			// Without reload, the map from the registry replaces the current one unchanged. Edits
			// in the previous map stay only in that map's registry entry.
			if (reload && currentCache != null && newCache != currentCache)
			{
				// Loads latest changes from previous cache
				newCache.mergeFrom(currentCache);
			}
			
			// Change references
			currentCache = newCache;
		}

		// Set current key
		currentFileName = fileName;
	}

	// Saves the current cache if there are changes
	private void saveIfChanged()
	{
		// Saves under currentFileName. startSaver does nothing while that name is empty.
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, currentCache);
		}
	}
	
	// Does the local cache have unsaved changes?
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	// Requests the given cache file is loaded
	final void loadFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// A repeat request for the name already loading is dropped. loadFileName is cleared
			// when the loader reports for that name, and for a normal LOADED only when it is the
			// current file.
			if (!fileName.equals(loadFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", fileName);
				loadFileName = fileName;
				startService(intent);

				// Loading current name?
				if (fileName.equals(pendingLoadFileName))
					pendingLoadFileName = "";
			}
		}
	}

	// Broadcast helpers
	final void broadcastDeleted(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", key);
		i.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", key);
		i.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is set to an empty string, so receivers always find it present.
		i.putExtra("com.brirator.nissaisyahINS.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String error, String message)
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.ERROR_MESSAGE", message);
		i.putExtra("com.brirator.nissaisyahINS.extra.FILE", error);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent i = new Intent();
		i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", fromUri);
		i.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	// Pending downloads
	final boolean isPending(String key)
	{
		// A null set means nothing is pending. The set is set back to null whenever it becomes
		// empty.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void addPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get broadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.context = getApplicationContext();
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

		// Notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels only exist from Android 8. Low importance keeps download progress
		// silent and off the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create Android 8 notification channel for file downloads
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Set default cache if it hasn't been saved
		if (currentCache == null || currentCache == AudioCacheMap.DEFAULT_CACHE)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		currentCache.stateChangeListener = cacheListener;

		// Comms with file downloader
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirator.nissaisyahINS.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brirator.nissaisyahINS.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brirator.nissaisyahINS.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brirator.nissaisyahINS.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brirator.nissaisyahINS.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Comms with file saver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the save and load names here means no result from before this instance
				// existed is matched.
				saveFileName = "";
			}
		}

		// Comms with file loader
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadFileName = "";
			}
		}

		// Comms with file updater
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Reads the action without a null check. START_NOT_STICKY means the system does not restart
	 * the service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Load existing cache using the specific filename or the current cache
		// if no filename is supplied
		String action = intent.getAction();
		if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.START"))
		{
			// Nothing to do on start
		}
		else if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
			// Without a FILENAME extra the current file is used. If both are empty, the save
			// request is ignored.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;

			boolean onlyIfChanged = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only if there are unsaved changes. Without it,
			// the save always runs.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				// Just save the current cache, this should be loaded some time previously
				saveCache(filename);
			}
		}
		else if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.LOAD_CACHE"))
		{
			// Name of file to be loaded
			String filename = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;

			loadFile(filename);
		}
		else if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.SET_ITEM"))
		{
			// Not handled
		}
		else if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.DOWNLOAD"))
		{
			// Add an item to the cache
			String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY", false);
			PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, autoPlayPendingIntent);
		}
		else if (action.equals("com.brirator.nissaisyahINS.AudioCache.action.DELETE"))
		{
			// Delete an item in the cache
			String fromUri = intent.getStringExtra("com.brirator.nissaisyahINS.extra.FROM_URI");
			deleteCache(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so saver or loader results cannot reach a service that is
	 * shutting down. The last save is then issued.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister from comms, and save file if necessary
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null)
		{
			// Listeners are detached because the map may live on in the static registry after this
			// service is gone.
			currentCache.stateChangeListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// Set the current selected audio cache file
	public final void selectCache(String fileName)
	{
		// Throws on a null name. An empty name does nothing.
		if (fileName.length() > 0)
		{
			if (currentCache != null)
			{
				if (fileName.equals(currentFileName))
					return;

				// No current name, carry the current cache over to the new one
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					// An unnamed cache is adopted by the new name. If that name is already
					// registered, the unnamed contents are merged into it.
					switchCache(fileName, true);
					return;
				}

				// Save current cache
				registerCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}

			// Change to existing or new cache
			switchCache(fileName, false);
		}
	}

	// Merge with selected audio cache file
	public final void loadAndMerge(String fileName)
	{
		if (fileName.length() > 0)
		{
			// See if load is allowed
			boolean bAllowLoad = true;
			// Names flagged by markNotFound are never requested again.
			if (fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					// See if this was set as not found
					bAllowLoad = !prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			// Merging the current file into itself is refused. The loader result comes back as
			// LOADED or FILE_NOT_FOUND with MERGE_AND_DELETE set.
			if (bAllowLoad && !fileName.equals(currentFileName))
			{
				// Request loader to send results of a merge/delete
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.brirator.nissaisyahINS.extra.FILENAME", fileName);
				intent.putExtra("com.brirator.nissaisyahINS.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	// Gets the current selected cache item
	public final CacheItem getCacheItem(String key)
	{
		if (currentCache != null)
			return currentCache.getItem(key);
		// Without a map, callers get an empty item, not null.
		return CacheItem.empty();
	}

	public final boolean hasCacheItem(String key)
	{
		if (currentCache != null)
			return currentCache.contains(key);
		return false;
	}

	public final boolean isDownloaded(String key)
	{
		if (currentCache != null)
			return currentCache.isDownloaded(key);
		return false;
	}

	public final String getCachedPath(String key)
	{
		if (currentCache != null)
			return currentCache.getCachedPath(key);
		return "";
	}

	public final String getTempPath(String key)
	{
		if (currentCache != null)
			return currentCache.getTempPath(key);
		return "";
	}

	public final String getCacheDirectory()
	{
		if (currentCache != null)
			return currentCache.getDirectory();
		return "";
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		if (currentCache != null)
			currentCache.setState(key, state);
	}

	public final void setComplete(String key, boolean success)
	{
		if (currentCache != null)
			currentCache.setComplete(key, success);
	}

	public final void setProgress(String key, int pos)
	{
		if (currentCache != null)
			currentCache.setProgress(key, pos);
	}
	
	public final void setProgressState(String key, int pos, CacheItem.CacheState state)
	{
		if (currentCache != null)
			currentCache.setProgressState(key, pos, state);
	}

	// Starts download of file to audio cache directory, and adds the resulting
	// file to the audio cache. If a cached file already exists 'overwrite'
	// determines if the file should be used or downloaded again. If auto play
	// is true then when the file has been downloaded "playIntent" is run.
	// Returns true if the item is already downloading, already cached or the
	// download was started, otherwise false is returned.
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
	{
		// Check if the file is already downloading
		if (isPending(fromUri))
			return true;

		if (currentCache != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				// Use the cached file unless overwrite is set
				if (!overwrite && currentCache.isDownloaded(fromUri))
				{
					String toPath = currentCache.getCachedPath(fromUri);
					File destinationFile = new File(toPath);
					if (destinationFile.exists())
					{
						// Already downloaded
						currentCache.setState(fromUri, READY);
						broadcastAlreadyInCache(fromUri, toPath);

						return true;
					}
				}

				// Do download if data connected
				boolean isConnected = NetworkUtils.isConnected();
				if (isConnected)
				{
					// Start foreground with the download notification
					Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
					startForegroundNotification(notification);

					// Download into directory
					currentCache.setState(fromUri, QUEUED);

					// Create directory
					File directory = new File(currentCache.getDirectory());
					//noinspection ResultOfMethodCallIgnored
					directory.mkdirs();

					// Get temp path
					String tempPath = currentCache.generateTempPath(fromUri);
					// The temp path is stored in the map, while the downloader is given the final
					// cached path.
					currentCache.setTempPath(fromUri, tempPath);

					// Start download
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", fromUri);
					intent.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", currentCache.getCachedPath(fromUri));			// Final pathname
					intent.putExtra("com.brirator.nissaisyahINS.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.brirator.nissaisyahINS.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.brirator.nissaisyahINS.extra.TIMESTAMP", System.currentTimeMillis());
					if (playIntent != null)
						intent.putExtra("com.brirator.nissaisyahINS.extra.AUTOPLAY_INTENT", playIntent);
					// The downloader always receives OVERWRITE as false, whatever the caller
					// passed.
					overwrite = false;
					intent.putExtra("com.brirator.nissaisyahINS.extra.OVERWRITE", overwrite);
					// HTML responses are rejected, so an error page is not saved as audio.
					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.brirator.nissaisyahINS.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

					startService(intent);

					// Add to pending list
					addPending(fromUri);

					return true;
				}
			}
		}
		return false;
	}

	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	public final void cancelDownload(String url)
	{
		// Cancel a running download
		if (currentCache != null)
		{
			if (url != null && url.length() > 0)
			{
				CacheItem.CacheState state = currentCache.getState(url);
				// A cancel request is only sent for items that are queued or downloading. The
				// downloader's CANCELLED broadcast then releases the pending entry.
				if (state == QUEUED || state == DOWNLOADING)
				{
					Intent intent = new Intent("com.brirator.nissaisyahINS.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", url);
					intent.putExtra("com.brirator.nissaisyahINS.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.brirator.nissaisyahINS.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}

	// Deletes a cache item
	public final boolean deleteCache(final String key)
	{
		if (currentCache != null && key != null && key.length() > 0)
		{
			// Queue delete
			if (currentCache.isDownloaded(key))
			{
				final String cachedPath = currentCache.getCachedPath(key);
				if (cachedPath != null && cachedPath.length() > 0)
				{
					File file = new File(cachedPath);
					if (file.exists())
					{
						// The map, as the service may be destroyed before the delete ends
						final AudioCacheMap cache = currentCache;
						AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
							@Override
							public void onDeleted(boolean success)
							{
								if (success)
								{
									// File deleted, reset the item
									cache.setComplete(key, false);
									cache.setState(key, READY);

									Intent i = new Intent();
									i.setAction("com.brirator.nissaisyahINS.AudioCache.broadcast.DELETED");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", key);
									i.putExtra("com.brirator.nissaisyahINS.extra.TO_PATH", cachedPath);
									broadcastManager.sendBroadcast(i);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
								}
							}
						});
						fileDeleter.execute(cachedPath);
					}
					else
					{
						// File already deleted somehow
						currentCache.setComplete(key, false);
						currentCache.setState(key, READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	// Save current cache file
	private void saveCache(String fileName)
	{
		startSaver(fileName, currentCache);
	}
}
