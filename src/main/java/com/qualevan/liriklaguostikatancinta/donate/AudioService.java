/*
 * Plays tracks with a single MediaPlayer, which it creates on first use and reuses after that. An
 * ACTION_PLAY start records the track index, resets the player, gives it the source and prepares
 * it asynchronously, and onPrepared then starts playback. When a track ends, onCompletion looks up
 * the following index in the static playlist and plays that track's file the same way, or stops
 * the service after the last track. The playlist is a volatile static that onPlaylistLoaded and
 * onPlaylistExpanded replace from outside, so onCompletion always uses whatever playlist was set
 * most recently.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track of the current playlist with a MediaPlayer and goes on with the next track when
 * one ends. The PlaylistManagers tell it which playlist is current.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.qualevan.liriklaguostikatancinta.donate.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.qualevan.liriklaguostikatancinta.donate.extra.SOURCE";
    static final String EXTRA_TRACK = "com.qualevan.liriklaguostikatancinta.donate.extra.TRACK";

    static volatile Playlist playlist;
    private MediaPlayer player;
    /**
     * The index of the playing track, set before each prepare, so that onCompletion knows which
     * track comes next.
     */
    private int track;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** ACTION_PLAY plays EXTRA_SOURCE as track EXTRA_TRACK of the playlist. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getIntExtra(EXTRA_TRACK, 0), intent.getStringExtra(EXTRA_SOURCE));
        }
        // The system will not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index, String source) {
        track = index;
        // The player and its listeners are set up only once.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // reset puts the player back in the idle state, so a new data source can be set even while
        // a track is playing or after one has finished.
        player.reset();
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read once into a local, so the size check and the get use the same playlist even if it
        // is replaced meanwhile.
        Playlist current = playlist;
        // With 3 tracks, the end of track 1 checks 2 < 3 and plays track 2; the end of track 2
        // checks 3 < 3, which fails, so the service stops.
        if (current != null && track + 1 < current.tracks.size()) {
            play(track + 1, current.tracks.get(track + 1).file);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
