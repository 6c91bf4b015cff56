package com.qualevan.liriklaguostikatancinta.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground, and
 * reports SAVED, CANCELLED or ERROR by local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.qualevan.liriklaguostikatancinta.donate.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.qualevan.liriklaguostikatancinta.donate.extra.";

    /** Set once the service is destroyed, so an update still running then is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, taking
     * the registered cache if there is one, else the file, else a new cache, and writes the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // A different action or any missing extra gives ERROR without reading or writing the file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                // The registered cache is preferred, so the change also reaches the map already in
                // memory.
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a new cache with the default capacity. Any
                        // other read failure gives ERROR and leaves the file as it was.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The downloaded flag and file name are set before the status, because setStatus
                // notifies the listener, which may then read a complete entry.
                cache.setDownloaded(key, true);
                cache.setFileName(key, AudioCacheService.getFileNameFromPath(path));
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
                // The file is already written when this runs. CANCELLED only says the service was
                // destroyed meanwhile.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        // All of the request's extras are copied into the reply, so receivers can match it by KEY,
        // PATH or file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
