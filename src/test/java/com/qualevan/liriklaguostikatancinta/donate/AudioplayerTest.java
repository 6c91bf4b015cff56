/*
 * Drives the player activity from a cold start, with Host running the services it starts and the
 * AudioCacheService it binds, and settling the app after every launch, tap and menu choice. Setup
 * marks storage as mounted and registers both track URLs as 1000 ms media. It records every
 * MediaPlayer the app creates and clears the static shared playlist, so each launch either expands
 * the resource tracks or reads the saved file. The tests cover the first and second start,
 * playback moving to the next track, failed loads, the track-info dialog, download and delete
 * through a local HTTP server, and the store menu.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen as a user drives it from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Tapping row 0 after a first start plays MORNING, and the next track is EVENING, so these
     * must be the files the resource arrays give the first two tracks.
     */
    private static final String MORNING = "https://audio.example.com/tracks/morning.mp3";
    private static final String EVENING = "https://audio.example.com/tracks/evening.mp3";

    /**
     * Filled by the create listener in start(); assertPlaying treats the newest entry as the
     * player in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Host host;
    private HttpServer server;

    @Before
    public void start() {
        // Applied before each test, so any storage-state check in the app sees external storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String track : new String[] {MORNING, EVENING}) {
            // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so a track
            // prepares at once and completes after one second of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The shared playlist is static and would otherwise carry over from an earlier test or
        // launch.
        Audioplayer_1605656140_9cebe12631_PlaylistManager.setSharedPlaylist(null);
        // Only AudioCacheService is registered for binding; any other service reaches the app
        // through Host.dispatch when it is started.
        host = new Host(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Only the download test creates a server; stop(0) closes it without a grace period.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstStartExpandsTheResourceTracksAndTheNextLoadsThem() {
        Audioplayer_1605656140_9cebe12631 screen = launch();
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        List<String> rows = Arrays.asList("Morning: The first track", "Evening: The second track", "Live radio: A live stream");
        assertEquals(rows, rows(screen));
        assertTrue(screen.getFileStreamPath(Audioplayer_1605656140_9cebe12631.PLAYLIST_FILE).exists());
        // Clearing the in-memory playlist makes the second launch read the file the first launch
        // saved, rather than reuse the list already in memory.
        Audioplayer_1605656140_9cebe12631_PlaylistManager.setSharedPlaylist(null);
        assertEquals(rows, rows(launch()));
        assertEquals(LoadStatus.FRESH, Audioplayer_1605656140_9cebe12631_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedTrackPlaysAndTheNextFollows() {
        tap(launch(), 0);
        assertPlaying(MORNING);
        // One second equals the 1000 ms duration registered in start(), so MORNING completes and
        // the app starts EVENING on a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPlaying(EVENING);
    }

    @Test
    public void failedLoadIsShownUnlessANewerLoadReplacedIt() throws Exception {
        // Saved before launch, so the screen loads this file and does not expand the resource
        // tracks; /gone.mp3 has no media info and no file behind it.
        save(new AudioItem("Gone", "", "/gone.mp3", "audio"), new AudioItem("Morning", "", MORNING, "audio"));
        Audioplayer_1605656140_9cebe12631 screen = launch();
        tap(screen, 0);
        assertEquals("File not found: /gone.mp3", ShadowToast.getTextOfLatestToast());
        ListView list = screen.findViewById(R.id.track_list);
        // Clicks row 0 again without settling, so this second failing load is still pending when
        // the tap on row 1 starts a newer one.
        list.performItemClick(null, 0, 0);
        tap(screen, 1);
        // The count stays at one: the failure of the replaced load is never shown, and only the
        // first one is.
        assertEquals(1, ShadowToast.shownToastCount());
        assertPlaying(MORNING);
    }

    @Test
    public void trackInfoShowsTagsOrOnlyTitleForAStreamOrAnError() {
        // MORNING gets an artist and a genre, and EVENING's retriever throws. The live stream has
        // no metadata, so its dialog shows only the title and description, with every tag blank.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EVENING), new IllegalArgumentException());
        Audioplayer_1605656140_9cebe12631 screen = launch();
        assertEquals("Title: Morning\nArtist: Ann\nAlbum: \nGenre: Pop\nComment: \nDescription: The first track",
            trackInfo(screen, 0));
        // The activity keeps this flag set while the info dialog is open.
        assertTrue(screen.showTrackDialog);
        assertEquals("Title: Live radio\nArtist: \nAlbum: \nGenre: \nComment: \nDescription: A live stream",
            trackInfo(screen, 2));
        // EVENING's retriever throws, so a toast appears in place of a dialog.
        select(screen, R.string.track_info, 1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedTrackIsListedPlaysFromTheCacheAndCanBeDeleted() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from it. The handler sends
        // a fixed five-byte body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("audio".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        save(new AudioItem("Song", "Served", url, "audio"));
        Audioplayer_1605656140_9cebe12631 screen = launch();
        // The download action runs through the settled services; afterwards the row's title
        // carries the "(downloaded)" marker.
        select(screen, R.string.download, 0);
        assertEquals("Song (downloaded): Served", rows(screen).get(0));
        // The cache service maps the URL to the local path where the download was stored.
        File cached = new File(host.service(AudioCacheService.class).getItemPath(url));
        // Registers the cached file as playable media, so the tap below can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(screen, 0);
        // The player's data source is the cached file, not the HTTP URL.
        assertPlaying(cached.getPath());
        select(screen, R.string.delete_download, 0);
        assertEquals("Song: Served", rows(screen).get(0));
        assertFalse(cached.exists());
    }

    @Test
    public void googlePlayMenuOpensTheStorePage() {
        Audioplayer_1605656140_9cebe12631 screen = launch();
        // The menu item's id is the string resource id, and the activity matches the item by that
        // id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.string.google_play));
        assertEquals("market://details?id=com.qualevan.liriklaguostikatancinta.donate",
            shadowOf(screen).getNextStartedActivity().getDataString());
    }

    private Audioplayer_1605656140_9cebe12631 launch() {
        // setup() runs the activity through create, start and resume; settle then finishes the
        // playlist work and services they started.
        Audioplayer_1605656140_9cebe12631 screen = Robolectric.buildActivity(Audioplayer_1605656140_9cebe12631.class).setup().get();
        host.settle();
        return screen;
    }

    private void save(AudioItem... tracks) throws Exception {
        // The Playlist has id "id", title "Mine" and four empty text fields. It is written to the
        // same file name the activity reads.
        new Playlist.PlaylistLoader(new Playlist("id", "Mine", "", "", "", "", Arrays.asList(tracks)))
            .write(host.app, Audioplayer_1605656140_9cebe12631.PLAYLIST_FILE);
    }

    /**
     * Calls the adapter's getView for each position rather than reading the list's children, so
     * rows count even when no layout pass has placed them.
     */
    private static List<String> rows(Audioplayer_1605656140_9cebe12631 screen) {
        ListView list = screen.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /**
     * Passes a null view and uses the position as the row id, then settles so the load and
     * playback the click starts complete.
     */
    private void tap(Audioplayer_1605656140_9cebe12631 screen, int position) {
        ((ListView) screen.findViewById(R.id.track_list)).performItemClick(null, position, position);
        host.settle();
    }

    private void select(Audioplayer_1605656140_9cebe12631 screen, int action, final int position) {
        // Overrides getMenuInfo to return the info a long press on that row would give, so
        // onContextItemSelected acts on that position.
        MenuItem item = new RoboMenuItem(action) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        screen.onContextItemSelected(item);
        host.settle();
    }

    private String trackInfo(Audioplayer_1605656140_9cebe12631 screen, int position) {
        select(screen, R.string.track_info, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view is a single TextView that holds the whole text.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    private void assertPlaying(String source) {
        MediaPlayer player = players.get(players.size() - 1);
        // Compared as DataSource values, so a URL and a file path are both matched in the form the
        // shadow stored them.
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }
}
