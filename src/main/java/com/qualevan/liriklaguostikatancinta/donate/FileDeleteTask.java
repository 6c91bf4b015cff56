package com.qualevan.liriklaguostikatancinta.donate;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told on the main thread whether every file is gone. */
    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the result is true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already absent counts as deleted; one that still exists after delete
            // makes the whole result false.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
