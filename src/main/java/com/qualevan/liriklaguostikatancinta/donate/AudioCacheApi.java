package com.qualevan.liriklaguostikatancinta.donate;

import android.app.PendingIntent;

/** What a bound client asks of AudioCacheService: downloads, deletes and the current cache's entries. */
public interface AudioCacheApi {
    /** Told of each status change of a cache entry. */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this while it holds that map's lock, so an implementation
         * should not wait on another thread that needs the same map.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean flag);

    /**
     * Returns whether the download was started. The player screen calls downloadFileDefault when
     * the user picks Download.
     */
    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void loadCacheFileIfNeeded(String fileName);

    void setCurrentFile(String fileName);

    boolean downloadFileDefault(String uri);

    void cancelDownload(String uri);

    boolean deleteCacheFile(String uri);

    CacheItem getCacheItem(String uri);

    boolean isItemCached(String uri);

    /**
     * The player screen marks a track downloaded and offers Delete download when this returns true
     * for the track's uri.
     */
    boolean containsItem(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);
}
