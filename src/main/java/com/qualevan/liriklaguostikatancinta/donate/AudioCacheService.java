/*
 * Keeps a per-file map of audio items and their download state, and does the work around it by
 * starting helper services and reacting to their local broadcasts. Callers bind through onBind or
 * send action intents to onStartCommand. downloadFile hands a URI to FileDownloader, and
 * FileDownloaderReceiver updates the current map's statuses, the pending-download set and the
 * foreground notification as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR replies
 * arrive. Maps are loaded and saved by AudioCacheLoader and AudioCacheSaver, whose replies are
 * matched against loadingFileName and savingFileName, and maps are published by file name in the
 * static cacheRegistry. onCreate must run before any broadcast method, since it sets
 * localBroadcastManager and registers the receivers.
 */
package com.qualevan.liriklaguostikatancinta.donate;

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
 * Implements AudioCacheApi, and onBind returns a LocalBinder wrapping this instance, so bound
 * clients call the public methods below directly instead of sending intents.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
  /**
   * Static, so registered maps outlive any one service instance. It is created lazily by the first
   * registerCache call with a non-empty name, and getCache returns null until then.
   * ConcurrentHashMap rejects null keys and values, which is why registerCache checks both.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * Counts downloads started in the foreground. startForegroundNotification adds one and
   * onDownloadFinished removes one; when the count reaches zero, the service saves and leaves the
   * foreground. It is clamped at zero, so an extra finish event cannot drive it negative.
   */
  private int activeDownloadCount;
  private AudioCacheSaverReceiver cacheSaverReceiver;
  private AudioCacheLoaderReceiver cacheLoaderReceiver;
  private AudioCacheUpdaterReceiver cacheUpdaterReceiver;
  /**
   * Given to every map this service creates or adopts. It turns each delete outcome into either a
   * DELETED broadcast or an ERROR broadcast whose message is the unable_to_delete_file text filled
   * with the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleted(String uri, String path, boolean deleted)
    {
      if (deleted)
      {
        AudioCacheService.this.broadcastDeleted(uri, path);
        return;
      }
      AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * onCreate replaces this map only when it is null or the shared EMPTY instance.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
  /**
   * Name of the file the current map belongs to. An empty name means no file has been chosen yet,
   * and in that case setCurrentFile merges the unnamed map into the first named one instead of
   * saving it.
   */
  private String currentFileName = "";
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * lastChangeTime and lastSaveTime are compared by hasUnsavedChanges. Every status change and
   * every successful load moves lastChangeTime forward. Only a SAVED reply for savingFileName
   * moves lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Optional outside observer. statusListener forwards each change to it, after sending the
   * broadcast, when it is not null.
   */
  private AudioCacheApi.StatusListener listener;
  /**
   * Package-private and assigned in onCreate; every broadcast helper dereferences it, so none of
   * them can run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * File whose load was last started by loadCacheFile. It stops a second start for the same name
   * and filters the CANCELLED, FILE_NOT_FOUND and ERROR replies. It is reset to empty by those
   * replies and by LOADED for the current file.
   */
  private String loadingFileName;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * URIs with a download in flight. The set is null rather than empty when nothing is pending:
   * addPendingDownload creates it, and removePendingDownload drops it on the last removal.
   */
  private Set<String> pendingDownloads;
  /**
   * File to load once the running save replies. Each saver reply for the saving file starts
   * loadCacheFile for it and clears it. loadCacheFile also clears it when it starts that same file
   * directly.
   */
  private String queuedFileName = "";
  /**
   * File whose save is in progress. startSaveCache refuses a second save of the same name until a
   * SAVED, CANCELLED or ERROR reply for it sets this back to empty.
   */
  private String savingFileName;
  /**
   * Attached to each map that becomes current. It stamps lastChangeTime so the next save check
   * sees unsaved changes, then broadcasts STATUS_CHANGE with the status name and the URI.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.Status status)
    {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.STATUS", status.name()).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILE", uri));
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(uri, status);
      }
    }
  };
  
  /**
   * First constructor argument for every AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize()
  {
    return 1024;
  }
  
  /**
   * Counts the download before entering the foreground, so the matching decrement in
   * onDownloadFinished is balanced. PROGRESS updates notify with the same id, so they replace this
   * notification.
   */
  private void startForegroundNotification(Notification notification)
  {
    this.activeDownloadCount += 1;
    startForeground(R.id.audio_download_notification, notification);
  }
  
  /**
   * Used when a download finishes for a map other than the current one: it asks AudioCacheUpdater
   * to record key as downloaded at path in cacheFileName. A null or empty argument makes the call
   * do nothing.
   */
  private void startCacheUpdater(String cacheFileName, String key, String path, Intent sourceIntent)
  {
    if ((cacheFileName != null) && (!cacheFileName.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty()))
    {
      Intent updaterIntent = new Intent("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (sourceIntent != null) {
        // The downloader's extras are copied first, so values such as AUTOPLAY and AUTOPLAY_INTENT
        // are passed on; the three puts below then overwrite the file name, key and path.
        updaterIntent.putExtras(sourceIntent.getExtras());
      }
      updaterIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUDIO_CACHE_FILENAME", cacheFileName);
      updaterIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.KEY", key);
      updaterIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.PATH", path);
      // startForegroundService is used because the app may be in the background. On Android O and
      // later, the started service must then call startForeground promptly.
      ContextCompat.startForegroundService(this, updaterIntent);
    }
  }
  
  /**
   * Publishes cache under fileName, or removes that entry when cache is null. A null or empty name
   * is ignored. Example: registerCache("a", null) before any registration creates an empty
   * registry and removes nothing.
   */
  public static void registerCache(String fileName, AudioCacheMap cache)
  {
    if ((fileName != null) && (fileName.length() > 0))
    {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cache != null)
      {
        cacheRegistry.put(fileName, cache);
        return;
      }
      cacheRegistry.remove(fileName);
    }
  }
  
  /**
   * Returns null for a null or empty name, before the registry exists, or when nothing is stored
   * under the name.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
      return cacheRegistry.get(fileName);
    }
    return null;
  }
  
  /**
   * Sets the "notfound_" flag for fileName in the AudioCacheService preferences.
   * loadCacheFileIfNeeded checks that flag and does not ask the loader for the same temporary file
   * again.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0))
    {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + fileName, true);
          // apply writes in the background, so the flag is visible in memory at once but may not
          // be on disk yet.
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Registers the map under the name before starting AudioCacheSaver, whose intent carries only
   * the file name. A request for the file already being saved is dropped until a saver reply
   * clears savingFileName.
   */
  private void startSaveCache(String fileName, AudioCacheMap cache)
  {
    if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(this.savingFileName)))
    {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, cache);
      saverIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName);
      this.savingFileName = fileName;
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }
  
  /**
   * Makes the map registered for fileName current. If none is registered, it makes a fresh map
   * current, registers it and asks the loader to fill it from the file. With merge set, the old
   * current map is merged into a registered map before the switch. In every case, the listeners
   * end up attached to the new current map.
   */
  private void switchToCache(String fileName, boolean merge)
  {
    AudioCacheMap registeredCache = getCache(fileName);
    if (registeredCache == null)
    {
      // In this branch the merge flag has no effect; the fresh map starts empty until the loader's
      // reply.
      this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
      this.currentCache.statusListener = this.statusListener;
      registerCache(fileName, this.currentCache);
      loadCacheFile(fileName);
    }
    else
    {
      // Listeners are reattached so that status changes and deletes on this map reach this
      // service, whatever listeners the map held before.
      registeredCache.deleteListener = this.deleteListener;
      registeredCache.statusListener = this.statusListener;
      // The identity check keeps a map from being merged into itself.
      if ((merge) && (this.currentCache != null) && (registeredCache != this.currentCache)) {
        registeredCache.mergeFrom(this.currentCache);
      }
      this.currentCache = registeredCache;
    }
    this.currentFileName = fileName;
  }
  
  // Merges the current cache into the temporary cache loaded for fileName, makes it current and deletes the temporary file.
  private boolean mergeTempCache(String fileName)
  {
    // A name equal to the current file is not treated as a temporary cache, so the method returns
    // false.
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.currentFileName)))
    {
      AudioCacheMap tempCache = getCache(fileName);
      if (tempCache != null)
      {
        tempCache.deleteListener = this.deleteListener;
        tempCache.statusListener = this.statusListener;
        // The temporary map absorbs the current map's items, becomes current and replaces the old
        // map under the current file name.
        if ((tempCache != this.currentCache) && (this.currentCache != null)) {
          tempCache.mergeFrom(this.currentCache);
        }
        this.currentCache = tempCache;
        registerCache(this.currentFileName, this.currentCache);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File tempFile = getFileStreamPath(fileName);
        String absolutePath = tempFile.getAbsolutePath();
        if (tempFile.exists()) {
          // The delete runs in FileDeleteTask with TempCacheDeleteCallback, whose onComplete
          // ignores the result.
          new FileDeleteTask(new TempCacheDeleteCallback(this, absolutePath)).execute(absolutePath);
        }
        // The name is marked not found so later loadCacheFileIfNeeded calls skip it. It is also
        // removed from the registry, so the map that is now current is registered only under
        // currentFileName.
        markNotFound(this, fileName);
        cacheRegistry.remove(fileName);
        return true;
      }
    }
    return false;
  }
  
  private void saveCacheIfChanged()
  {
    // Saves only when a change is newer than the last save; the save target is the current file
    // name.
    if (hasUnsavedChanges())
    {
      startSaveCache(this.currentFileName, this.currentCache);
    }
  }
  
  private void broadcastAlreadyInCache(String uri, String path)
  {
    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", path));
  }
  
  /**
   * Example: a change at 1000 ms and a save reply at 900 ms give true. A save reply at 1100 ms
   * makes this false until the next change.
   */
  private boolean hasUnsavedChanges()
  {
    return this.lastChangeTime > this.lastSaveTime;
  }
  
  /**
   * Built once and reused, so each PROGRESS update changes only the text and progress. The
   * "audio_cache" channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  private void removePendingDownload(String uri)
  {
    if (this.pendingDownloads != null)
    {
      this.pendingDownloads.remove(uri);
      if (this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }
  
  // Leaves the foreground state and saves the cache once no download is running.
  private void onDownloadFinished()
  {
    // The count is clamped at zero before saving. stopForeground(true) also removes the download
    // notification.
    this.activeDownloadCount -= 1;
    if (this.activeDownloadCount <= 0)
    {
      this.activeDownloadCount = 0;
      saveCacheIfChanged();
      stopForeground(true);
    }
  }
  
  /**
   * Returns the text after the last '/', or after the last backslash only when the path has no
   * '/'. A null path gives "", and a path without separators comes back whole. Example:
   * "/music/a/song.mp3" gives "song.mp3", and "dir\\b.mp3" gives "b.mp3".
   */
  static String getFileNameFromPath(String path)
  {
    if (path == null) {
      return "";
    }
    int separatorIndex = path.lastIndexOf('/');
    if (separatorIndex < 0) {
      separatorIndex = path.lastIndexOf('\\');
    }
    if (separatorIndex >= 0)
    {
      separatorIndex++;
      path = path.substring(separatorIndex);
    }
    return path;
  }
  
  /**
   * Saves the current map under the given name, which can differ from currentFileName when
   * SAVE_CACHE names another file.
   */
  private void saveCache(String fileName)
  {
    startSaveCache(fileName, this.currentCache);
  }
  
  private void addPendingDownload(String uri)
  {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(uri);
  }
  
  /**
   * Starts AudioCacheLoader for fileName unless that name is already loading. The LOADED reply is
   * acted on only while the name is still currentFileName.
   */
  final void loadCacheFile(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.loadingFileName)))
    {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName);
      this.loadingFileName = fileName;
      startService(loaderIntent);
      if (fileName.equals(this.queuedFileName)) {
        this.queuedFileName = "";
      }
    }
  }
  
  /**
   * These item setters forward to the current map and do nothing once onDestroy has cleared it.
   */
  public final void setItemSize(String uri, int size)
  {
    if (this.currentCache != null) {
      this.currentCache.setSize(uri, size);
    }
  }
  
  public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status)
  {
    if (this.currentCache != null) {
      this.currentCache.setSizeAndStatus(uri, size, status);
    }
  }
  
  public final void setItemStatus(String uri, CacheItem.Status status)
  {
    if (this.currentCache != null) {
      this.currentCache.setStatus(uri, status);
    }
  }
  
  /**
   * Sent both for downloads finished in the current map and for those completed through
   * AudioCacheUpdater.
   */
  final void broadcastDownloaded(String uri, String path)
  {
    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", path));
  }
  
  public final void setItemFlag(String uri, boolean flag)
  {
    if (this.currentCache != null) {
      this.currentCache.setDownloaded(uri, flag);
    }
  }
  
  /**
   * Returns true when the request was handled, even if the file was already in the cache. The
   * foreground notification starts only with a download, which onDownloadFinished balances.
   */
  public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A URI already in flight counts as handled, so repeated requests never start a second
    // download.
    if (isPendingDownload(uri)) {
      return true;
    }
    if ((this.currentCache != null) && (uri != null) && (uri.length() > 0))
    {
      // Without overwrite, a recorded download is reused only while its file still exists.
      // Otherwise execution falls through and the file is downloaded again.
      if ((!overwrite) && (this.currentCache.isDownloaded(uri)))
      {
        String cachedPath = this.currentCache.getPath(uri);
        if (new File(cachedPath).exists())
        {
          this.currentCache.setStatus(uri, CacheItem.Status.READY);
          broadcastAlreadyInCache(uri, cachedPath);
          return true;
        }
      }
      // Returns false when storage is not writable, before any status or notification change.
      if (StorageUtils.isStorageWritable())
      {
        this.currentCache.setStatus(uri, CacheItem.Status.QUEUED);
        // The map's directory is created before the downloader is given a path inside it.
        new File(this.currentCache.getDirectory()).mkdirs();
        String fileName = this.currentCache.createFileName(uri);
        this.currentCache.setFileName(uri, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", this.currentCache.getPath(uri));
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY", autoplay);
        // Tags the download with the file of the map it belongs to. If the current file changes
        // before the reply, FileDownloaderReceiver sends the result to AudioCacheUpdater for that
        // file. It still updates the current map as well when that map has the URI.
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.qualevan.liriklaguostikatancinta.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // startForegroundNotification raises activeDownloadCount. A later DOWNLOADED, CANCELLED or
        // ERROR reply for this pending URI lowers it again through onDownloadFinished.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        addPendingDownload(uri);
        return true;
      }
    }
    // Reached when there is no current map or the URI is null or empty, or when storage is not
    // writable.
    return false;
  }
  
  /**
   * Returns "" rather than null after onDestroy has cleared the map.
   */
  public final String getCacheDirectory()
  {
    if (this.currentCache != null) {
      return this.currentCache.getDirectory();
    }
    return "";
  }
  
  final void broadcastDeleted(String uri, String path)
  {
    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.DELETED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", path));
  }
  
  /**
   * Unlike broadcastErrorMessage, this sends an empty FILE and no ERROR_MESSAGE extra.
   */
  final void broadcastGenericError()
  {
    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILE", ""));
  }
  
  /**
   * Asks AudioCacheLoader to load fileName as a temporary map with MERGE_AND_DELETE set. When the
   * reply carries that flag, LOADED leads to mergeTempCache and FILE_NOT_FOUND to markNotFound.
   * The request is skipped for the current file and for names already flagged. fileName must not
   * be null. loadingFileName is not set here, so these loads do not block loadCacheFile.
   */
  public final void loadCacheFileIfNeeded(String fileName)
  {
    if (fileName.length() > 0)
    {
      boolean notFound = false;
      SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
      }
      if ((!notFound) && (!fileName.equals(this.currentFileName)))
      {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
      }
    }
  }
  
  final void broadcastErrorMessage(String file, String errorMessage)
  {
    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ERROR_MESSAGE", errorMessage).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILE", file));
  }
  
  /**
   * Same name: returns at once. Unnamed current map: merges it into any map registered for
   * fileName. Named current map: registers and saves it under its own name, then switches without
   * merging. With no current map after onDestroy, it just switches. Example: from "a" to "b", the
   * "a" map is saved as "a" and "b" becomes current. fileName must not be null.
   */
  public final void setCurrentFile(String fileName)
  {
    if (fileName.length() > 0)
    {
      if (this.currentCache != null)
      {
        if (fileName.equals(this.currentFileName)) {
          return;
        }
        if ((this.currentFileName == null) || (this.currentFileName.length() <= 0))
        {
          switchToCache(fileName, true);
          return;
        }
        registerCache(this.currentFileName, this.currentCache);
        saveCache(this.currentFileName);
      }
      switchToCache(fileName, false);
    }
  }
  
  final boolean isPendingDownload(String uri)
  {
    // False for a null URI and whenever the set is null, meaning nothing is pending.
    return (this.pendingDownloads != null) && (uri != null) && (this.pendingDownloads.contains(uri));
  }
  
  /**
   * Downloads without overwrite or autoplay, using the same pending and existing-file checks as
   * downloadFile.
   */
  public final boolean downloadFileDefault(String uri)
  {
    return downloadFile(uri, false, false, null);
  }
  
  /**
   * Only QUEUED or DOWNLOADING items get a CANCEL request. The status is not changed here, only
   * when a CANCELLED reply reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(String uri)
  {
    if ((this.currentCache != null) && (uri != null) && (uri.length() > 0))
    {
      CacheItem.Status status = this.currentCache.getStatus(uri);
      if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
      {
        Intent cancelIntent = new Intent("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri);
        cancelIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        startService(cancelIntent);
      }
    }
  }
  
  /**
   * Returns true once an attempt is accepted, before the asynchronous delete finishes, and even
   * when the stored path is empty and nothing changes. The outcome is reported by a DELETED or
   * ERROR broadcast. A recorded file that no longer exists is just marked not downloaded and
   * READY, with no broadcast. Returns false with no map, an empty URI, unwritable storage or an
   * item that is not downloaded.
   */
  public final boolean deleteCacheFile(final String uri)
  {
    if ((this.currentCache != null) && (uri != null) && (uri.length() > 0) && (StorageUtils.isStorageWritable()) && (this.currentCache.isDownloaded(uri)))
    {
      final String path = this.currentCache.getPath(uri);
      if ((path != null) && (path.length() > 0))
      {
        if (new File(path).exists())
        {
          new FileDeleteTask(new FileDeleteTask.Callback()
          {
            @Override
            public final void onComplete(boolean deleted)
            {
              if (deleted)
              {
                AudioCacheService.this.currentCache.setDownloaded(uri, false);
                AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.READY);
                AudioCacheService.this.broadcastDeleted(uri, path);
                return;
              }
              AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
          }).execute(path);
        }
        else
        {
          this.currentCache.setDownloaded(uri, false);
          this.currentCache.setStatus(uri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Returns CacheItem.empty() rather than null when there is no current map.
   */
  public final CacheItem getCacheItem(String uri)
  {
    if (this.currentCache != null) {
      return this.currentCache.getItem(uri);
    }
    return CacheItem.empty();
  }
  
  /**
   * True for any entry in the map, whether or not its file was downloaded; containsItem below
   * checks the downloaded flag instead.
   */
  public final boolean isItemCached(String uri)
  {
    if (this.currentCache != null) {
      return this.currentCache.hasEntry(uri);
    }
    return false;
  }
  
  public final boolean containsItem(String uri)
  {
    if (this.currentCache != null) {
      return this.currentCache.isDownloaded(uri);
    }
    return false;
  }
  
  public final String getItemPath(String uri)
  {
    if (this.currentCache != null) {
      return this.currentCache.getPath(uri);
    }
    return "";
  }
  
  public final String getItemFileName(String uri)
  {
    if (this.currentCache != null) {
      return this.currentCache.getFileName(uri);
    }
    return "";
  }
  
  final void broadcastLoaded(String fileName)
  {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(loadedIntent);
  }
  
  final void broadcastCancelled(String fileName)
  {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(cancelledIntent);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new LocalBinder around this same service instance.
    return new LocalBinder<>(this);
  }
  
  @Override
  public void onCreate()
  {
    // Each receiver is registered only when its field is null, and onDestroy clears those fields,
    // so a later onCreate registers them again.
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Lights, vibration and badge are turned off so download progress stays quiet.
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      this.notificationManager.createNotificationChannel(notificationChannel);
    }
    if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY)) {
      this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
    }
    // Attaches statusListener to whichever map is current, including the one built by the field
    // initializer.
    this.currentCache.statusListener = this.statusListener;
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.ERROR");
      // The broadcasts add CATEGORY_DEFAULT, and an intent filter matches only if it lists every
      // category of the intent, so each filter here adds it too.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
    }
    if (this.cacheSaverReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheSaverReceiver = new AudioCacheSaverReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheSaverReceiver, intentFilter);
      // Resetting savingFileName and loadingFileName with their receivers means no earlier reply
      // name is waited on.
      this.savingFileName = "";
    }
    if (this.cacheLoaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheLoaderReceiver = new AudioCacheLoaderReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheLoaderReceiver, intentFilter);
      this.loadingFileName = "";
    }
    if (this.cacheUpdaterReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheUpdaterReceiver, intentFilter);
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so replies that arrive later no longer touch the map being
    // torn down.
    if (this.fileDownloaderReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.cacheSaverReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheSaverReceiver);
      this.cacheSaverReceiver = null;
      this.savingFileName = "";
    }
    if (this.cacheLoaderReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheLoaderReceiver);
      this.cacheLoaderReceiver = null;
      this.loadingFileName = "";
    }
    if (this.cacheUpdaterReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheUpdaterReceiver);
      this.cacheUpdaterReceiver = null;
    }
    // savingFileName was reset above, so startSaveCache does not skip this last save as a
    // duplicate. Its reply can no longer be received.
    saveCacheIfChanged();
    if (this.currentCache != null)
    {
      // The map is detached from this service's listeners, but it stays in cacheRegistry if it was
      // registered there.
      this.currentCache.statusListener = null;
      this.currentCache.deleteListener = null;
    }
    this.currentCache = null;
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  /**
   * Both intent and its action must not be null here.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // START and SET_ITEM intents lead only to the return below. SAVE_CACHE, LOAD_CACHE, DOWNLOAD
    // and DELETE are dispatched to the methods above.
    if (!action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.START"))
    {
      if (action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.SAVE_CACHE"))
      {
        // An empty or missing FILENAME falls back to currentFileName.
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
          fileName = this.currentFileName;
        }
        // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true. Without
        // it, the save is unconditional.
        if ((!intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
          saveCache(fileName);
        }
      }
      else if (action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
          fileName = this.currentFileName;
        }
        loadCacheFile(fileName);
      }
      else if (!action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.DOWNLOAD"))
        {
          String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY", false);
          // AUTOPLAY_INTENT is read as a PendingIntent and may be null, which downloadFile
          // accepts.
          downloadFile(uri, overwrite, autoplay, intent.getParcelableExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.qualevan.liriklaguostikatancinta.donate.AudioCache.action.DELETE"))
        {
          deleteCacheFile(intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI"));
        }
      }
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
    // requests are pending.
    return START_NOT_STICKY;
  }
  
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  /**
   * A reply is accepted either when its AUDIO_CACHE_FILENAME equals currentFileName or when the
   * current map already has an entry for the URI.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUDIO_CACHE_FILENAME");
      boolean sameFile = (cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.currentFileName));
      if ("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        // The URI is added to the pending set again, so a download started before a restart or a
        // file switch still finishes through onDownloadFinished.
        if ((uri != null) && (uri.length() > 0) && ((sameFile) || (AudioCacheService.this.currentCache.hasEntry(uri))))
        {
          String toPath = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH");
          AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
          AudioCacheService.this.addPendingDownload(uri);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", uri).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", toPath));
        }
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          // The current map is updated only when it owns the download or knows the URI. A download
          // for another file is passed on to AudioCacheUpdater below in either case.
          if ((sameFile) || (AudioCacheService.this.currentCache.hasEntry(uri)))
          {
            String toPath = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH");
            AudioCacheService.this.currentCache.setDownloaded(uri, true);
            AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                // A cancelled PendingIntent only skips the autoplay; the download is still
                // recorded.
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException canceledException) {}
              }
            }
            // Read before removePendingDownload, which would otherwise make isPendingDownload
            // false and skip onDownloadFinished.
            boolean wasPending = (sameFile) || (AudioCacheService.this.isPendingDownload(uri));
            AudioCacheService.this.removePendingDownload(uri);
            AudioCacheService.this.broadcastDownloaded(uri, toPath);
            if (wasPending) {
              AudioCacheService.this.onDownloadFinished();
            }
          }
          if (!sameFile)
          {
            String toPath = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH");
            AudioCacheService.this.startCacheUpdater(cacheFileName, uri, toPath, intent);
          }
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((sameFile) || (AudioCacheService.this.currentCache.hasEntry(uri))))
        {
          long progressBytes = intent.getLongExtra("com.qualevan.liriklaguostikatancinta.donate.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TOTAL_BYTES", 0L);
          String toPath = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH");
          // Only the last path segment is shown as the notification text.
          String fileName = toPath != null ? AudioCacheService.getFileNameFromPath(toPath) : "";
          // When TOTAL_BYTES is missing, both values default to 0, and setProgress(0, 0, false)
          // shows no progress bar.
          Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
          // Uses the same id as startForeground, so the foreground notification is updated in
          // place.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((sameFile) || (AudioCacheService.this.currentCache.hasEntry(uri))))
        {
          AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
          // The download count is reduced only for downloads this service owns or still has
          // pending, matching the increment made when they started.
          if ((sameFile) || (AudioCacheService.this.isPendingDownload(uri)))
          {
            AudioCacheService.this.removePendingDownload(uri);
            AudioCacheService.this.onDownloadFinished();
          }
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((sameFile) || (AudioCacheService.this.currentCache.hasEntry(uri))))
        {
          AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ERROR_MESSAGE");
          // A non-empty message goes out with the URI; otherwise the generic ERROR with an empty
          // FILE is sent.
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
          } else {
            AudioCacheService.this.broadcastGenericError();
          }
          if ((sameFile) || (AudioCacheService.this.isPendingDownload(uri)))
          {
            AudioCacheService.this.removePendingDownload(uri);
            AudioCacheService.this.onDownloadFinished();
          }
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheUpdater replies for downloads finished after the current file changed. When
   * the current map had no entry for the URI, the key was left pending and its download count ends
   * here.
   */
  public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.KEY");
        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.PATH");
          if (intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.qualevan.liriklaguostikatancinta.donate.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException canceledException) {}
            }
          }
          // Both paths broadcast DOWNLOADED. Only a key that is still pending also lowers
          // activeDownloadCount.
          if (AudioCacheService.this.isPendingDownload(key))
          {
            AudioCacheService.this.removePendingDownload(key);
            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.onDownloadFinished();
            return;
          }
          AudioCacheService.this.broadcastDownloaded(key, path);
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.KEY");
        // CANCELLED and ERROR only settle the pending state and the count; no broadcast is sent
        // for them.
        if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key)))
        {
          AudioCacheService.this.removePendingDownload(key);
          AudioCacheService.this.onDownloadFinished();
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.KEY");
        if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key)))
        {
          AudioCacheService.this.removePendingDownload(key);
          AudioCacheService.this.onDownloadFinished();
        }
      }
    }
  }
  
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if ((fileName != null) && (fileName.length() > 0))
        {
          // For a merge request, LOADED is broadcast only if mergeTempCache succeeded. Otherwise
          // the reply is ignored.
          if (intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.MERGE_AND_DELETE", false))
          {
            if (AudioCacheService.this.mergeTempCache(fileName))
            {
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(fileName);
              return;
            }
          }
          else if (fileName.equals(AudioCacheService.this.currentFileName))
          {
            // With merge set, switchToCache picks up whatever map is now registered under the name
            // and merges the current map into it when they differ.
            AudioCacheService.this.switchToCache(fileName, true);
            if (fileName.equals(AudioCacheService.this.queuedFileName)) {
              AudioCacheService.this.queuedFileName = "";
            }
            // The switch counts as a change, so the next save check writes the merged map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(fileName);
            AudioCacheService.this.loadingFileName = "";
          }
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loadingFileName = "";
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        // For a merge request, a missing file is only flagged, so loadCacheFileIfNeeded does not
        // request it again. markNotFound ignores a null name.
        if (intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.MERGE_AND_DELETE", false))
        {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
          return;
        }
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.loadingFileName = "";
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        // Errors for merge requests are ignored. Only the load tracked in loadingFileName reports
        // a generic error.
        if ((!intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.MERGE_AND_DELETE", false)) && (fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }
  
  /**
   * SAVED, CANCELLED and ERROR for the saving file all clear savingFileName and start any queued
   * load. Only SAVED stamps lastSaveTime, so after a cancel or an error the changes still count as
   * unsaved.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        // Replies for any other file name are ignored, which keeps a stale reply from clearing a
        // newer save.
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          // Stamped at reply time. hasUnsavedChanges then stays false until the next status change
          // or load.
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.qualevan.liriklaguostikatancinta.donate.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME", fileName));
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
        return;
      }
      if ("com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
          {
            AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
      }
    }
  }
}
