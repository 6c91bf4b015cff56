/*
 * Sets up the track list and a local broadcast receiver, starts and binds AudioCacheService, and
 * asks the playlist manager to load PLAYLIST_FILE. From then on the receiver drives the screen.
 * PLAYLIST_NOT_LOADED builds the playlist from resource arrays, a loaded or expanded playlist
 * fills the list, and cache broadcasts redraw the rows. A tap sends the track through ItemLoader,
 * and onItemLoaded then starts AudioService with the resulting source. The cache field stays null
 * until the binding connects, and isDownloaded and the context menu check for that.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen and the app's start: lists the tracks of the shared playlist, plays a
 * tapped track, and from a long press shows a track's info or downloads it to the audio cache and
 * deletes the download.
 */
public class Audioplayer_1605656140_9cebe12631 extends Activity {
    static final String PLAYLIST_FILE = "audioplayer_1605656140_9cebe12631_playlist";
    /**
     * Made the cache service's current file once the binding connects.
     */
    static final String CACHE_FILE = "audioplayer_1605656140_9cebe12631_cache";
    private static final String MANAGER_PREFIX = "com.qualevan.liriklaguostikatancinta.donate.Audioplayer_1605656140_9cebe12631.PlaylistManager.";
    /**
     * The keys of the EXPAND request's extras are built from this prefix.
     */
    private static final String MANAGER_EXTRA = Audioplayer_1605656140_9cebe12631_PlaylistManager.getExtraPrefix();
    private static final String MANAGER_BROADCAST = MANAGER_PREFIX + "broadcast.";
    private static final String CACHE_PREFIX = "com.qualevan.liriklaguostikatancinta.donate.AudioCache.";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * These six fields are what applyTrackInfo writes into dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /** True while dialog 2, the track info, is open. */
    boolean showTrackDialog;
    /** Set by a failed load that the user must hear of; shown once the load is done. */
    String lastErrorMessage;

    /**
     * The adapter wraps this list object, so showTracks refills it in place. Taps and long presses
     * index into it by row position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<AudioItem> adapter;
    private View progress;
    private TextView trackInfoView;
    private ItemLoader itemLoader;
    private AudioCacheApi cache;

    /**
     * The final else handles the cache broadcasts LOADED, DOWNLOADED and DELETED, and redraws the
     * rows so the downloaded mark follows the cache.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // The playlist was not loaded, so it is built from resources instead.
                expandPlaylist();
            } else if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)
                || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                showTracks();
            } else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
                // On ERROR only the progress view is hidden, and the list keeps its current
                // contents.
                hideProgress();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder, so the service object itself is used within the
            // process.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file before the rows are redrawn.
            cache.setCurrentFile(CACHE_FILE);
            // Rows drawn before the connection showed nothing as downloaded, because isDownloaded
            // returns false while cache is null.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set back to null so that isDownloaded and the menus stop offering the lost service.
            cache = null;
        }
    };

    private final Runnable showLoadError = new Runnable() {
        @Override
        public void run() {
            // Shows the message once and then clears it, so a repeat run shows nothing.
            if (lastErrorMessage != null) {
                Toast.makeText(Audioplayer_1605656140_9cebe12631.this, lastErrorMessage, Toast.LENGTH_LONG).show();
                lastErrorMessage = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_1605656140_9cebe12631);
        progress = findViewById(R.id.progress);
        itemLoader = new ItemLoader(this);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, tracks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The title takes the track_downloaded format whenever the cache holds the track's
                // file.
                AudioItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                    isDownloaded(item) ? getString(R.string.track_downloaded, item.title) : item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.description);
                return view;
            }
        };
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = tracks.get(position);
                // The cache handed over here may still be null if the binding has not yet
                // connected.
                itemLoader.load(item, cache, new ItemLoadCallback(Audioplayer_1605656140_9cebe12631.this, item), showLoadError);
            }
        });
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter();
        // These must match the actions that the receiver compares against.
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER_BROADCAST + result);
        }
        for (String change : new String[] {"LOADED", "DOWNLOADED", "DELETED"}) {
            filter.addAction(CACHE_PREFIX + "broadcast." + change);
        }
        // The broadcasts add CATEGORY_DEFAULT, and a filter matches an intent only if it holds
        // each of that intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the service does not end when onDestroy unbinds from it.
        startService(new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The outcome of the load arrives as one of the MANAGER_BROADCAST actions registered
        // above.
        startService(Audioplayer_1605656140_9cebe12631_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        // Requests a save each time the screen stops, with ONLY_IF_CHANGED set.
        startService(new Intent(CACHE_PREFIX + "action.SAVE_CACHE", null, this, AudioCacheService.class)
            .putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** First start: shares a playlist with the id and title of the resources and fills it with their tracks. */
    private void expandPlaylist() {
        // The new, empty playlist is shared first. EXPAND then carries the ids of the four
        // resource arrays and PLAYLIST_FILE, with SAVE_AFTER_EXPANDING set.
        Audioplayer_1605656140_9cebe12631_PlaylistManager.setSharedPlaylist(
            new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(new Intent(MANAGER_PREFIX + "action.EXPAND", null,
            this, Audioplayer_1605656140_9cebe12631_PlaylistManager.class)
            .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_files)
            .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_titles)
            .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1605656140_9cebe12631_descriptions)
            .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1605656140_9cebe12631_track_types)
            .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
            .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks() {
        tracks.clear();
        Playlist playlist = Audioplayer_1605656140_9cebe12631_PlaylistManager.getSharedPlaylist();
        // If there is no shared playlist, the list is left empty, but the progress view is still
        // hidden.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
        hideProgress();
    }

    private boolean isDownloaded(AudioItem item) {
        // The track's file is the uri the cache is asked about.
        return cache != null && cache.containsItem(item.file);
    }

    final void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /** Hands a loaded track to AudioService, which plays on through the playlist from it. */
    final void onItemLoaded(AudioItem item, LoadResult result) {
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
            .putExtra(AudioService.EXTRA_SOURCE, result.source)
            .putExtra(AudioService.EXTRA_TRACK, tracks.indexOf(item)));
    }

    /** Shows dialog 3 while the track's tags are read off the main thread; a stream has none to read. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(DIALOG_PROGRESS);
        // The source is taken on the main thread, which is where cache is set and cleared.
        final String source = ItemLoader.sourceOf(item, cache);
        // The serial executor reads tags one request at a time, in the order they were asked for.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Audioplayer_1605656140_9cebe12631 activity = Audioplayer_1605656140_9cebe12631.this;
                // A stream has no tags to read, so it goes straight to ShowTrackInfoTask.
                if (item.isStream()) {
                    runOnUiThread(new ShowTrackInfoTask(activity, item));
                    return;
                }
                // Only a RuntimeException is caught here, and it goes to TrackInfoErrorTask on the
                // main thread.
                try {
                    final TrackInfo info = TrackInfo.read(source);
                    // Views and dialogs may only be touched on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoCallback(activity, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorTask(activity));
                }
            }
        });
    }

    /** Makes the view that dialog 2 shows the track info in. */
    final void prepareTrackDialog() {
        if (trackInfoView == null) {
            trackInfoView = new TextView(this);
            // The padding is 16dp in pixels; at a density of 2.0 that is 32.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            trackInfoView.setPadding(padding, padding, padding, padding);
        }
    }

    /** Writes the track fields into dialog 2's view, whether or not prepareTrackDialog ran first. */
    final void applyTrackInfo() {
        prepareTrackDialog();
        trackInfoView.setText(getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre,
            trackComment, trackDescription));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity creates a managed dialog once per id and reuses it afterwards, so later text
        // changes go through applyTrackInfo on the same view.
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackDialog();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showTrackDialog = false;
                    }
                }).create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Any other id is left to Activity.
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The row the long press landed on.
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Each menu item's id is its string resource id, which onContextItemSelected compares
        // against.
        menu.add(Menu.NONE, R.string.track_info, Menu.NONE, R.string.track_info);
        // A downloaded track offers delete. Otherwise download is offered only when the cache is
        // bound and the track is not a stream.
        if (isDownloaded(item)) {
            menu.add(Menu.NONE, R.string.delete_download, Menu.NONE, R.string.delete_download);
        } else if (cache != null && !item.isStream()) {
            menu.add(Menu.NONE, R.string.download, Menu.NONE, R.string.download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == R.string.track_info) {
            showTrackInfo(item);
        } else if (menuItem.getItemId() == R.string.download) {
            // This item was added only when cache was set at the time the menu was built.
            cache.downloadFileDefault(item.file);
        } else if (menuItem.getItemId() == R.string.delete_download) {
            cache.deleteCacheFile(item.file);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Like the context menu, this item uses its string id as its item id.
        menu.add(Menu.NONE, R.string.google_play, Menu.NONE, R.string.google_play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.string.google_play) {
            new Googleplay_1605656140_740a479974().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
