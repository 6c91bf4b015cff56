package com.qualevan.liriklaguostikatancinta.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache file from the app's files, registers it with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.qualevan.liriklaguostikatancinta.donate.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.qualevan.liriklaguostikatancinta.donate.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.qualevan.liriklaguostikatancinta.donate.AudioCacheLoader.broadcast.";

    /** Set once the service is destroyed, so a load still running then is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache file fileName of the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which onHandleIntent
        // reports as FILE_NOT_FOUND rather than ERROR.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = read(this, fileName);
            // The file is read in full before this check. A load that ends after onDestroy is
            // never registered, so a destroyed service cannot replace the cache.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Every outcome is broadcast with the file name and the request's MERGE_AND_DELETE flag,
        // which defaults to false. Receivers can match the reply to the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
