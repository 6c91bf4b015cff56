/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving a URL to
 * a file and reporting each stage as a local broadcast. onHandleIntent reads the request extras,
 * and downloadFile holds a Wi-Fi lock while Downloader copies the data. A DownloadProgressListener
 * turns each progress callback into a PROGRESS broadcast. Cancellation arrives through
 * onStartCommand or onDestroy on the main thread, which set volatile flags on the service and its
 * current listener; the listener hands that flag back to Downloader from onProgress.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class FileDownloader extends IntentService {

    /**
     * Obtained in onCreate; every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the request now being handled, written on the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download before Downloader starts, so a cancel arriving mid-copy can flag
     * the listener directly.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");

    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or Downloader throws
     * IOException, in which case an ERROR broadcast has been sent. When the file exists and
     * overwriteFile is false, nothing is downloaded and the existing file is returned, so the
     * caller still reports it as DOWNLOADED.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableTypes, boolean overwriteFile, final Intent sourceIntent) {

        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // When toPath names a directory, the file name is guessed from the URI alone, with
                // no content disposition or MIME type to help.
                final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFileName != null) {
                    toFile = new File(toFile, guessedFileName);
                } else {
                    // Only IOException is caught below, so this exception propagates out of
                    // onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (overwriteFile || ( ! toFile.exists())) {

                // The Wi-Fi lock is held for the length of the copy and released in finally on
                // success and failure alike.
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release below frees it however many
                        // times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            ex.printStackTrace();
                        }
                    }

                    final String absolutePath = toFile.getAbsolutePath();
                    final Intent downloadingIntent = new Intent();
                    // DOWNLOADING is sent before any bytes are copied and carries the resolved
                    // absolute path, which differs from TO_PATH when a directory was given.
                    downloadingIntent.setAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) {
                        downloadingIntent.putExtras(sourceIntent.getExtras());
                    }
                    downloadingIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", absolutePath);
                    broadcastManager.sendBroadcast(downloadingIntent);


                    // Stored in the field before the copy starts so onStartCommand and onDestroy
                    // can reach it; it gets its own copy of the source intent.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));

                    // Runs on the worker thread, so onHandleIntent lasts until Downloader returns
                    // or throws.
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                    return null;
                } finally {
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copies the source intent's extras so the receiver sees the original request data;
            // FROM_URI is then written over them.
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", fromUri);
        // The message is an exception's text or a resource string, and can be null when an
        // IOException carries no message.
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service has no usable context
        // until it is created.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Flags both the service and the active listener so an in-flight copy sees cancellation on
        // its next progress callback.
        this.cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        this.fromUri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which disables the timestamp check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.qualevan.liriklaguostikatancinta.donate.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwriteFile = intent.getBooleanExtra("com.qualevan.liriklaguostikatancinta.donate.extra.OVERWRITE", true);
        if ((this.fromUri != null) && (toPath != null)) {
            final File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableTypes, overwriteFile, intent);
            // Checked after the copy returns, so a cancelled request gets CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else {
                // A null result means downloadFile already sent ERROR, so nothing more is sent.
                if (downloadedFile != null) {
                    final String toFilename = downloadedFile.getAbsolutePath();
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        downloadedIntent.putExtras(intent.getExtras());
                    }
                    downloadedIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", this.fromUri);
                    downloadedIntent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TO_PATH", toFilename);
                    broadcastManager.sendBroadcast(downloadedIntent);
                }
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; fromUri may itself be null in this
            // ERROR broadcast.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while a download may be running on the worker thread, which is
        // why it touches only volatile fields.
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TIMESTAMP", 0);
                // Passes when either timestamp is 0 or the cancel is not older than the current
                // request; with a current timestamp of 200, a cancel at 300 passes and one at 100
                // does not.
                boolean correctTime = (timestamp == 0) || (this.timestamp == 0) || ! (timestamp < this.timestamp);

                // By operator precedence a null FROM_URI cancels whatever is running regardless of
                // timestamp; otherwise the URI must be non-empty, equal the current one and pass
                // the timestamp test.
                if ((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(this.fromUri)) && correctTime) {
                    this.cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, a handled cancel included, is still passed to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener to handle progress updates during a download
     *
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {

        /**
         * Zero until setTotalBytes is called, which makes getBufferSize fall back to its floor.
         */
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /** {@inheritDoc} */
        @Override
        public final int getBufferSize() {
            // Five percent of the total, never less than 2097152: a 104857600-byte download gives
            // 5242880, a 10485760-byte one gives 2097152. The int cast drops any fraction.
            return Math.max(((int) (0.05 * totalBytes)), 2097152);
        }

        /** {@inheritDoc} */
        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /** {@inheritDoc} */
        @Override
        public final boolean onProgress(final long bytesCopied) {

            // Progress is broadcast only while not cancelled; the return value turns true once a
            // cancel has been flagged.
            if (! cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytesCopied, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.qualevan.liriklaguostikatancinta.donate.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES stays 0 if Downloader never called setTotalBytes.
        intent.putExtra("com.qualevan.liriklaguostikatancinta.donate.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
