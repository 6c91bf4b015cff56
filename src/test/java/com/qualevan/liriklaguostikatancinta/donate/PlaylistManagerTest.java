/*
 * Runs the same scenarios against both PlaylistManager services, chosen by the parameters, and
 * starts every intent through the app so that Host creates, feeds and destroys the service as a
 * device would. Intent and broadcast actions carry a prefix that includes the manager's name,
 * while all extras share one key prefix. Each test reads the result from the broadcasts recorded
 * through LocalBroadcastManager, together with the status that the manager stores in shared
 * preferences. The two managers name their static accessors differently, so share, shared, status
 * and the state queries pick the right call from the first flag.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both PlaylistManagers: load, expand, save and cancel, as started by intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys have no manager name in them, so both managers read and write the same keys.
     */
    private static final String EXTRA = "com.qualevan.liriklaguostikatancinta.donate.PlaylistManager.extra.";

    /**
     * Each run is labelled by the manager's name, the second parameter.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(
            new Object[] {Audioplayer_1605656140_9cebe12631_PlaylistManager.class, "Audioplayer_1605656140_9cebe12631"},
            new Object[] {Audioplayer_1605656134_2934b873e4_PlaylistManager.class, "Audioplayer_1605656134_2934b873e4"});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    /**
     * True for Audioplayer_1605656140_9cebe12631_PlaylistManager; it picks which class's static
     * methods the helpers call.
     */
    private final boolean first;
    private List<Intent> broadcasts;
    private Host host;

    public PlaylistManagerTest(Class<? extends Service> manager, String name) {
        this.manager = manager;
        // For example, "Audioplayer_1605656140_9cebe12631" gives
        // "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656140_9cebe12631.PlaylistManager.",
        // to which "action." and "broadcast." names are appended.
        this.prefix = "com.qualevan.liriklaguostikatancinta.donate." + name + ".PlaylistManager.";
        this.first = manager == Audioplayer_1605656140_9cebe12631_PlaylistManager.class;
    }

    @Before
    public void listen() {
        // No bound services: the managers are reached only through startService.
        host = new Host();
        // The shared playlist is static, so it is cleared before each test.
        share(null);
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = prefix + "broadcast." + actions[i];
        }
        // Records only these five results; Host's filter adds CATEGORY_DEFAULT, which the
        // managers' broadcasts carry.
        broadcasts = host.record(actions);
    }

    @Test
    public void loadsSavedPlaylistAndReportsWhyNothingLoaded() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "Title")).write(host.app, "saved");
        assertEquals("PLAYLIST_LOADED", run(action("LOAD").putExtra(EXTRA + "FILENAME", "saved")));
        assertEquals("id", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Title", shared().title);
        // Loading also sets AudioService's static playlist to the very same instance.
        assertSame(shared(), AudioService.playlist);
        assertEquals(LoadStatus.FRESH, status());

        try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath("saved"), "rw")) {
            // Overwriting the first eight bytes with a zero long makes the same file load as STALE
            // rather than FRESH.
            file.writeLong(0L);
        }
        assertNotLoaded("saved", LoadStatus.STALE);
        assertNotLoaded("missing", LoadStatus.NOT_FOUND);
        assertTrue(new File(host.app.getFilesDir(), "empty").createNewFile());
        // An existing but empty file is a load error, not NOT_FOUND.
        assertNotLoaded("empty", LoadStatus.ERROR_LOADING);
        // An empty file name produces an ERROR broadcast instead of PLAYLIST_NOT_LOADED, while the
        // status is still ERROR_LOADING.
        assertEquals("ERROR", run(action("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(LoadStatus.ERROR_LOADING.name(), last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsSavesAndLoadsTheSamePlaylist() {
        // Expanding fills this playlist's tracks from the resource arrays; the other fields must
        // survive the save and load below.
        share(new Playlist("id", "Title", "author", "artwork", "about", "link", new ArrayList<AudioItem>()));
        run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1605656140_9cebe12631_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_track_types)
            .putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expansion is reported first and saving last, because SAVE_AFTER_EXPANDING chains the
        // save onto the same request.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", name(last()));
        Playlist expanded = shared();
        assertSame(expanded, AudioService.playlist);
        // Three tracks, one for each entry of the resource arrays.
        assertEquals(3, expanded.tracks.size());

        // With nothing in memory, the LOAD has to read the file that the expansion saved.
        share(null);
        assertEquals("PLAYLIST_LOADED", run(action("LOAD").putExtra(EXTRA + "FILENAME", "list")));
        Playlist loaded = shared();
        assertEquals(Arrays.asList("id", "Title", "author", "artwork", "about", "link"),
            Arrays.asList(loaded.id, loaded.title, loaded.author, loaded.artwork, loaded.description, loaded.link));
        AudioItem live = loaded.tracks.get(2);
        assertEquals(Arrays.asList("Live radio", "A live stream", "https://audio.example.com/radio/live", "stream"),
            Arrays.asList(live.title, live.description, live.file, live.type));
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrFileName() {
        // With no shared playlist, EXPAND fails and leaves ERROR_EXPANDING as the status.
        assertEquals("ERROR", run(action("EXPAND")));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals(LoadStatus.ERROR_SAVING, status());
        share(new Playlist("id", "Title"));
        // Both a playlist and a file name are needed: a missing name fails here, and only the last
        // call, which has both, saves.
        assertEquals("ERROR", run(action("SAVE")));
        assertEquals(LoadStatus.ERROR_SAVING.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_SAVED", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "Title")).write(host.app, "saved");
        cancelWhileHandling(action("LOAD").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", name(last()));
        share(new Playlist("id", "Title"));
        // Cleared so that get(0) below is the expand's broadcast and not the earlier load's.
        broadcasts.clear();
        cancelWhileHandling(action("EXPAND"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesCountExpandingAsLoadingAndSaving() {
        // UNKNOWN is read while no status has been stored yet.
        assertEquals(LoadStatus.UNKNOWN, status());
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "missing"));
        // A finished load, even a failed one, leaves no busy state behind.
        assertFalse(loading() || saving() || expanding());
        // The preferences file is named by the prefix without its final dot, with the status under
        // "STATUS". Writing EXPANDING there shows that all three queries count expansion as busy.
        host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
            .putString("STATUS", LoadStatus.EXPANDING.name()).commit();
        assertTrue(loading() && saving() && expanding());
    }

    private void assertNotLoaded(String file, LoadStatus why) {
        // Cleared so that last() is the broadcast of this load only.
        broadcasts.clear();
        assertEquals("PLAYLIST_NOT_LOADED", run(action("LOAD").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(why.name(), last().getStringExtra(EXTRA + "STATUS"));
    }

    /** A CANCEL that reaches the service on the main thread while its worker handles the work. */
    private void cancelWhileHandling(Intent work) {
        // Built outside Host, so Host never dispatches or destroys it. onStartCommand delivers
        // CANCEL first, and the work is then handled directly, as the worker thread would handle
        // it.
        Service service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);
        // onHandleIntent is called through the concrete class, so each manager needs its own cast.
        if (first) {
            ((Audioplayer_1605656140_9cebe12631_PlaylistManager) service).onHandleIntent(work);
        } else {
            ((Audioplayer_1605656134_2934b873e4_PlaylistManager) service).onHandleIntent(work);
        }
        // LocalBroadcastManager posts deliveries to the main looper, so idling it delivers the
        // cancel result to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // An explicit intent: the action names the request, and the class sends it to the manager
        // under test.
        return new Intent(prefix + "action." + name, null, host.app, manager);
    }

    /** Starts the intents, lets the app settle, and gives the name of the last broadcast. */
    private String run(Intent... intents) {
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        // settle returns only after the services and their worker threads have finished, so every
        // broadcast from these intents has already been recorded.
        host.settle();
        return name(last());
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String name(Intent broadcast) {
        // For example, prefix + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return broadcast.getAction().substring((prefix + "broadcast.").length());
    }

    private void share(Playlist playlist) {
        if (first) {
            Audioplayer_1605656140_9cebe12631_PlaylistManager.setSharedPlaylist(playlist);
        } else {
            Audioplayer_1605656134_2934b873e4_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist shared() {
        return first ? Audioplayer_1605656140_9cebe12631_PlaylistManager.getSharedPlaylist()
            : Audioplayer_1605656134_2934b873e4_PlaylistManager.getCurrentPlaylist();
    }

    private LoadStatus status() {
        return first ? Audioplayer_1605656140_9cebe12631_PlaylistManager.readStatus(host.app)
            : Audioplayer_1605656134_2934b873e4_PlaylistManager.readStatus(host.app);
    }

    private boolean loading() {
        return first ? Audioplayer_1605656140_9cebe12631_PlaylistManager.isLoadingOrExpanding(host.app)
            : Audioplayer_1605656134_2934b873e4_PlaylistManager.isLoading(host.app);
    }

    private boolean saving() {
        return first ? Audioplayer_1605656140_9cebe12631_PlaylistManager.isSavingOrExpanding(host.app)
            : Audioplayer_1605656134_2934b873e4_PlaylistManager.isSaving(host.app);
    }

    private boolean expanding() {
        return first ? Audioplayer_1605656140_9cebe12631_PlaylistManager.isExpanding(host.app)
            : Audioplayer_1605656134_2934b873e4_PlaylistManager.isExpanding(host.app);
    }
}
