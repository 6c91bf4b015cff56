/*
 * Checks two rules of AudioCacheMap: a full map drops its oldest entry, deleting a downloaded
 * entry's file and telling the listener, and createFileName gives names that are safe and unique
 * among the other entries.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap that the service relies on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void dropsTheOldestEntryAndItsFileWhenFull() throws IOException {
        List<String> told = new ArrayList<>();
        // Capacity two; the listener records each drop as uri, path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
        map.setDownloaded("old", true);
        map.setFileName("old", "old.mp3");
        File file = new File(map.getPath("old"));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setSize("plain", 1);
        // A third entry evicts the oldest one, old, whose downloaded file is deleted and reported
        // once.
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertFalse(map.hasEntry("old") || file.exists());
        assertEquals(List.of("old " + file.getPath() + " true"), told);
        // This evicts plain, which was never downloaded, so the listener is not called again.
        map.setSize("newer", 1);
        assertFalse(map.hasEntry("plain"));
        assertTrue(map.hasEntry("new") && map.hasEntry("newer"));
        assertEquals(1, told.size());
    }

    @Test
    public void createsSafeFileNamesUniqueAmongTheOtherEntries() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName("http://a/1/song.mp3", "song.mp3");
        map.setFileName("http://a/2/song.mp3", "song-1.mp3");
        assertEquals("song.mp3", map.createFileName("http://a/1/song.mp3"));
        // song and song-1 are taken, so SONG gets -2 and keeps its case; escapes are decoded,
        // unsafe characters become underscores, the query is dropped, and an empty last segment
        // gives audio.
        assertEquals("SONG-2.mp3", map.createFileName("http://b/SONG.mp3"));
        assertEquals("a_b_.mp3", map.createFileName("http://b/a%20b%3F.mp3?x=1"));
        assertEquals("audio", map.createFileName("http://b/"));
    }
}
