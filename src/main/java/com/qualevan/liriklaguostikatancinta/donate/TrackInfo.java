/*
 * Reads the artist, album and genre tags of a local file or a network URL with
 * MediaMetadataRetriever, and keeps each one as a string that is empty when the tag is missing.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags read off a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /** Reads the tags of a file or URL; throws a RuntimeException when they can't be read. */
    static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(source)) {
                // A network URL goes through the overload that takes request headers, here an
                // empty map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                // This runs in finally, so the retriever is freed even when setDataSource throws;
                // its IOException is only printed and never replaces the result or the first
                // exception.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
