/*
 * Keeps a process-wide registry of AudioCacheMap objects keyed by file name, treats one of them as
 * the current cache, and drives separate loader, saver, updater and downloader services by
 * starting them with intents and listening for their local broadcasts. Each result is re-broadcast
 * under this service's own AudioCache actions, so clients listen in one place. savingFilename,
 * loadingFilename and queuedFilename keep saves and loads of the same file from overlapping.
 * activeDownloads and pendingUrls decide when the service leaves the foreground. lastChangeTime,
 * lastSaveTime and saveStartTime decide whether a save is needed. onCreate must run before
 * anything broadcasts, since it sets broadcastManager and registers the receivers.
 */
package com.dramelix.SebastianYatraSinInternet;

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

// An Android Service which handles saving, loading and downloading of an AudioCacheMap.
public class AudioCacheService extends Service implements CacheStatusCallback {

	// Caches registered by file name.
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Puts a cache into the static registry under a file name, or removes the entry when cache is
	 * null. The map is created on first use. An empty or null name is ignored, so nothing can be
	 * registered under "".
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null both for an unknown name and before any cache has ever been registered, since
	 * the map does not exist yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	// The downloaded file of a URL in the shared cache, audio_cache.dat; null when it holds none.
	static String getDownloadedPath(String url) {
		// Only the entry registered under exactly this name is consulted, whatever the current
		// file happens to be.
		AudioCacheMap cache = getCache("audio_cache.dat");
		return (cache != null && cache.isCached(url)) ? cache.getPath(url) : null;
	}

	// Times of the last change to the current cache, of the last completed save and of the
	// start of the save in progress.
	private long lastSaveTime;
	/**
	 * isChangedSinceSave compares lastChangeTime with lastSaveTime. Both start at zero, so a fresh
	 * service reports no change until an item status changes or a load completes.
	 */
	private long lastChangeTime;
	private long saveStartTime;

	/**
	 * Reads the flag written by markNotFound from the preferences file named after this class,
	 * under the key "notfound_" plus the file name. The caller must pass a non-null name; an empty
	 * one yields false.
	 */
	static boolean wasNotFound(Context context, String filename) {
		if (filename.length() <= 0) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(
			AudioCacheService.class.getSimpleName(),
			Context.MODE_PRIVATE
		);
		return (prefs != null) && prefs.getBoolean("notfound_" + filename, false);
	}
	/**
	 * Writes the flag in the background through apply(). Nothing in this class ever sets it back
	 * to false.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(
			AudioCacheService.class.getSimpleName(),
			Context.MODE_PRIVATE
		);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Assigned in onCreate. Every broadcast method goes through it, so none of them can run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	// Number of downloads started here; the service leaves the foreground once it drops to zero.
	private int activeDownloads;
	/**
	 * Assigned in onCreate and used to post progress updates under the same id as the foreground
	 * notification, so each update replaces that notification.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One builder is created lazily and reused. Each call changes it in place, so a value set for
	 * one download, such as its progress, stays until something overwrites it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			final Context context = getApplicationContext();
			// The channel id matches the channel that onCreate creates on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(
				context, "audio_cache"
			).setContentTitle(
				getString(R.string.status_downloading)
			).setCategory(
				NotificationCompat.CATEGORY_SERVICE
			).setSmallIcon(
				android.R.drawable.stat_sys_download
			).setTicker(
				""
			).setOnlyAlertOnce(
				true
			).setOngoing(
				true
			).setShowWhen(
				false
			);
		}
		return notificationBuilder;
	}

	/**
	 * Name of the file whose save is in progress, or "" when there is none. Save results for any
	 * other name are ignored.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose load is in progress, or "" when there is none. loadCache drops a
	 * second request for the same name.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * A load held back because that file was being saved. The saver receiver starts it once the
	 * save ends.
	 */
	private String queuedFilename = "";
	/**
	 * Name the current cache is registered under. startDownload tags each download with it, so the
	 * downloader receiver can tell which cache a broadcast belongs to.
	 */
	String currentFilename = "";
	/**
	 * When nothing is registered under the name, an empty cache becomes current, is registered,
	 * and its load starts; the cache stays empty until LOADED arrives. That LOADED calls this
	 * method again with merge. If the registry entry has been replaced by then, the interim cache
	 * and anything it gathered, such as downloads, is merged into the replacement. Otherwise the
	 * listeners are moved onto the registered cache before it becomes current.
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(deleteListener);
			currentCache.statusListener = statusCallback;
			registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			if (merge && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;
		}
		currentFilename = filename;
	}
	/**
	 * Turns AudioCacheLoader results into AudioCache broadcasts. The MERGE_AND_DELETE extra marks
	 * a load of another file meant only to be folded into the current cache, as opposed to a load
	 * that replaces it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				// The merge path returns early, so none of the normal-load bookkeeping below
				// applies to it.
				if (intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.MERGE_AND_DELETE", false)) {
					boolean success = false;
					// Merge the current cache into the loaded one and keep the loaded one as the
					// current cache, registered under the current file name.
					if (filename.length() > 0 && !filename.equals(currentFilename)) {
						final AudioCacheMap cache = getCache(filename);
						if (cache != null) {
							cache.deleteListener = deleteListener;
							cache.statusListener = statusCallback;
							if (cache != currentCache && currentCache != null) {
								cache.merge(currentCache);
							}
							currentCache = cache;
							// The merged object is registered under the current name, so it is
							// what getCache(currentFilename) returns from now on.
							registerCache(currentFilename, currentCache);
							// The loaded cache file has been merged; delete it and remember
							// that it's gone.
							final File cacheFile = getFileStreamPath(filename);
							final String cachePath = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override public void onDeleteFinished(boolean result) {
									}
								}).execute(cachePath);
							}
							// After this, wasNotFound(filename) reports true for the imported
							// file.
							markNotFound(AudioCacheService.this, filename);
							// Dropping the imported name leaves the merged cache reachable only
							// through the current file name.
							if (filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							success = true;
						}
					}
					// Nothing is broadcast when the loaded file is the current one or has no
					// registered cache, so a caller waiting for LOADED does not get one.
					if (success) {
						lastChangeTime = System.currentTimeMillis(); // Mark the cache as changed
						broadcastLoaded(filename);
					}
					return;
				}
				// Only a load of the current file swaps in a new cache. Merging keeps whatever the
				// interim cache collected while the load ran.
				if (filename.equals(currentFilename)) {
					setCurrentFile(filename, true);
					if (filename.equals(queuedFilename)) {
						queuedFilename = "";
					}
					lastChangeTime = System.currentTimeMillis(); // Mark the cache as changed
					broadcastLoaded(filename);
					loadingFilename = "";
				} else if (filename.equals(loadingFilename)) {
					// Another file's load has ended too, so a later request for it runs.
					loadingFilename = "";
				}
				return;
			}
			// Cancellations are reported only for the load this service started. A stale broadcast
			// for another file is ignored.
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// A merge source that does not exist is only flagged for wasNotFound. A missing
			// current file is reported as a generic error and leaves the empty interim cache in
			// place.
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				// Errors from a merge-and-delete load are dropped without any broadcast.
				if (intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
	 * current one. Each outcome takes the URL off pendingUrls. If the URL was tracked, it also
	 * lowers the download count, and the last one saves and leaves the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.PATH");
				if (intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", false)) {
					// Launch the intent which requests autoplay.
					final PendingIntent pendingIntent =
						intent.getParcelableExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							// A cancelled PendingIntent is ignored; the download is still counted
							// as finished.
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// Example: with activeDownloads at 2, the first SAVED brings it to 1 and the
				// service stays in the foreground. The second brings it to 0, which saves if
				// anything changed and calls stopForeground(true), removing the notification.
				if (isPendingUrl(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						// Clamping keeps an extra result broadcast from leaving the count
						// negative, so the next download still brings it back up to 1.
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				} else {
					// Untracked keys are still announced as downloaded, but the count is left
					// alone because it was already lowered when the URL left pendingUrls.
					broadcastDownloaded(key, path);
				}
				return;
			}
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isPendingUrl(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isPendingUrl(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results. Every outcome for the file being saved clears
	 * savingFilename and starts any load that was waiting for that save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				// A change made while the file was being written counts as unsaved.
				lastSaveTime = saveStartTime;
				broadcastSaved(filename);
				savingFilename = "";
				// The waiting load runs only now that the file is fully written or the save has
				// been abandoned.
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}
			// lastSaveTime is left unchanged here, so the cache still counts as changed and the
			// next saveCurrentIfChanged tries the save again.
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				broadcastCancelled(filename);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}
			if ("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				broadcastError();
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}
		}
	}
	/**
	 * Handles FileDownloader events. Each event carries the cache file name its download was
	 * started with, and isCurrentCache is true when that name matches currentFilename. Events
	 * tagged with another file are acted on only if the current cache also holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache = (filename != null && filename.equals(currentFilename));
			if ("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				// currentCache is non-null here: it is set at construction, and onDestroy
				// unregisters this receiver before setting it to null.
				if (!isCurrentCache && !currentCache.contains(url)) {
					return;
				}
				// Indicate status DOWNLOADING for the specified item.
				final String path = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH");
				currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
				// The set ignores a URL that is already present, so a URL that startDownload
				// already added is stored once.
				addPendingUrl(url);
				broadcastDownloading(url, path);
				return;
			}
			if ("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				// A download tagged with another file whose URL is not in the current cache skips
				// the branch below, so it keeps this value (false) and the count is not touched.
				boolean mustDecrement = isCurrentCache;
				if (isCurrentCache || currentCache.contains(url)) {
					// Indicate status DOWNLOADED for the specified item.
					final String path = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH");
					currentCache.setCached(url, true);
					currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
					// A download tagged with another cache file autoplays and is reported once,
					// by the updater's SAVED broadcast below.
					if (isCurrentCache && intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", false)) {
						final PendingIntent pendingIntent =
							intent.getParcelableExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Example: a download tagged with another file, whose URL is in the current
					// cache and pending, is counted down here. Its URL then leaves pendingUrls, so
					// the updater's later SAVED finds isPendingUrl false and does not count it
					// down a second time.
					mustDecrement = isCurrentCache || isPendingUrl(url);
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (isCurrentCache) {
						broadcastDownloaded(url, path);
					}
					if (mustDecrement) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// Every extra of the downloader broadcast is copied, so the autoplay flag and
				// intent travel with it. Then the file name, KEY and PATH are set explicitly.
				if (!isCurrentCache) {
					// Let AudioCacheUpdater record the download in the cache file it belongs to.
					final String path = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH");
					if (filename == null || filename.length() <= 0) {
						return;
					}
					if (url == null || url.length() <= 0) {
						return;
					}
					if (path == null || path.length() <= 0) {
						return;
					}
					final Intent updaterIntent = new Intent(
						"com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.action.SET_DOWNLOADED",
						null,
						getApplicationContext(),
						AudioCacheUpdater.class
					);
					if (intent != null) {
						updaterIntent.putExtras(intent.getExtras());
					}
					updaterIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUDIO_CACHE_FILENAME", filename);
					updaterIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.KEY", url);
					updaterIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PATH", path);
					ContextCompat.startForegroundService(
						AudioCacheService.this,
						updaterIntent
					);
				}
				return;
			}
			// Progress is shown only for downloads of the current cache or for URLs it holds.
			if ("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (!isCurrentCache && !currentCache.contains(url)) {
					return;
				}
				// Show the current download progress in the notification bar.
				final long progressBytes =
					intent.getLongExtra("com.dramelix.SebastianYatraSinInternet.extra.PROGRESS_BYTES", 0L);
				final long totalBytes =
					intent.getLongExtra("com.dramelix.SebastianYatraSinInternet.extra.TOTAL_BYTES", 0L);
				// The label is the last path segment of TO_PATH, found by looking for '/' first
				// and then '\\'. Example: "/x/y/song.mp3" becomes "song.mp3"; a path with neither
				// separator is shown whole.
				String fileName = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH");
				if (fileName == null) {
					fileName = "";
				} else {
					int lastSlash = fileName.lastIndexOf('/');
					if (lastSlash < 0) {
						lastSlash = fileName.lastIndexOf('\\');
					}
					if (lastSlash >= 0) {
						fileName = fileName.substring(lastSlash + 1);
					}
				}
				// This is a determinate bar whose maximum is totalBytes and whose position is
				// progressBytes.
				Notification notification =
				getNotificationBuilder().setContentText(
						fileName
					).setProgress(
						(int)totalBytes,
						(int)progressBytes,
						false
					).build();
				notificationManager.notify(
					R.id.audio_download_notification,
					notification
				);
				return;
			}
			// The status becomes CANCELLED for any URL the current cache holds, but the count
			// changes only for downloads this service is tracking.
			if ("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (!isCurrentCache && !currentCache.contains(url)) {
					return;
				}
				// Indicate status CANCELLED for the specified item.
				currentCache.setStatus(url, CacheItem.Status.CANCELLED);
				boolean mustDecrement = isCurrentCache || isPendingUrl(url);
				if (mustDecrement) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			// A non-empty message is sent along with the URL as FILE. Otherwise a generic error
			// with an empty FILE is sent.
			if ("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (!isCurrentCache && !currentCache.contains(url)) {
					return;
				}
				// Indicate status ERROR for the specified item.
				currentCache.setStatus(url, CacheItem.Status.ERROR);
				// Report the error.
				final String errorMessage = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorFor(url, errorMessage);
				} else {
					broadcastError();
				}
				boolean mustDecrement = isCurrentCache || isPendingUrl(url);
				if (mustDecrement) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	// URLs whose downloads this service is tracking.
	private Set<String> pendingUrls;
	/**
	 * Returns false for a null URL, or when no download is tracked.
	 */
	final boolean isPendingUrl(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	// Broadcast a generic error.
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}
	/**
	 * In this class, file is always an item key (a URL), never a disk path.
	 */
	final void broadcastErrorFor(String file, String errorMessage) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILE", file);
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Broadcast notification of the completion of a cache save.
	final void broadcastSaved(String key) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", key);
		broadcastManager.sendBroadcast(savedIntent);
	}

	// Broadcast notification of the completion of a cache load which was used to update/merge
	// the current cache.
	final void broadcastLoaded(String key) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", key);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	// Broadcast status change for a cache item.
	final void broadcastStatusChange(String key, CacheItem.Status status) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.STATUS", status.name());
		statusIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILE", key);
		broadcastManager.sendBroadcast(statusIntent);
	}

	// Broadcast that a cache save or load was cancelled.
	final void broadcastCancelled(String key) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", key);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	// Notify others that a new file has been downloaded and added to the cache.
	final void broadcastDownloaded(String from, String to) {
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", from);
		downloadedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	// Broadcast that a download has started.
	private final void broadcastDownloading(String from, String to) {
		final Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", from);
		downloadingIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(downloadingIntent);
	}

	// Notify others that a file has been deleted and removed from the cache.
	final void broadcastDeleted(String from, String to) {
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", from);
		deletedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	// A callback method for handling the completion of an item deletion.
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		@Override public void onDeleteResult(final String from, final String to, final boolean result) {
			if (!result) {
				broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
				return;
			}
			broadcastDeleted(from, to);
		}
	};

	// The current AudioCacheMap
	AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

	// Save the current cache to its file on disk, if it has changed since the last save.
	private void saveCurrentIfChanged() {
		// Runs when the download count reaches zero and in onDestroy. startSave ignores an empty
		// name, so nothing is saved before a current file is chosen.
		if (isChangedSinceSave()) {
			saveCache(currentFilename);
		}
	}
	/**
	 * Example: a change at 1000 and a save started at 1200 that completes give 1000 > 1200, which
	 * is false. A later change at 1300 makes it true again.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	// Notified by the current cache whenever the status of one of its items changes.
	private StatusListener statusListener;
	/**
	 * Attached to each cache that becomes current. Every change stamps lastChangeTime, which makes
	 * the next saveCurrentIfChanged write the file.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override public void onStatusChanged(final String key, final CacheItem.Status status) {
			// Note the time; broadcast the status change outside this service
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			// Hand off to the listener (if we have one) for this service
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	// The binder providing access to this service.
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // We want to receive a call to onRebind
	}

	// Sets up the notification channel, the current cache and the broadcast receivers.
	@Override
	public void onCreate() {
		// broadcastManager and notificationManager are assigned first because the receivers and
		// the channel setup below depend on them.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(
			Context.NOTIFICATION_SERVICE
		);
		// Channels exist only from Android O on. This one is low importance, with no lights,
		// vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Make sure there is a current cache in case a download occurs before a load, and
		// listen for its status changes.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(deleteListener);
		}
		currentCache.statusListener = statusCallback;

		// Receive download, progress and result notifications from FileDownloader.
		if (downloaderReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// We want a receiver to receive save results from AudioCacheSaver so we can notify our
		// client about the completion of cache saving.
		if (saverReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from "" rather than null means no save counts as in progress.
				savingFilename = "";
			}
		}

		// Create a converse receiver to receive loaded notifications from AudioCacheLoader.
		if (loaderReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// We want a receiver to receive update results from AudioCacheUpdater so we can
		// notify our client about the completion of saving an updated cache.
		if (updaterReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	// Unregister the receivers, save if needed and release the current cache.
	@Override
	public void onDestroy() {
		// The receivers go first, so no late broadcast reaches currentCache after it is set to
		// null below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the latest data if necessary
		saveCurrentIfChanged();

		// Drop the cache's references back to this service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Start downloading the given URL into the current cache, unless it's already there.
	public final boolean startDownload(
			final String url,
			final boolean overwriteCachedFile,
			final boolean autoplay,
			final PendingIntent pendingIntent
	) {
		// Returns true when the URL is already downloading, when a cached file exists, or when a
		// download starts. Returns false when there is no current cache, the URL is empty, or
		// there is no connection; none of these cases broadcasts anything.
		if (isPendingUrl(url)) { // Already downloading
			return true;
		}
		if (currentCache != null && url != null && url.length() > 0) {
			String path;
			// An item flagged as cached whose file no longer exists falls through and is
			// downloaded again.
			if (!overwriteCachedFile && currentCache.isCached(url)) {
				// Use the cached file
				path = currentCache.getPath(url);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(url, CacheItem.Status.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction("com.dramelix.SebastianYatraSinInternet.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", url);
					cachedIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(cachedIntent);
					return true;
				}
			}
			if (ConnectivityChecker.isAvailable()) { // One last sanity check before downloading starts
				// Initiate file downloading. The counter is raised and the service put in the
				// foreground only for a download that starts; its DOWNLOADED, CANCELLED or ERROR
				// broadcast brings the count back down.
				final Notification notification =
					getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				currentCache.setStatus(url, CacheItem.Status.QUEUED);
				// The folder is created first, so the downloader has somewhere to write the file.
				File folder = new File(currentCache.getFolder());
				folder.mkdirs();
				// Recording the generated name makes getPath return the same path that is sent as
				// TO_PATH.
				path = currentCache.makeFilename(url);
				currentCache.setFilename(url, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", url);
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TO_PATH", currentCache.getPath(url));
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", autoplay);
				// This tag is what later sets isCurrentCache in FileDownloaderReceiver. If the
				// current file changes before the download finishes, its result takes the
				// other-cache path.
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				downloadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(
					"com.dramelix.SebastianYatraSinInternet.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes
				);
				startService(downloadIntent);
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}

	// Delete the specified item's file from disk and mark the item as no longer cached.
	public final boolean deleteItem(final String key) {
		// Check for reasons to abort
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}
		if (!ConnectivityChecker.isAvailable()) {
			return false;
		}
		if (!currentCache.isCached(key)) {
			return false;
		}
		final String path = currentCache.getPath(key);
		if (path != null && path.length() > 0) {
			final File pathFile = new File(path);
			if (pathFile.exists()) {
				final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					// Runs after the asynchronous delete. Only success clears the cached flag and
					// resets the status, so a failed delete leaves the item marked cached.
					@Override public void onDeleteFinished(boolean result) {
						if (result) {
							currentCache.setCached(key, false);
							currentCache.setStatus(key, CacheItem.Status.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorFor(key, getString(R.string.unable_to_delete_file,path));
						}
					}
				});
				task.execute(path);
			} else {
				// The file is already gone; just reset the item.
				currentCache.setCached(key, false);
				currentCache.setStatus(key, CacheItem.Status.READY);
			}
		}
		return true;
	}

	// Save the current cache to the specified file on disk.
	final void saveCache(final String filename) {
		startSave(filename, currentCache);
	}
	/**
	 * Registers the cache under the target name before the saver starts, so getCache(filename)
	 * returns it while the save runs. A save of a different name while one is running replaces
	 * savingFilename, and the first save's result is then ignored.
	 */
	private void startSave(final String filename, final AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if (filename.equals(savingFilename)) {
			return;
		}
		final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saverIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", filename);
		savingFilename = filename;
		// Recording the start time, rather than the finish time, lets a change made during the
		// save still count as unsaved.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(
			AudioCacheService.this,
			saverIntent
		);
	}

	/**
	 * Requests for a file that is already loading are dropped. Requests for a file that is being
	 * saved are deferred, not dropped.
	 */
	final void loadCache(final String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			return;
		}
		// A load of the file being saved waits until the save ends, so it never reads a file
		// that is half written.
		if (filename.equals(savingFilename)) {
			queuedFilename = filename;
			return;
		}
		final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loadIntent);
		// Clears the queue when this load is the one that was waiting.
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}
	/**
	 * These accessors delegate to the current cache. After onDestroy sets it to null, they return
	 * neutral values: false, CacheItem.empty() or "".
	 */
	public final boolean hasItem(String key) {
		if (currentCache != null) {
			return currentCache.contains(key);
		}
		return false;
	}
	public final CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean isItemCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}
	// The path of the named file inside the cache folder.
	public final String getCachePath(String filename) {
		// Resolves against the shared cache folder. Example: "list.dat" becomes the absolute path
		// of list.dat inside that folder.
		return new File(AudioCacheMap.getFolder(), filename).getAbsolutePath();
	}
	public final String getItemPath(String key) {
		if (currentCache != null) {
			return currentCache.getPath(key);
		}
		return "";
	}
	/**
	 * Same as startDownload, with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean enqueueDownload(final String url) {
		return startDownload(url, false, false, null);
	}
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}
	public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setCached(key, flag);
		}
	}
	public final void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	// Handles the actions sent with startService().
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Every branch returns START_NOT_STICKY, so the system does not restart the service with a
		// null intent after killing it.
		final String action = intent.getAction();

		// START only starts the service or keeps it running; it does nothing else.
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}

		// Save the current cache
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.SAVE_CACHE")) {
			String filename =
				intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
			if (filename == null || filename.length() <= 0) {
				if (currentFilename == null || currentFilename.length() <= 0) {
					return START_NOT_STICKY;
				}
				filename = currentFilename;
			}

			// ONLY_IF_CHANGED defaults to false, so a plain request always saves. Like LOAD_CACHE,
			// a missing name falls back to currentFilename.
			final boolean onlyIfChanged =
				intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isChangedSinceSave()) {
				saveCache(filename);
			}

			return START_NOT_STICKY;
		}

		// Load a cache
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.LOAD_CACHE")) {
			String filename =
				intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME");
			if (filename == null || filename.length() <= 0) {
				if (currentFilename == null || currentFilename.length() <= 0) {
					return START_NOT_STICKY;
				}
				filename = currentFilename;
			}

			loadCache(filename);

			return START_NOT_STICKY;
		}

		// SET_ITEM is accepted but has no effect.
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}

		// Perform a download with the specified parameters
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
				intent.getParcelableExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY_INTENT");
			// The result is discarded, so a download that cannot start produces no broadcast here.
			startDownload(url, overwrite, autoplay, pendingIntent);

			return START_NOT_STICKY;
		}
		if (action.equals("com.dramelix.SebastianYatraSinInternet.AudioCache.action.DELETE")) {
			// The item key is read from the FROM_URI extra, the same extra that DOWNLOAD uses for
			// the URL.
			final String key = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI");
			deleteItem(key);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
