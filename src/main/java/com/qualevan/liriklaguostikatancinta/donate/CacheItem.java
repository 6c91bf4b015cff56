package com.qualevan.liriklaguostikatancinta.donate;

/**
 * One audio file of the cache: its file name in the cache directory, whether it has been
 * downloaded, its size and where its download stands.
 */
public final class CacheItem {
    /** Where the download of a cache entry stands. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    int size;
    /**
     * A new item, like the one empty() returns, starts READY: not queued and not downloaded.
     */
    Status status = Status.READY;

    /** A fresh item, the answer for a uri that the cache has no entry for. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
