/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome in two ways. The current LoadStatus is written to a private
 * SharedPreferences file, which the static readStatus and isX helpers read back from any Context.
 * A local broadcast, whose action is ACTION_BROADCAST plus a result name, carries the filename,
 * playlist id or status. The playlist produced by a load or expand is kept in the static
 * lastPlaylist, which later EXPAND and SAVE jobs take as input, so a load, an expand or
 * setCurrentPlaylist must come first. Cancel requests arrive on the main thread through
 * onStartCommand and reach the running job through volatile fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605656134_2934b873e4_PlaylistManager extends IntentService {
    /**
     * Intent actions accepted by onHandleIntent; ACTION_CANCEL is also caught earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.action.CANCEL";
    /**
     * Prefix only: each result broadcast appends one of the result names below, for example
     * ACTION_BROADCAST + PLAYLIST_SAVED.
     */
    private static final String ACTION_BROADCAST = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.broadcast.";
    /**
     * Name of the SharedPreferences file holding the single KEY_STATUS entry that saveStatus
     * writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.qualevan.liriklaguostikatancinta.donate.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Suffixes for ACTION_BROADCAST; ERROR is used for every failure or cancellation, with the
     * exact cause in EXTRA_STATUS.
     */
    public static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    public static final String ERROR = "ERROR";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; a new instance started for a later intent
     * still sees the playlist an earlier one produced.
     */
    private static Playlist lastPlaylist;
    /**
     * Set only by a cancel request and never reset within this instance, so a later LOAD or EXPAND
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it for EXTRA_STATUS, and
     * onDestroy reads it so that a running save is left alone.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist so the file is used however old it is; an intent without this extra gets one
     * day (86400000 ms) instead.
     */
    static Intent buildLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1605656134_2934b873e4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return (intent);
    }

    /**
     * Loads the playlist file; returns null if it is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // This local status holds the code reported when the loader fails without throwing; the
        // field of the same name is changed only through setStatus.
        LoadStatus status = LoadStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistLoader();
        try {
            boolean keepGoing = true;
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled loader reaches none of the branches: status stays LOADING, null is
            // returned, and onHandleIntent reports the cancellation.
            if (!(loader.isCancelled() || loader.isFailed())) {
                long age = (now - loader.timestamp);
                // A negative age, meaning a timestamp in the future, counts as stale too. Example:
                // with maxAge 86400000 and a file written 25 hours ago, age is 90000000, so STALE
                // is set and null is returned. With maxAge 0 this test never applies.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(LoadStatus.STALE);
                    keepGoing = false;
                }
                if (keepGoing) {
                    playlist = loader.readPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // The audio service is told about the playlist here, before onHandleIntent
                    // checks for cancellation, so it hears of it even when the load is then
                    // reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(status);
            }
        } catch (FileNotFoundException e) {
            status = LoadStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = LoadStatus.ERROR_LOADING;
            setStatus(status);
        }
        return (playlist);
    }

    /**
     * Returns the leading text that every action constant and broadcast action above begins with.
     */
    public static String getActionPrefix() {
        return "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656134_2934b873e4.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        lastPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return (lastPlaylist);
    }

    /**
     * Reads the status persisted by saveStatus, so it works from any Context in the app even when
     * no service instance exists; a missing key yields UNKNOWN.
     */
    static LoadStatus readStatus(ContextWrapper ctx) {

        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                status = LoadStatus.valueOf(sharedPrefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return (status);
    }
    /**
     * EXPANDING counts both here and in isLoading; an expand can go on to save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper ctx) {
        final LoadStatus status = readStatus(ctx);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final LoadStatus status = readStatus(ctx);
        return (status == LoadStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        final LoadStatus status = readStatus(ctx);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    public Audioplayer_1605656134_2934b873e4_PlaylistManager() {
        super("Audioplayer_1605656134_2934b873e4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast below is sent through it from the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is still pending or running is
        // marked cancelled, and the expander is cancelled whenever it is unfinished.
        if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job
        // onHandleIntent is already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent then ignores them.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING; broadcastError omits
                // the filename extra when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist read before the cancel arrived
                    // is dropped, and lastPlaylist keeps its old value.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST + PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so that a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST + PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the cause that loadPlaylist set, such as STALE or NOT_FOUND, so
                        // the receiver knows why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expands whatever lastPlaylist holds at this moment; if nothing is loaded yet,
                // the expand fails with ERROR_EXPANDING and no id.
                final Playlist current = lastPlaylist;
                String playlistId = null;

                if (current == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = current.id;
                    // Each of these ids must name a string-array resource, read with
                    // getStringArray below; the default 0 names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save here; a null filename still passes.
                    // Example: with the flag true and the filename null, saveAfterExpanding is
                    // true, and savePlaylist then reports ERROR_SAVING after the PLAYLIST_EXPANDED
                    // broadcast.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist playlist = null;

                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the work.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist starts from the current one's id and title, and its
                            // author, artwork, description and link are copied over before the
                            // tracks are added.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            expander.author = current.author;
                            expander.artwork = current.artwork;
                            expander.description = current.description;
                            expander.link = current.link;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // addTracks ran; in that case the cancellation is reported instead of the
                    // built playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order seen by receivers: the EXPANDED status and the audio service come
                        // first, then lastPlaylist is replaced and PLAYLIST_EXPANDED is sent, and
                        // only then does the optional save run, with its own broadcast after that.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST + PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The save writes whatever
                // lastPlaylist holds, and a null playlist or filename ends as ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field for this instance's broadcasts and the preferences for readStatus; it must
     * run before broadcastError, which reads the field.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The loader field is replaced with one wrapping this playlist. A cancel from
            // onStartCommand marks it cancelled, while onDestroy leaves it alone as long as status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST + PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every failure path ends here. EXTRA_STATUS comes from the status field, so the cause must be
     * set first, and the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST + ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                edit.commit();
            }
        }
    }
}
