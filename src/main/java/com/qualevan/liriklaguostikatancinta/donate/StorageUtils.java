package com.qualevan.liriklaguostikatancinta.donate;

import android.os.Environment;

/** Checks on the external storage that holds the audio cache. */
final class StorageUtils {
    private StorageUtils() {
    }

    /** Whether the external storage is mounted for reading and writing. */
    static boolean isStorageWritable() {
        // A read-only mount or missing storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
