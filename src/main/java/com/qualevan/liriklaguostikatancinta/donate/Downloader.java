package com.qualevan.liriklaguostikatancinta.donate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HTTP, reporting its progress to a listener that may cancel it. */
final class Downloader {
    /** Sets the chunk size, learns the total size and hears the progress of one download. */
    interface ProgressListener {
        /**
         * The copy buffer has this many bytes; progress is reported at each full buffer and once
         * more at the end of the stream.
         */
        int getBufferSize();

        /**
         * Gets -1 when the server sends no Content-Length, since getContentLengthLong returns that
         * then.
         */
        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesCopied);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile. An HTTP error status or a Content-Type listed in
     * unacceptableTypes throws IOException before toFile is touched; a failed or cancelled copy
     * deletes the partial file.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails here before the body is read; for example, 404 /
            // 100 gives 4.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            // The listener learns the total before its first onProgress call.
            copy(connection.getInputStream(), toFile, listener);
        } finally {
            connection.disconnect();
        }
    }

    /** Copies in to toFile a chunk at a time; a cancel or a failure deletes toFile. */
    private static void copy(InputStream in, File toFile, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long copied = 0;
            int filled = 0;
            // The loop ends only after read returns -1; that last pass writes out the partly
            // filled buffer.
            for (int count = 0; count >= 0; ) {
                // Reads fill the rest of the buffer, so short reads do not each cause a write and
                // a progress call.
                count = input.read(buffer, filled, buffer.length - filled);
                filled += Math.max(count, 0);
                // For example, a 4096-byte buffer and a 10000-byte body are written and reported
                // at 4096, 8192, and then 10000 at end of stream.
                if (filled == buffer.length || count < 0) {
                    out.write(buffer, 0, filled);
                    copied += filled;
                    filled = 0;
                    if (listener.onProgress(copied)) {
                        // A cancel leaves complete false, so the partial file is deleted.
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            // Both streams are already closed here, so the file is not open when it is deleted.
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
