/*
 * Runs an Android service that keeps a map from audio URLs to cache items, downloads those files
 * through a separate downloader service, and persists the map to named cache files through
 * separate saver, loader and updater services. Requests arrive as start intents or as direct calls
 * from bound clients. Results come back as local broadcasts caught by four inner receivers, which
 * update item states and rebroadcast them under AudioCache actions. Maps are registered by
 * filename in a static table, so switching files or merging can reuse a map without reloading it.
 * savingFilename and loadingFilename block duplicate saves and loads until the matching result
 * arrives, and foregroundCount keeps the service in the foreground while downloads are pending.
 */
package com.tortaFen;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate registers the result receivers and onDestroy unregisters them and saves a changed map,
 * so every save, load and download result is handled only between those two calls.
 */
public class AudioCacheService extends Service
implements CacheStatusListener
{
	/**
	 * Name of the cache file whose map is in cacheMap; empty means no file chosen yet, in which
	 * case setCurrentFile adopts the first name without saving anything first.
	 */
	private String currentFilename = "";
	/**
	 * Read by the saver receiver, which starts a load of this name once the running save ends in
	 * any way; cleared whenever that name's load is started or finishes.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Name of the save in progress, empty when none; a second save of the same name is ignored
	 * until a SAVED, CANCELLED or ERROR broadcast for it clears this.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, empty when none; guards startLoader against starting the same
	 * load twice.
	 */
	private String loadingFilename;
	/**
	 * Millisecond times compared by isChanged; lastChangedTime comes from status changes and
	 * loads, lastSavedTime from the SAVED broadcast's TIMESTAMP extra.
	 */
	private long lastSavedTime, lastChangedTime;
	/**
	 * Given to every AudioCacheMap this service creates or adopts, turning each delete outcome
	 * into a DELETED broadcast or an ERROR broadcast with the path in the message.
	 */
	private AudioCacheMap.DeleteListener cacheMapCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String key, final String path, boolean deleted)
		{
			if(deleted) {
				notifyDeleted(key, path);
			} else {
				notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map in use. onDestroy sets it to null, and most public methods test for null so that a
	 * destroyed service answers with neutral defaults.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(1024, cacheMapCallback);
	/**
	 * URLs whose download has been started or reported as running and has not yet finished; set to
	 * null when it becomes empty, so reads go through isDownloading.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheStatusListener.StatusListener statusListener;
	/**
	 * Installed on the current map; each change stamps lastChangedTime, which marks the map as
	 * needing a save, and broadcasts the state name with the key.
	 */
	private CacheStatusListener.StatusListener cacheStatusListener = new CacheStatusListener.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.tortaFen.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.tortaFen.extra.STATUS", status.name());
			intent.putExtra("com.tortaFen.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Raised once per download that startDownload starts and lowered by the finishing broadcasts;
	 * when it reaches zero the service saves if changed and leaves the foreground. It is clamped
	 * at zero.
	 */
	private int foregroundCount;
	/**
	 * Built once and reused, so each progress update replaces the text and bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through it and stays
	 * inside the process.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Each bind gets a new ServiceBinder built around this instance, giving clients access to the
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the notification channel, a map and the four receivers; the channel must exist on
	 * API 26 and later before startDownload posts its foreground notification on it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// download progress stays quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already builds a map; this replaces a null map or the shared EMPTY
		// one so that later calls never write into EMPTY.
		if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			this.cacheMap = new AudioCacheMap(1024, cacheMapCallback);
		}
		// Attaching the listener here makes every state change in the current map produce a
		// STATUS_CHANGE broadcast and a lastChangedTime stamp.
		cacheMap.statusListener = cacheStatusListener;
		// Each receiver is registered only while its field is null, and onDestroy nulls the fields
		// after unregistering, so one instance never registers a receiver twice.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tortaFen.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.tortaFen.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.tortaFen.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.tortaFen.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.tortaFen.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tortaFen.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.tortaFen.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.tortaFen.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starting empty lets the first save pass startSaver's duplicate check whatever
				// its name.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tortaFen.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.tortaFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.tortaFen.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.tortaFen.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tortaFen.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.tortaFen.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.tortaFen.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the action; START and SET_ITEM only get the service started. START_NOT_STICKY
	 * keeps the system from restarting the service after it kills it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.tortaFen.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if(action.equals("com.tortaFen.AudioCache.action.SAVE_CACHE"))
		{
			// Save the current AudioCacheMap with the indicated cache filename (intent extra String filename).
			String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file; if both are empty,
			// startSaver returns without saving.
			if(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
			// the last finished save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.tortaFen.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}
		}
		else if(action.equals("com.tortaFen.AudioCache.action.LOAD_CACHE"))
		{
			// Load from the indicated cache filename (intent extra String filename).
			String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
			// Same fallback as for saving; startLoader then ignores an empty name or the name
			// already loading.
			if(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoader(filename);
		}
		else if(action.equals("com.tortaFen.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if(action.equals("com.tortaFen.AudioCache.action.DOWNLOAD"))
		{
			// Download the indicated URL to the AudioCacheMap's cache directory.
			String fromUri = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
			// OVERWRITE forces a new download even when the file exists; AUTOPLAY and its
			// PendingIntent travel with the download and are sent once it is reported done.
			boolean overwrite = intent.getBooleanExtra("com.tortaFen.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.tortaFen.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.tortaFen.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.tortaFen.AudioCache.action.DELETE"))
		{
			// Delete the indicated cache file that has been previously downloaded.
			String fromUri = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
			// The boolean result of the delete is not used by this path.
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Each call raises foregroundCount, and all calls use the same notification id, so the system
	 * shows one notification however many downloads run.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under currentFilename only when isChanged holds; with an empty current name startSaver
	 * does nothing.
	 */
	private void saveIfChanged()
	{
		if(isChanged())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Registers the map under the name in the static table and passes only the name and a start
	 * time to the saver service.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		// A second save of the name already saving is dropped. A save of another name replaces
		// savingFilename, after which the earlier save's result no longer matches and is ignored
		// by the saver receiver.
		if((filename == null) || (filename.length() <= 0) || (cacheMap == null) || (filename.equals(savingFilename))) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		intent.putExtra("com.tortaFen.extra.TIMESTAMP", System.currentTimeMillis());
		savingFilename = filename;
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	final void startLoader(String filename)
	{
		// A load of the name already in loadingFilename is ignored. loadingFilename is cleared on
		// LOADED, and on CANCELLED, FILE_NOT_FOUND or ERROR only outside merge-and-delete.
		if((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {
			return;
		}
		// Unlike the saver, the loader is started with plain startService.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// The started load consumes a pending load of the same name so the saver receiver does not
		// start it again.
		if(filename.equals(pendingLoadFilename)) {
			pendingLoadFilename = "";
		}
	}

	/**
	 * Ignores an empty or unchanged name. With a current file, its map is saved under its own name
	 * and the switch runs without merge, so the old entries stay with the old file; with no
	 * current file the switch asks to merge. Example: current a, new b: a is saved, then b's
	 * registered map is adopted, or an empty map is made current while b loads.
	 */
	public final void setCurrentFile(String filename)
	{
		if(filename.length() <= 0) {
			return;
		}
		if(cacheMap != null)
		{
			if(filename.equals(currentFilename)) {
				return;
			}
			if((currentFilename != null) && (currentFilename.length() > 0)) {
				saveCurrent();
			} else {
				switchCacheMap(filename, true);
				return;
			}
		}
		switchCacheMap(filename, false);
	}
	/**
	 * Registers the map before saving so the static table holds it under the current name even if
	 * startSaver rejects a duplicate save.
	 */
	private void saveCurrent()
	{
		putCacheMap(currentFilename, cacheMap);
		saveCache(currentFilename);
	}
	/**
	 * With no registered map for the filename, a fresh empty map becomes current at once and a
	 * load is started. The LOADED broadcast then calls back here with merge true, so entries
	 * gathered meanwhile are merged into the loaded map.
	 */
	private void switchCacheMap(String filename, boolean merge)
	{
		// Looks the name up in the static table, where startSaver, earlier switches and loads
		// register maps.
		AudioCacheMap audioCacheMap = getCacheMap(filename);
		if(audioCacheMap == null)
		{
			cacheMap = new AudioCacheMap(1024, cacheMapCallback);
			cacheMap.statusListener = cacheStatusListener;
			putCacheMap(filename, cacheMap);
			startLoader(filename);
		}
		else
		{
			// Re-attaches this service's listeners, since a registered map may carry none or the
			// listeners of an earlier instance.
			audioCacheMap.deleteListener = cacheMapCallback;
			audioCacheMap.statusListener = cacheStatusListener;
			// The incoming map takes in the outgoing map's entries; skipped when both are the same
			// object.
			if(merge && (cacheMap != null) && (audioCacheMap != cacheMap)) {
				audioCacheMap.merge(cacheMap);
			}
			cacheMap = audioCacheMap;
		}
		currentFilename = filename;
	}
	/**
	 * Static, so it is shared by all instances in the process and outlives onDestroy; created
	 * lazily as a ConcurrentHashMap, which refuses null keys and values, hence the checks in
	 * putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMapsByName;
	/**
	 * Asks the loader for another cache file with MERGE_AND_DELETE; the LOADED handler merges the
	 * current map into it, makes it current and deletes the file. Skipped for an empty name, the
	 * current name or a name already marked not found. loadingFilename is not set, so repeated
	 * calls are not suppressed here.
	 */
	public final void mergeAndDeleteFile(String filename)
	{
		if((filename.length() <= 0) || isMarkedNotFound(this, filename) || filename.equals(currentFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		intent.putExtra("com.tortaFen.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}
	/**
	 * An empty or null name is ignored; a null map removes the name's entry instead of storing it.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if(cacheMapsByName == null) {
			cacheMapsByName = new ConcurrentHashMap<>();
		}
		if(cacheMapsByName != null)
		{
			if(cacheMap != null) {
				cacheMapsByName.put(filename, cacheMap);
			} else {
				cacheMapsByName.remove(filename);
			}
		}
	}
	/**
	 * Returns null for an empty or null name, for an unregistered name, and before the first
	 * putCacheMap creates the table.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if((filename == null) || (filename.length() <= 0) || (cacheMapsByName == null)) {
			return null;
		}
		return cacheMapsByName.get(filename);
	}

	/**
	 * Returns the same 1024 that each AudioCacheMap constructor call in this class receives.
	 */
	static int getCacheMapSize()
	{
		return 1024;
	}

	private boolean isChanged()
	{
		// Any status change stamps lastChangedTime, and only a finished save stamps lastSavedTime,
		// with the time that save started, so a change made while it runs is still newer.
		return (lastChangedTime > lastSavedTime);
	}

	/**
	 * Backed by a set, so adding a URL already pending changes nothing.
	 */
	private void addPendingDownload(String fromUrl)
	{
		if(pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUrl);
	}

	final boolean isDownloading(String fromUrl)
	{
		return ((pendingDownloads != null) && (fromUrl != null) && pendingDownloads.contains(fromUrl));
	}

	/**
	 * Starts a download without overwrite or autoplay and returns startDownload's result.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}
	/**
	 * Built once as an ongoing, low-key notification; later calls change the same builder, so the
	 * last content text and progress set carry into the next build unless reset.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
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
	 * Returns true when the URL is already pending, when it is cached and its file exists, or when
	 * a download starts; false when the service is inactive, the URL is empty or caching is not
	 * allowed. Example: a cached URL whose file was removed fails the existence check and falls
	 * through to a new download.
	 */
	public final boolean startDownload(final String fromUrl, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isDownloading(fromUrl)) {
			return true;
		}
		String toPath;
		if(cacheMap == null)
		{
			// Inactive.
		}
		else if((fromUrl == null) || (fromUrl.length() <= 0))
		{
			// Not a URL.
		}
		else if(!overwrite && cacheMap.isCached(fromUrl) && new File(toPath = cacheMap.getPath(fromUrl)).exists())
		{
			// toPath is assigned inside the condition only after the first two tests pass; a
			// present file just sets READY and reports ALREADY_IN_CACHE.
			cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
			notifyAlreadyInCache(fromUrl, toPath);
			return true;
		}
		else if(CacheSettings.isCacheAllowed())
		{
			// Only a download that starts puts the service in the foreground, so each raise of
			// foregroundCount is matched by the finishing broadcast that lowers it.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			// QUEUED is set before the downloader starts; DOWNLOADING comes later from the
			// downloader's own broadcast.
			cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
			new File(cacheMap.getDirectory()).mkdirs();
			// The map builds and stores the file path first, so TO_PATH is read back from the map
			// rather than computed twice.
			cacheMap.setFilePath(fromUrl, cacheMap.createFilePath(fromUrl));
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.tortaFen.extra.FROM_URI", fromUrl);
			toPath = cacheMap.getPath(fromUrl);
			intent.putExtra("com.tortaFen.extra.TO_PATH", toPath);
			intent.putExtra("com.tortaFen.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.tortaFen.extra.AUTOPLAY", autoplay);
			// Tags the download with the file current now, so the receiver can tell whether its
			// result belongs to the map that is current when it arrives.
			intent.putExtra("com.tortaFen.extra.AUDIO_CACHE_FILENAME", currentFilename);
			long timestamp = System.currentTimeMillis();
			intent.putExtra("com.tortaFen.extra.TIMESTAMP", timestamp);
			if(autoplayIntent != null) {
				intent.putExtra("com.tortaFen.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.tortaFen.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.tortaFen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			// Added after the downloader starts; from then on isDownloading makes repeat calls for
			// this URL return true at once.
			addPendingDownload(fromUrl);
			return true;
		}
		return false;
	}
	/**
	 * Sends CANCEL only while the item is QUEUED or DOWNLOADING; pendingDownloads and
	 * foregroundCount are updated later by the CANCELLED broadcast, not here.
	 */
	public final void cancelDownload(String fromUrl)
	{
		if(cacheMap == null)
		{
			// Service inactive.
		}
		else if((fromUrl == null) || (fromUrl.length() <= 0))
			{
				// Not a URL.
			}
		else
		{
			CacheItem.CacheState cacheState = cacheMap.getState(fromUrl);
			if((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
			{
				Intent intent = new Intent("com.tortaFen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.tortaFen.extra.FROM_URI", fromUrl);
				long timestamp = System.currentTimeMillis();
				intent.putExtra("com.tortaFen.extra.TIMESTAMP", timestamp);
				intent.putExtra("com.tortaFen.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once a cached item is handled, false when inactive, empty, not allowed or not
	 * cached. A missing file is marked unavailable and READY at once with no DELETED broadcast; an
	 * existing file is removed by a CacheDeleteTask whose callback updates state.
	 */
	public final boolean deleteCachedFile(final String fromUrl)
	{
		if(cacheMap == null)
		{
			// Service inactive.
		}
		else if((fromUrl == null) || (fromUrl.length() <= 0))
			{
				// Not a URL.
			}
		else if(!CacheSettings.isCacheAllowed())
		{
			// Cache not permitted.
		}
		else if(!cacheMap.isCached(fromUrl))
		{
			// Not in the cache.
		}
		else
		{
			final String path = cacheMap.getPath(fromUrl);
			// An empty stored path returns true without changing the item's state.
			if((path == null) || (path.length() <= 0)) { return true; }
			if(!new File(path).exists())
			{
				cacheMap.setAvailable(fromUrl, false);
				cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
			}
			else
			{
				CacheDeleteTask cacheDeleteTask = new CacheDeleteTask(new CacheDeleteTask.DeleteCallback()
				{
					@Override
					public final void onComplete(boolean result)
					{
						// The item becomes unavailable and READY only on success; a failure leaves
						// its state unchanged and reports an error naming the path.
						if(result)
						{
							cacheMap.setAvailable(fromUrl, false);
							cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
							notifyDeleted(fromUrl, path);
						}
						else
						{
							notifyErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				cacheDeleteTask.execute(path);
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below answer with neutral defaults, such as an empty string, false or
	 * CacheItem.empty(), when cacheMap is null after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		if(cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getCacheItem(String key)
	{
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String key)
	{
		if(cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final boolean isCached(String key)
	{
		if(cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final void setItemAvailable(String key, boolean available)
	{
		if(cacheMap != null) {
			cacheMap.setAvailable(key, available);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(cacheMap != null) {
			cacheMap.setState(key, status);
		}
	}

	public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		if(cacheMap != null) {
			cacheMap.setProgressAndState(key, progress, status);
		}
	}

	public final String getItemPath(String key)
	{
		if(cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemTempPath(String key)
	{
		if(cacheMap != null) {
			return cacheMap.getTempPath(key);
		}
		return "";
	}

	/**
	 * Unregisters the receivers first so no late result changes state, then saves a changed map
	 * before cacheMap is dropped; the SAVED result of that save reaches no receiver of this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cacheMap != null)
		{
			// Detaching the listeners keeps a map still held in the static table from calling back
			// into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Handles results from the updater service, which records downloads for cache files other than
	 * the current one. SAVED sends any autoplay intent and broadcasts DOWNLOADED; every action
	 * clears a pending URL and lowers foregroundCount.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.tortaFen.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.KEY");
				if((fromUrl == null) || (fromUrl.length() <= 0)) {
					return;
				}
				String toPath = intent.getStringExtra("com.tortaFen.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.tortaFen.extra.AUTOPLAY", false);
				if(autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.tortaFen.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null)
					{
						try
						{
							// A CanceledException means the PendingIntent can no longer be sent;
							// the download result is still processed.
							autoplayIntent.send();
						}
						catch(PendingIntent.CanceledException ignored) {}
					}
				}
				if(isDownloading(fromUrl))
				{
					if(pendingDownloads != null)
					{
						// Nulling the empty set keeps the invariant that pendingDownloads is null
						// or non-empty.
						pendingDownloads.remove(fromUrl);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					notifyDownloaded(fromUrl, toPath);
					// Clamping to zero keeps more finishes than starts from leaving a negative
					// count.
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						// Saving before leaving the foreground persists the states set by the
						// finished downloads.
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					notifyDownloaded(fromUrl, toPath);
				}
			}
			else if("com.tortaFen.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.KEY");
				if((fromUrl == null) || (fromUrl.length() <= 0)) return;
				if(isDownloading(fromUrl))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUrl);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.tortaFen.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.KEY");
				if( (fromUrl == null) || (fromUrl.length() <= 0)) { return; }
				if(isDownloading(fromUrl))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUrl);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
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
	 * Handles downloader events. isCurrentFile compares the file tagged at download start with the
	 * file current now, and each event acts on the map only when that matches or the current map
	 * holds the URL.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{ 
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			boolean downloading = false;
			String action = intent.getAction(); 
			String filename = intent.getStringExtra("com.tortaFen.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (filename != null) && filename.equals(currentFilename);
			// Only one action can match, so this separate check and the chain after it never both
			// run for one broadcast.
			if("com.tortaFen.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
				if((fromUrl != null) && (fromUrl.length() > 0) && (isCurrentFile || cacheMap.contains(fromUrl)))
				{
					String toPath = intent.getStringExtra("com.tortaFen.extra.TO_PATH");
					cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);
					// Adding the URL here also counts a download that startDownload did not
					// record, such as one started for a file that is no longer current.
					addPendingDownload(fromUrl);
					notifyDownloading(fromUrl, toPath);
				}
			}
			if("com.tortaFen.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
				if((fromUrl == null) || (fromUrl.length() <= 0))
				{
					// Not a URL.
				}
				else
				{
					if(isCurrentFile || cacheMap.contains(fromUrl))
					{
						String toPath = intent.getStringExtra("com.tortaFen.extra.TO_PATH");
						// Marks the file available and DOWNLOADED; setState reaches the status
						// listener, which broadcasts the change and marks the map for saving.
						cacheMap.setAvailable(fromUrl, true);
						cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.tortaFen.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.tortaFen.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ignored) {}
							}
						}
						// downloading decides whether this finish lowers foregroundCount: true
						// when the tag matches the current file or the URL was pending.
						if(isCurrentFile || isDownloading(fromUrl)) { downloading = true; }
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUrl);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						notifyDownloaded(fromUrl, toPath);
						if(downloading)
						{
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Let the updater record downloads that belong to another cache file.
					if(!isCurrentFile)
					{
						String toPath = intent.getStringExtra("com.tortaFen.extra.TO_PATH");
						// Needs a cache name, URL and path; the updater gets all the original
						// extras plus the cache name, KEY and PATH that its broadcasts report
						// back. When the current map also holds the URL, both this branch and the
						// one above run.
						if((filename != null) && (filename.length() > 0) && (fromUrl.length() > 0) && (toPath != null) && (toPath.length() > 0))
						{
							Intent updaterIntent = new Intent("com.tortaFen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.tortaFen.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.tortaFen.extra.KEY", fromUrl);
							updaterIntent.putExtra("com.tortaFen.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.tortaFen.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
				if((fromUrl != null) && (fromUrl.length() > 0))
				{
					if(isCurrentFile || cacheMap.contains(fromUrl))
					{
						// Both byte counts default to 0 when the extras are missing.
						long progressBytes = intent.getLongExtra("com.tortaFen.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.tortaFen.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.tortaFen.extra.TO_PATH");
						int lastSlashIx;
						String subText = "";
						if(toPath != null)
						{
							subText = toPath;
							// Shows only the file name: /data/cache/abc.mp3 gives abc.mp3, a
							// backslash is tried when no slash exists, and a path with neither is
							// shown whole.
							lastSlashIx = toPath.lastIndexOf('/');
							if(lastSlashIx < 0) {
								lastSlashIx = toPath.lastIndexOf('\\');
							}
							if(lastSlashIx >= 0) {
								subText = toPath.substring(lastSlashIx + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(subText)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Same id as startForeground, so this replaces the foreground
						// notification's content.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.tortaFen.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
				if((fromUrl != null) && (fromUrl.length() > 0))
				{
					if(isCurrentFile || cacheMap.contains(fromUrl))
					{
						// CANCELLED is set for any matching URL, but the counter is lowered only
						// when downloading is true.
						cacheMap.setState(fromUrl, CacheItem.CacheState.CANCELLED);
						if(isCurrentFile || isDownloading(fromUrl)) { downloading = true; }
						if(downloading)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUrl);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.tortaFen.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.tortaFen.extra.FROM_URI");
				if((fromUrl != null) && (fromUrl.length() > 0))
				{
					if(isCurrentFile || cacheMap.contains(fromUrl))
					{
						cacheMap.setState(fromUrl, CacheItem.CacheState.ERROR);
						// A non-empty ERROR_MESSAGE is forwarded as is; without one, notifyError
						// sends an ERROR with an empty FILE.
						String errorMessage = intent.getStringExtra("com.tortaFen.extra.ERROR_MESSAGE");
						if((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.tortaFen.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.tortaFen.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							notifyError();
						}
						if(isCurrentFile || isDownloading(fromUrl)) { downloading = true; }
						if(downloading)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUrl);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if(foregroundCount <= 0)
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
	}

	/**
	 * Handles loader results. Plain loads touch the map only when the file is current;
	 * merge-and-delete loads fold the current map into the loaded one. Failures are reported only
	 * for the load recorded in loadingFilename.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{ 
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.tortaFen.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				if((filename != null) && (filename.length() > 0))
				{
					// Acts only when the file is not current and its loaded map is registered in
					// the static table.
					if(intent.getBooleanExtra("com.tortaFen.extra.MERGE_AND_DELETE", false))
					{
						boolean deleted = false;
						if(filename.length() > 0)
						{
							boolean isCurrentFile = filename.equals(currentFilename);
							if(!isCurrentFile)
							{
								AudioCacheMap audioCacheMap = getCacheMap(filename);
								if(audioCacheMap != null) {
									audioCacheMap.deleteListener = cacheMapCallback;
									audioCacheMap.statusListener = cacheStatusListener;
									// The current map's entries go into the loaded map, which
									// becomes current and is registered under currentFilename,
									// replacing the old object there.
									if((audioCacheMap != cacheMap) && (cacheMap != null)) {
										audioCacheMap.merge(cacheMap);
										cacheMap = audioCacheMap;
										putCacheMap(currentFilename, cacheMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory; the delete runs through CacheDeleteTask and
									// its result is ignored.
									File cacheFile = getFileStreamPath(filename);
									final String cacheFilePath = cacheFile.getAbsolutePath();
									if(cacheFile.exists())
									{
										CacheDeleteTask cacheDeleteTask = new CacheDeleteTask(new CacheDeleteTask.DeleteCallback()
										{
											@Override
											public final void onComplete(boolean result) {}
										});
										cacheDeleteTask.execute(cacheFilePath);
									}
									// Marked not found so mergeAndDeleteFile skips this name from
									// now on, and removed from the table so getCacheMap no longer
									// returns it.
									markNotFound(AudioCacheService.this, filename);
									if(filename.length() > 0)
									{
										if(cacheMapsByName != null) {
											cacheMapsByName.remove(filename);
										}
									}
									deleted = true;
								}
							}
						}
						if(deleted)
						{
							// Stamping the change makes the merged map count as unsaved, so the
							// next saveIfChanged writes it.
							lastChangedTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					}
					else
					{
						// A normal load of another file than the current one stays registered under
						// its name, for a later setCurrentFile.
						if(filename.equals(currentFilename))
						{
							// With merge true the registered loaded map takes in entries gathered
							// while it loaded. If no map is registered, switchCacheMap calls
							// startLoader again, which is ignored because loadingFilename still
							// equals the name; clearing it afterwards keeps that order.
							switchCacheMap(filename, true);
							if(filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangedTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFilename = "";
						}
						else if(filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}
			else if("com.tortaFen.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Cancellation.
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				// Only the load in progress is reported; a stale cancellation for another name is
				// ignored.
				if((filename != null) && filename.equals(loadingFilename))
				{
					notifyCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.tortaFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// File not found.
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				// A missing file in merge-and-delete is marked so mergeAndDeleteFile stops asking
				// for it; loadingFilename is untouched.
				if(intent.getBooleanExtra("com.tortaFen.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if((filename != null) && filename.equals(loadingFilename))
				{
					notifyError();
					loadingFilename = "";
				}
			}
			else if("com.tortaFen.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Error.
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				// Merge-and-delete errors are dropped without a broadcast.
				if(!intent.getBooleanExtra("com.tortaFen.extra.MERGE_AND_DELETE", false))
				{
					if((filename != null) && filename.equals(loadingFilename))
					{
						notifyError();
						loadingFilename = "";
					}
				}
			}
		} 
	}
	/**
	 * Each outcome of the save in progress clears savingFilename and starts any pending load; only
	 * SAVED moves lastSavedTime forward.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{ 
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.tortaFen.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				if((filename != null) && filename.equals(savingFilename))
				{
					// A missing TIMESTAMP gives 0, after which any stamped change counts as
					// unsaved.
					lastSavedTime = intent.getLongExtra("com.tortaFen.extra.TIMESTAMP", 0);
					notifySaved(filename);
					savingFilename = "";
					if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						// The explicit clear also covers a pending load that startLoader rejects
						// because the same name is already loading.
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.tortaFen.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Cancellation.
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				if((filename != null) && filename.equals(savingFilename))
				{
					notifyCancelled(filename);
					savingFilename = "";
					if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.tortaFen.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Error.
				String filename = intent.getStringExtra("com.tortaFen.extra.FILENAME");
				if((filename != null) && filename.equals(savingFilename))
				{
					notifyError();
					savingFilename = "";
					if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		} 
	}

	/**
	 * Each notify method sends one local broadcast with CATEGORY_DEFAULT under an AudioCache
	 * action, carrying the URL and path or the cache filename.
	 */
	final void notifyDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FROM_URI", fromUri);
		intent.putExtra("com.tortaFen.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FROM_URI", fromUri);
		intent.putExtra("com.tortaFen.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by startDownload when the file is cached and present, in place of starting a download.
	 */
	private void notifyAlreadyInCache(String mediaUrl, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FROM_URI", mediaUrl);
		intent.putExtra("com.tortaFen.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifySaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(String mediaUrl, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FROM_URI", mediaUrl);
		intent.putExtra("com.tortaFen.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no message, so receivers cannot tell which file failed.
	 */
	final void notifyError()
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for delete failures, with the URL as FILE and a message naming the path.
	 */
	final void notifyErrorMessage(String filename, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.tortaFen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tortaFen.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.tortaFen.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Name of the private preferences file that holds the not-found marks.
	 */
	private static final String PREFS_TAG = "AudioCacheService";
	/**
	 * A mark's key is this prefix plus the cache name, for example notfound_list.cache.
	 */
	private static final String PREF_PREFIX_NOT_FOUND = "notfound_";
	/**
	 * Ignores an empty name; apply updates the in-memory preferences at once and writes to disk in
	 * the background, so isMarkedNotFound sees the mark right away.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if((filename == null) || (filename.length() <= 0)) { return; }
		SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
				prefsEditor.apply();
			}
		}
	}
	/**
	 * Returns false for a null or empty name and for a name never marked.
	 */
	private static boolean isMarkedNotFound(final Context context, final String filename)
	{
		boolean isMarkedNotFound = false;
		if(!((filename == null) || (filename.length() <= 0)))
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
			if(prefs != null) {
				isMarkedNotFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false);
			}
		}
		return isMarkedNotFound;
	}
}
