package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Finds where a track plays from: its file in the audio cache when that is downloaded, else the
 * track's own file or URL. A local file is checked off the main thread; the result comes back on
 * the main thread. NO_FILE and FILE_NOT_FOUND are failures the user must hear of; REPLACED, a load
 * that a newer one replaced, is not.
 */
final class ItemLoader {
    static final int NO_FILE = -1;
    static final int REPLACED = -2;
    static final int FILE_NOT_FOUND = -3;

    private final Context context;
    private int loads;

    ItemLoader(Context context) {
        this.context = context;
    }

    /** Tells the listener the result, then runs whenDone; a null cache means none is bound yet. */
    void load(final AudioItem item, AudioCacheApi cache, final ResultListener listener, final Runnable whenDone) {
        // Each load takes a new number, and only the latest one may report what it found.
        final int load = ++loads;
        final String source = sourceOf(item, cache);
        // True when the source is a cache path rather than the item's own file.
        final boolean cached = !source.equals(item.file);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                // A network URL is not checked; only a local path must exist as a file.
                return URLUtil.isNetworkUrl(source) || new File(source).isFile();
            }

            @Override
            protected void onPostExecute(Boolean found) {
                // A load started after this one wins, so this one reports REPLACED whatever it
                // found.
                if (load != loads) {
                    listener.onFailure(context.getString(R.string.track_load_replaced), REPLACED);
                } else if (source.isEmpty()) {
                    listener.onFailure(context.getString(R.string.track_has_no_file, item.title), NO_FILE);
                } else if (!found) {
                    listener.onFailure(context.getString(R.string.track_file_not_found, source), FILE_NOT_FOUND);
                } else {
                    listener.onResult(new LoadResult(source, cached));
                }
                // whenDone runs after every outcome, replaced loads included.
                whenDone.run();
            }
        }.execute();
    }

    /** Where the item plays from: its cached file when that is downloaded, else its own file or URL. */
    static String sourceOf(AudioItem item, AudioCacheApi cache) {
        // An item the cache does not hold falls back to the item's own file or URL.
        return cache != null && cache.containsItem(item.file) ? cache.getItemPath(item.file) : item.file;
    }

    interface ResultListener {
        void onResult(LoadResult result);

        void onFailure(String message, int code);
    }
}
