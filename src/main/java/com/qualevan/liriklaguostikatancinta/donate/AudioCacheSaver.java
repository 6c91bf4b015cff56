package com.qualevan.liriklaguostikatancinta.donate;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache registered with AudioCacheService under a file name into that file of
 * the app's files, in the foreground, and reports SAVED, CANCELLED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.qualevan.liriklaguostikatancinta.donate.AudioCacheSaver.broadcast.";

    /** Set once the service is destroyed, so a save still running then is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache-writing service in the foreground with the "saving" notification, as a service
     * started by startForegroundService must.
     */
    static void startSavingNotification(Service service) {
        // Both cache-writing services use this notification id, so they share one notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .setOngoing(true)
                        .build());
    }

    /** Writes cache into the file fileName of the app's files. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's contents instead of appending to them.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, before the request is queued, so the service is in the
        // foreground as soon as it is started.
        startSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // A file name with no registered cache is reported as ERROR, and the file is left
        // untouched.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, fileName, cache);
                // By this point the file has been written. CANCELLED only means the service was
                // destroyed while writing.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the "saving" notification.
        stopForeground(true);
        super.onDestroy();
    }
}
