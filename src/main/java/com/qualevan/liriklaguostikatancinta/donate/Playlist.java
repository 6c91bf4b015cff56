package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks. PlaylistLoader saves one into the app's
 * files and reads it back; PlaylistExpander builds one from the track arrays of the resources.
 */
final class Playlist {
    final String id;
    final String title;
    final String author;
    final String artwork;
    final String description;
    final String link;
    /**
     * Kept as given, not copied; the two-argument constructor supplies an empty, mutable list.
     */
    final List<AudioItem> tracks;

    Playlist(String id, String title) {
        // The metadata is "" rather than null, because writeUTF throws on null.
        this(id, title, "", "", "", "", new ArrayList<AudioItem>());
    }

    Playlist(String id, String title, String author, String artwork, String description, String link,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.link = link;
        this.tracks = tracks;
    }

    /**
     * A load, save or expansion that another thread may cancel: PENDING, then RUNNING, then
     * FINISHED or FAILED, unless it is CANCELLED first.
     */
    abstract static class Task {
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by a running addTracks loop.
         */
        volatile LoadState state = LoadState.PENDING;

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A cancelled task stays cancelled. */
        void moveTo(LoadState next) {
            // Once CANCELLED, a later RUNNING, FINISHED or FAILED from the working thread is
            // dropped.
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Writes a playlist with the time it was saved into the app's files, and reads one back: open
     * reads the saved time, readPlaylist the playlist.
     */
    static final class PlaylistLoader extends Task {
        private final Playlist playlist;
        private String filename;
        /**
         * Milliseconds since the epoch at save time, set by open.
         */
        long timestamp;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void open(Context context, String filename) throws IOException {
            // The file name is kept for readPlaylist, which must come after a successful open.
            moveTo(LoadState.RUNNING);
            this.filename = filename;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // Only the leading timestamp is read here; the tracks are left for readPlaylist.
                timestamp = in.readLong();
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Skips the timestamp that open already read.
                in.readLong();
                // The fields come back in the order write puts them: id, title, author, artwork,
                // description, link.
                Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                    in.readUTF(), new ArrayList<AudioItem>());
                // A count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // The order title, description, file, type matches write.
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                moveTo(LoadState.FINISHED);
                return read;
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        void write(Context context, String filename) throws IOException {
            moveTo(LoadState.RUNNING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // File layout: the timestamp, six metadata strings, the track count, then four
                // strings per track; readPlaylist reads in the same order.
                out.writeLong(System.currentTimeMillis());
                for (String text : new String[] {playlist.id, playlist.title, playlist.author, playlist.artwork,
                        playlist.description, playlist.link}) {
                    // writeUTF throws on null and on text longer than 65535 encoded bytes.
                    out.writeUTF(text);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.file);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            // Reached only after the stream closed without error, so FINISHED means the file has
            // been flushed.
            moveTo(LoadState.FINISHED);
        }
    }

    /**
     * Builds a new playlist with the id, title and metadata it is given and one track for each
     * index of the track arrays it is handed.
     */
    static final class PlaylistExpander extends Task {
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        String author = "";
        String artwork = "";
        String description = "";
        String link = "";

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(LoadState.RUNNING);
            // A cancel stops the adding between tracks; files sets how many tracks there are.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter titles, descriptions or types arrays give "" for the missing entries;
                // with 3 files and 2 titles, the third title is "".
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            return this;
        }

        /** Null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            moveTo(LoadState.FINISHED);
            // A copy, so later addTracks calls do not change a playlist already built.
            return new Playlist(id, title, author, artwork, description, link, new ArrayList<>(tracks));
        }

        void cancel() {
            // Set directly rather than through moveTo, so it applies whatever the current state.
            state = LoadState.CANCELLED;
        }

        private static String at(String[] texts, int index) {
            return index < texts.length ? texts[index] : "";
        }
    }
}
