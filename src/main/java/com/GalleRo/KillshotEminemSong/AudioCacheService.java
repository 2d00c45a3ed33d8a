/*
 * Keeps an in-memory map of audio cache items keyed by source URI, starts their downloads and
 * deletions, and saves or loads that map as a named cache file through separate services. Work is
 * handed out by intents, and results come back as local broadcasts to four inner receivers, which
 * update the map and then rebroadcast their own AUDIO_CACHE actions for the UI. The shared state
 * is the current, saving, loading and queued file names, which decide whether a returning result
 * still applies; a download counter plus a pending-key set keep the service in the foreground
 * while downloads run; and change and save timestamps decide whether a save is needed. A static
 * registry lets other components reach a map object by its file name. onCreate must run before any
 * other method, because it creates the broadcast manager and the notification channel.
 */
package com.GalleRo.KillshotEminemSong;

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

public class AudioCacheService extends Service implements CacheStatusListener {

	/**
	 * Registry of cache maps by cache file name, created lazily by registerCacheMap. It is static
	 * so the same map objects stay reachable across components and service instances. startSaving
	 * puts only the file name into the save intent, so the map is registered here first.
	 */
	private static Map<String,AudioCacheMap>		cacheMaps;
	/**
	 * Name of the cache file the in-memory cacheMap belongs to; empty means none has been chosen.
	 * Download intents carry it, and the downloader receiver compares it to tell whether a result
	 * belongs to this map.
	 */
	String										currentFileName = "";
	/**
	 * Extra listener that cacheListener forwards each status change to after broadcasting it;
	 * skipped when null.
	 */
	private							CacheStatusCallback			statusListener;
	private							String						savingFileName;		// name of file that cacheMap is currently in process of being saved
	/**
	 * All three times are in milliseconds. The map counts as unsaved while lastChangeTime >
	 * lastSaveTime. For example, a change at 1000, a save started at 1200, then a change at 1300:
	 * when the save finishes lastSaveTime becomes 1200, which is less than 1300, so the map still
	 * needs saving.
	 */
	private							long						lastSaveTime;
	private							long						saveStartTime;
	private							long						lastChangeTime;
	private							String						loadingFileName;	// name of file that cacheMap is currently in process of being loaded
	/**
	 * File to load once the save in progress finishes; the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR. Empty means nothing is waiting.
	 */
	private							String						queuedFileName = "";

	private							FileDownloaderReceiver		downloaderReceiver;
	private							AudioCacheSaverReceiver		saverReceiver;
	private							AudioCacheLoaderReceiver	loaderReceiver;
	private							AudioCacheUpdaterReceiver	updaterReceiver;
	private							NotificationCompat.Builder	notificationBuilder;
	/**
	 * Count of downloads this service holds the foreground for. download() increments it, and each
	 * result decrements it, with a floor of 0. Reaching 0 saves the map if it changed and leaves
	 * the foreground.
	 */
	private							int							activeDownloads;
	/**
	 * Keys whose downloads were started here or reported as DOWNLOADING. It is null when empty, so
	 * every reader goes through isPendingDownload or checks for null.
	 */
	private							Set<String>					pendingDownloads;
									/**
									 * Set in onCreate; every broadcast helper uses it, so none of
									 * them may run before onCreate.
									 */
									LocalBroadcastManager		localBroadcastManager;
	private							NotificationManager			notificationManager;

	/**
	 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * message is built from the path.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean bSuccess) {
			if (bSuccess) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Java runs field initializers in the order they are written, so mapListener above is already
	 * set when this map is built; moving this line above it would pass null. The status callback
	 * is attached later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Stamps the change time, so the next saveIfChanged writes the map, then broadcasts
	 * STATUS_CHANGE with the status name and key.
	 */
	private CacheStatusCallback cacheListener = new CacheStatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.SampleDev.KillshotEminemSong.extra.STATUS", status.name());
			intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Null or empty names are ignored. ConcurrentHashMap accepts no null values, so a null map is
	 * turned into removal of that name.
	 */
	public static void registerCacheMap (String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing is registered under it.
	 */
	public static AudioCacheMap getCacheMap (String fileName) {
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				cacheMap = cacheMaps.get(fileName);
			}
		}
		return cacheMap;
	}

	// files known not to exist are remembered in shared preferences, so this survives the service being killed

	// already checked; don't check it again, it doesn't exist
	static boolean isMarkedNotFound (Context context, String key) {
		boolean result = false;
		if (key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return result;
	}

	/**
	 * Only ever sets the flag to true; nothing here clears it. apply() updates the in-memory
	 * preferences at once and writes to disk in the background.
	 */
	private static void markNotFound (Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// use Editor to enter preferences
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}

		}
	}

	/**
	 * Saves under currentFileName only when the map changed since the last finished save. When
	 * there is no current file, startSaving rejects the empty name and nothing happens.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			long now = System.currentTimeMillis();
			String fileName = currentFileName;
			startSaving(fileName, cacheMap);
		}
	}

	/**
	 * Rejects an empty name, a null map, and the file that is already being saved. saveStartTime
	 * is recorded so the SAVED result can mark the map saved only up to that moment.
	 * ContextCompat.startForegroundService calls startForegroundService on API 26 and later, and
	 * startService before that.
	 */
	private void startSaving (String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save start
	 * counts as saved.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Builds the builder once on the "audio_cache" channel created in onCreate. The same builder
	 * backs the foreground notification and the progress updates, and its setters change it in
	 * place for later builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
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

	/**
	 * Duplicate keys collapse, because this is a set.
	 */
	private void addPendingDownload (String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * All outgoing broadcasts carry CATEGORY_DEFAULT, and an intent filter matches only when it
	 * lists every category of the intent, so receivers must add that category to their filters.
	 * This error has an empty FILE and no message.
	 */
	final void broadcastGenericError () {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The message goes in ERROR_MESSAGE, and the key goes in FILE.
	 */
	final void broadcastErrorMessage (String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * LOADED, CANCELLED and SAVED identify the cache file by FILENAME, while the per-item
	 * broadcasts use FROM_URI and TO_PATH.
	 */
	final void broadcastLoaded (String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled (String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved (String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent whenever a download is reported finished, including repeats for the same key from the
	 * updater path.
	 */
	final void broadcastDownloaded (String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", key);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted (String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", key);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Acts only on results for the file named in savingFileName; results for any other name are
	 * ignored. Each outcome clears savingFileName so another save can start, then starts a queued
	 * load. Only SAVED moves lastSaveTime, so after a cancel or an error the map stays unsaved and
	 * saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamped with the time the save started, so a change made while it ran
					// still counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						// Cleared after the call as well, because loadFile leaves it set when the
						// same file is already loading.
						queuedFileName = "";
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled save is broadcast as CANCELLED with the file name, the same action a
				// cancelled load uses.
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// The save failure is rebroadcast without the file name or a message.
					broadcastGenericError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records finished downloads into a cache file
	 * other than the current one (started from FileDownloaderReceiver). Only SAVED rebroadcasts
	 * the download. All three outcomes give back a download slot, but only if the key is still
	 * pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.PATH");
					// The autoplay request travels with the update, so playback can start when the
					// download has been recorded.
					if (intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone; nothing to do
							}
						}
					}
					// If the downloader receiver already released this key, it is no longer
					// pending, so only the DOWNLOADED broadcast is repeated and the counter is
					// left alone.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// Pairs with the increment in download(). The floor at 0 keeps an extra
						// result from driving the count negative: -1 becomes 0.
						activeDownloads--;
						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;
							saveIfChanged();
							// true also removes the download notification.
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader. A LOADED marked MERGE_AND_DELETE folds another file's
	 * map into the current one. A plain LOADED completes a load of the current or the loading
	 * file. CANCELLED and ERROR matter only for the file being loaded, and FILE_NOT_FOUND either
	 * remembers a missing merge source or ends the load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// loading the current file or merging to cache or deleting a file
					boolean shouldBroadcast = false;
					if (intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.MERGE_AND_DELETE", false)) {
						// Only a file other than the current one can be merged and deleted.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// merge the current cacheMap into the loaded one and delete the cache file
							AudioCacheMap existingCacheMap = getCacheMap(fileName);
							if (existingCacheMap != null) {
								if (existingCacheMap != null) {
									existingCacheMap.deleteCallback = mapListener;
									existingCacheMap.statusCallback = cacheListener;
									if (existingCacheMap != cacheMap && cacheMap != null) {
										existingCacheMap.mergeFrom(cacheMap);
									}
									// The merged map becomes the live map, and it is registered
									// under the current name so the next save of the current file
									// writes it.
									cacheMap = existingCacheMap;
									registerCacheMap(currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. Deletion runs as a background task whose result
								// is ignored.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onFileDeleted(boolean success) {
										}
									});
									task.execute(path);
								}
								// Remembered, so isMarkedNotFound reports this file as gone from
								// now on.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									// Only the old name is dropped; the same map object stays
									// registered under currentFileName.
									cacheMaps.remove(fileName);
								}
								shouldBroadcast = true;
							}
						}
					} else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
						// Merges anything recorded in memory during the load into the loaded map;
						// a load of another file switches to that file.
						setCurrentFile(fileName, fileName.equals(currentFileName));
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						shouldBroadcast = true;
						// Cleared only after setCurrentFile. If that call finds no registered map,
						// its own loadFile still sees this name as loading and skips it instead of
						// loading the same file again.
						loadingFileName = "";
					}
					if (shouldBroadcast) {
						// Marks the map changed, so the next saveIfChanged writes the loaded or
						// merged state.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				// A cancel for a load that has since been replaced by another is ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				// A missing merge source is only remembered; this is not an error for the user. A
				// missing file for a normal load ends that load with a generic error.
				if (intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastGenericError();
					loadingFileName = "";
				}
			} else if ("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
				// Errors while loading a merge source are dropped quietly.
				if (!intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
					broadcastGenericError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from FileDownloader. Each action is applied only when the download was
	 * started for the current cache file, or its key already exists in the current map. A
	 * DOWNLOADED result for another file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			boolean isNewFile = false; // the download belongs to the current cache file
			String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.AUDIO_CACHE_FILENAME");
			// True when the AUDIO_CACHE_FILENAME stamped by download() equals the current file
			// name. That is false for an empty or missing name unless the current name is empty
			// too.
			if (fileName != null && fileName.equals(currentFileName)) {
				isNewFile = true;
			}
			if ("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isNewFile || cacheMap.hasItem(key) ) {
						String path = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Marked pending, so a repeat download() of the same key returns early
						// instead of starting it again.
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isNewFile || cacheMap.hasItem(key) ) {
						String path = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH");
						// Set to cached before the status changes, so anything reacting to the
						// status change already sees the item as cached.
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone; nothing to do
								}
							}
						}
						// Computed before the key is removed from the pending set below, because
						// the removal would make isPendingDownload false.
						boolean bCleanup = isNewFile || isPendingDownload(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (bCleanup) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								// no active downloads
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
					// update the cache file this download belongs to:
					if (!isNewFile) {
						String path = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.KEY", key);
							updateIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isNewFile || cacheMap.hasItem(key) ) {
						// Both byte counts default to 0 when they are missing.
						long progressBytes = intent.getLongExtra("com.SampleDev.KillshotEminemSong.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.SampleDev.KillshotEminemSong.extra.TOTAL_BYTES", 0);
						String subText = "";
						String path = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH");
						if (path != null) {
							// show only the file name part of the path
							subText = path;
							// Keeps the text after the last '/', or after the last '\' when there
							// is no '/'. For example, "/x/audio/a.mp3" becomes "a.mp3"; a path
							// with neither separator is shown whole.
							int pos = subText.lastIndexOf('/');
							if (pos < 0) pos = subText.lastIndexOf('\\');
							if (pos >= 0) {
								subText = subText.substring(pos+1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(subText)
								.setProgress((int) totalBytes,(int) progressBytes,false)
								.build();
						// Uses the same id as startForeground in download(), so progress replaces
						// the foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isNewFile || cacheMap.hasItem(key) ) {
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						// The slot is released only for downloads of the current file or keys
						// still pending, the same rule the DOWNLOADED branch uses.
						if (isNewFile || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isNewFile || cacheMap.hasItem(key) ) {
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is forwarded under the key;
						// otherwise the generic error is sent.
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastGenericError();
						}
						if (isNewFile || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new binder built around this instance, through which bound clients call the
	 * public methods directly.
	 */
	@Override
	public IBinder onBind (Intent intent) {
		return new LocalServiceBinder<>(this);
	}

	/**
	 * Sets up the notification channel, the cache directory, the map's status callback and the
	 * four local receivers. Each receiver is registered only if it is not set yet.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The channel is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // create service notification channel
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Cached files go under the app's external cache, or its internal one when there is none.
		File externalCache = getExternalCacheDir();
		// Static, so it is shared by every map. For example, the path ends up as the external
		// cache directory plus "/audio".
		AudioCacheMap.directory = new File(externalCache != null ? externalCache : getCacheDir(), "audio").getPath();

		// Replaces a map that is missing or is the EMPTY one, then attaches cacheListener so
		// status changes are broadcast.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusCallback = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter downloadIntentFilter = new IntentFilter("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.DOWNLOADING");
			downloadIntentFilter.addAction("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.SampleDev.KillshotEminemSong.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Starts with no save and no load in progress, so every saver and loader result is
				// ignored until a save or load is requested.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.SampleDev.KillshotEminemSong.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no results reach a service that is being torn down.
	 * saveIfChanged then starts the saver with the map in the static registry. Finally the map's
	 * callbacks are detached, because the registry may keep the map alive after this instance is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the current file
	 * when no name is given. With START_NOT_STICKY, a killed service is not restarted just to
	 * receive a null intent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.START")) {
			// nothing to do beyond starting the service
		} else if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.SAVE_CACHE")) {
			// save cacheMap to storage
			String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, an unchanged map is not saved; without it, a save is always
			// attempted.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.LOAD_CACHE")) {
			// load cacheMap from storage
			String fileName = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			loadFile(fileName);
		} else if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.SET_ITEM")) {
			// no-op
		} else if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.SampleDev.KillshotEminemSong.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		return true;
	}

	private void broadcastDownloading (String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", key);
		intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe: a null key or an empty set gives false.
	 */
	final boolean isPendingDownload (String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Same as download() with no overwrite and no autoplay.
	 */
	public final boolean enqueueDownload (String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached on disk, or when a download was
	 * started. Returns false when there is no map, the key is empty, or NetworkPolicy forbids
	 * downloads. The counter is raised and the foreground entered before any checks, so every exit
	 * gives the slot back.
	 */
	public final boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(key)) {
			// already downloading
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				if (!overwrite) {
					// A cache hit counts only if the file still exists on disk; otherwise the
					// download goes ahead.
					if (cacheMap.isCached(key)) {
						String filePath = cacheMap.getFilePath(key);
						File file = new File(filePath);
						if (file.exists()) {
							cacheMap.setStatus(key, CacheItem.Status.READY);
							Intent intent = new Intent();
							intent.setAction("com.SampleDev.KillshotEminemSong.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", key);
							intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH", filePath);
							localBroadcastManager.sendBroadcast(intent);
							// On a cache hit, autoplay fires at once, because no download result
							// will come to trigger it.
							if (autoplay && autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone; nothing to do
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
							return true;
						}
					}
				}
				if (NetworkPolicy.isDownloadAllowed()) {
					cacheMap.setStatus(key, CacheItem.Status.QUEUED);
					// The current file name travels with the download, so FileDownloaderReceiver
					// can tell whether the result belongs to the map that is current when it
					// arrives.
					String fileName = currentFileName;
					new File(cacheMap.getDirectory()).mkdirs();
					// The target path is stored in the map before the intent is built, because
					// TO_PATH is read back from the map.
					String urlFileName = cacheMap.createFilePath(key);
					cacheMap.setPath(key, urlFileName);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FROM_URI", key);
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TO_PATH", cacheMap.getFilePath(key));
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUDIO_CACHE_FILENAME", fileName);
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.SampleDev.KillshotEminemSong.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.SampleDev.KillshotEminemSong.extra.OVERWRITE", false);
					// Tells the downloader that a text/html response is not acceptable.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.SampleDev.KillshotEminemSong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
					// Started as well as bound, so the results still arrive after the screen unbinds.
					startService(new Intent(this, AudioCacheService.class).setAction("com.SampleDev.KillshotEminemSong.AudioCache.action.START"));
					// Added only after the downloader starts, so a failure on an earlier path
					// leaves the key free to retry.
					addPendingDownload(key);
					return true;
				}
			}
		}
		// Nothing started: the count taken above is given back.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Skips a null or empty name, and the file that is already loading. A different name replaces
	 * loadingFileName, so the receiver then ignores CANCELLED and ERROR results for the earlier
	 * one.
	 */
	final void loadFile (String fileName) {
		// :fileName: is the name of the new file (not the old file we're switching from)
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.SampleDev.KillshotEminemSong.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	// save cacheMap to file
	// skipped if the same file is already being saved
	final void saveFile (String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * With no map registered for the name, a fresh map replaces the current one without merging,
	 * is registered, and is loaded. Otherwise the registered map is adopted, and the current map
	 * is merged into it only when bMerge is true. Either way the name becomes the current file.
	 */
	final void setCurrentFile (String fileName, boolean bMerge) {
		// if we already have a cacheMap for this file, retrieve it
		AudioCacheMap existingCacheMap = getCacheMap(fileName);
		if (existingCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = cacheListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			existingCacheMap.deleteCallback = mapListener;
			existingCacheMap.statusCallback = cacheListener;
			if (bMerge && cacheMap != null && existingCacheMap != cacheMap) {
				existingCacheMap.mergeFrom(this.cacheMap);
			}
			cacheMap = existingCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Each of these setters does nothing while there is no map, as after onDestroy.
	 */
	public final void setProgress (String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemStatus (String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setCached (String key, boolean bCached) {
		if (cacheMap != null) {
			cacheMap.setCached(key, bCached);
		}
	}

	/**
	 * Returns true when a deletion was started, the item was marked uncached because its file was
	 * already gone, or the item has an empty path. Returns false when there is no map, the key is
	 * empty, NetworkPolicy forbids it, or the item is not cached. Only the background deletion
	 * broadcasts DELETED or an error.
	 */
	public final boolean deleteCachedFile(final String key) {
		boolean bResult = false;
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				if (NetworkPolicy.isDownloadAllowed()) {
					if (cacheMap.isCached(key)) {
						final String filePath = cacheMap.getFilePath(key);
						if (filePath != null && filePath.length() > 0) {
							File file = new File(filePath);
							if (file.exists()) {
								FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onFileDeleted(boolean bSuccess) {
										if (bSuccess) {
											cacheMap.setCached(key, false);
											cacheMap.setStatus(key, CacheItem.Status.READY);
											broadcastDeleted(key, filePath);
										} else {
											broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
										}
									}
								};
								FileDeleteTask task = new FileDeleteTask(callback);
								task.execute(filePath);
								return true;
							} else {
								// The file is already missing, so the item is marked uncached and
								// READY right away, without a broadcast.
								cacheMap.setCached(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
							}
						}
						bResult = true;
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map.
	 */
	public final CacheItem getItem(final String key) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(key);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean hasItem (final String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.hasItem(key);
		}
		return result;
	}

	public final boolean isCached (final String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(key);
		}
		return result;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getFilePath(final String key) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFilePath(key);
		}
		return result;
	}
}
