package com.qualevan.liriklaguostikatancinta.donate;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache of one cache file: an entry per audio uri, oldest first, at most capacity of
 * them. Making room drops the oldest entry and deletes its downloaded file. Synchronized, since
 * the saver writes it out on a worker thread.
 */
final class AudioCacheMap {
    /** Stands for "no cache yet"; nothing is ever stored in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The app's audio folder on the external storage. */
    private static final String DIRECTORY =
            "Android/data/com.qualevan.liriklaguostikatancinta.donate/files/audio";

    /** Told when dropping the oldest entry deleted its file, or failed to. */
    interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * Keys stay in insertion order. Updating an entry does not move it, so "oldest" means first
     * added, not least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Reads a map that write wrote, bounded by capacity and with no listeners. */
    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A count of zero or less gives an empty map. If the file holds more entries than
        // capacity, the earliest ones read are dropped, and a dropped entry's downloaded file is
        // deleted even while reading.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.entry(data.readUTF());
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            item.size = data.readInt();
            try {
                // An unknown status name becomes an IOException, so callers report it the same way
                // as a damaged file.
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
        return map;
    }

    /** Writes the entries: their count, then each one's uri, downloaded, file name, size and status. */
    synchronized void write(OutputStream out) throws IOException {
        // The caller owns and closes out. The flush is needed because the buffer would otherwise
        // keep the tail of the data.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
            data.writeInt(item.size);
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    /** Adds the other map's entries, replacing any of the same uri: the other map is the newer state. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem from = entry.getValue();
                // A uri not yet present is added at the end and may push out the oldest entry. A
                // uri already present keeps its place.
                CacheItem item = entry(entry.getKey());
                item.fileName = from.fileName;
                item.downloaded = from.downloaded;
                item.size = from.size;
                item.status = from.status;
            }
        }
    }

    synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        // Both calls take the same lock again, which Java allows. The status listener fires once,
        // after the size is set.
        setSize(uri, size);
        setStatus(uri, status);
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /** Where the entry's file is, or "" when it has no file name. */
    synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A file name for uri: its last path segment with unsafe characters replaced, made unique
     * among the other entries' file names (ignoring case) by a -1, -2 ... before the extension.
     */
    synchronized String createFileName(String uri) {
        // Example: uri ".../my song.mp3" gives "my_song.mp3". If another entry already has
        // "My_Song.mp3", the result is "my_song-1.mp3". A segment of ".mp3" becomes "audio.mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        // Without a flag, \w matches only ASCII letters, digits and underscore, so non-ASCII
        // letters also become "_".
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        Set<String> taken = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own current file name is not counted as taken, so calling this again for
            // the same uri can return the same name.
            if (!uri.equals(entry.getKey())) {
                // Locale.ROOT keeps case folding the same on every device locale, for example a
                // Turkish one.
                taken.add(entry.getValue().fileName.toLowerCase(Locale.ROOT));
            }
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as "track" whole, so its variants are "track-1", "track-2".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String unique = name;
        for (int i = 1; taken.contains(unique.toLowerCase(Locale.ROOT)); i++) {
            unique = stem + "-" + i + extension;
        }
        return unique;
    }

    synchronized void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** The entry for uri, or a fresh empty item when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** The entry for uri, added (after dropping the oldest when full) if there is none. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // The isEmpty check stops dropOldest running on an empty map, where next() would
            // throw. With capacity 0 or less the map still keeps one entry.
            if (items.size() >= capacity && !items.isEmpty()) {
                dropOldest();
            }
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = oldest.next();
        // The path must be looked up before the removal, because getPath finds the entry by uri.
        String path = getPath(entry.getKey());
        oldest.remove();
        if (entry.getValue().downloaded && !path.isEmpty()) {
            File file = new File(path);
            // A file that is already gone counts as deleted. The listener hears only about entries
            // that were downloaded and had a file name.
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDeleted(entry.getKey(), path, deleted);
            }
        }
    }
}
