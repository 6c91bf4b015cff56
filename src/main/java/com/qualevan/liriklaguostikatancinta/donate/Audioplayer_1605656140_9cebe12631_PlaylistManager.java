/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records a LoadStatus both in a field
 * and in private SharedPreferences, so the static query helpers can read it from other components
 * without binding to the service. Loaded and expanded playlists are kept in the static
 * sharedPlaylist, which a later EXPAND or SAVE request reads. An EXPAND therefore needs a prior
 * load or a setSharedPlaylist call. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it flips a volatile flag and the current loader or expander; the worker checks
 * these after each step.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605656140_9cebe12631_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share PREFIX. Extras use the separate EXTRA_PREFIX, which
     * getExtraPrefix exposes.
     */
    private static final String PREFIX = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656140_9cebe12631.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.qualevan.liriklaguostikatancinta.donate.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SHARED_PREFS_NAME = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656140_9cebe12631.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance between requests. It is written after a
     * successful load or expansion and by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once it is true every
     * later LOAD or EXPAND on this instance ends as cancelled. It is volatile because the main
     * thread writes it while the worker reads it.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander are volatile for the same reason: onStartCommand and onDestroy reach
     * into whichever one the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    public Audioplayer_1605656140_9cebe12631_PlaylistManager() {
        super("Audioplayer_1605656140_9cebe12631_PlaylistManager");
    }
    /**
     * A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605656140_9cebe12631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old; status is
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly, left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The clock is read before open, so the time spent opening the file does not count
            // toward the age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            if(loader.isCancelled()) {
                return playlist;
            }
            if(loader.isFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
                return playlist;
            }
            // Age is measured from the loader's stored timestamp. For example, with a maximum of
            // 3,600,000 ms and an age of 5,000,000 ms the playlist is reported STALE and is not
            // read. A negative age, where the timestamp is ahead of the clock, is also STALE
            // unless the maximum is non-positive.
            long age = currentTimeMillis - loader.timestamp;
            // a non-positive maximum age accepts the saved playlist regardless of its age
            if(maxAgeMillis <= 0L || !(age < 0L || age > maxAgeMillis)) {
                playlist = loader.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // The playlist is handed to AudioService here on the worker thread, before
                // onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(LoadStatus.STALE);
            }
        } catch(FileNotFoundException ex) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored enum name is turned
     * back into a LoadStatus with valueOf.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs == null) {
            return status;
        }
        if(prefs.contains(STATUS_PREFS_KEY)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    /**
     * Only a non-null playlist with a non-empty filename reaches the write. Every other path,
     * including an IOException from write, ends as ERROR_SAVING with an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Writes through to preferences on every change, so static readers such as isExpanding see the
     * latest state.
     */
    private void setStatus(LoadStatus state) {
        this.status = state;
        saveStatus(STATUS_PREFS_KEY, state);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously, so the stored status is current before the worker goes on to
     * its next step or broadcast.
     */
    private void saveStatus(String key, LoadStatus state) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, state.name());
                editor.commit();
            }
        }
    }
    /**
     * The current status name is attached so receivers can tell which failure occurred. The
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    /**
     * These read the persisted status, so they report the last state any instance recorded, not
     * whether work is actually running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a write in progress is not cut short.
        // Otherwise a running or pending load is marked cancelled before teardown, and a running
        // or pending expansion is cancelled.
        if(this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the filename is checked, so a missing or empty
                // name moves LOADING straight to ERROR_LOADING.
                this.setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a maximum age of 86,400,000 ms (24 hours) applies;
                // createLoadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a cancel that raced a
                    // finished load still wins. The result is then discarded and reported as
                    // CANCELLED_LOADING.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers can fetch the playlist
                        // through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Carries the current status, which loadPlaylist set to explain why
                        // nothing was read. This lets receivers tell a stale file from a missing
                        // or unreadable one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else if(ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                // With no shared playlist, the request ends as ERROR_EXPANDING and the error
                // broadcast carries no id.
                Playlist playlist = sharedPlaylist;
                if(playlist != null) {
                    // Kept aside because the error broadcasts below report the source playlist's
                    // id.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if(this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if(res != null) {
                            // The expander copies the source playlist's id, title, author,
                            // artwork, description and link, then appends tracks from the four
                            // parallel string arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            this.expander.artwork = playlist.artwork;
                            this.expander.description = playlist.description;
                            this.expander.link = playlist.link;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel delivered while addTracks or build was running is reported in place
                    // of the result.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // expandedPlaylist stays null when getResources returned null, and that case
                    // ends as ERROR_EXPANDING.
                    if(expandedPlaylist != null) {
                        // EXPANDED is recorded and broadcast before saving, so receivers see the
                        // expansion even if the save that follows fails.
                        this.setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        if(save) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                this.setStatus(LoadStatus.SAVING);
                this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
