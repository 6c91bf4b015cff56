/*
 * Drives AudioCacheService and FileDownloader the way the app does, through intents and the bound
 * AudioCacheApi, against a local HTTP server with a fixed fake audio body. It then checks the
 * files, cache entries and broadcasts that result. setUp starts the server, records every cache
 * and downloader broadcast into seen, and binds the service to get api. Most steps call settle
 * after a request so that the service's work and broadcasts are done before the asserts look at
 * the last broadcast of an action.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The audio cache jobs of issue 3, driven through AudioCacheService as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action names and, through X, its extra names.
     */
    private static final String P = "com.qualevan.liriklaguostikatancinta.donate.";
    private static final String X = P + "extra.";
    /**
     * 21 characters repeated 200 times, so every successful response body is 4200 bytes.
     */
    private static final byte[] AUDIO = "ID3 not really audio ".repeat(200).getBytes();
    private List<Intent> seen;
    /**
     * Counted down when a slow request reaches the server; release lets that blocked handler go on
     * and write its body.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool lets a blocked slow handler hold only its own thread while other requests are
     * still served.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Written on a server thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        host = new Host(AudioCacheService.class);
        List<String> actions = new ArrayList<>();
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED STATUS_CHANGE".split(" ")) {
            actions.add(P + "AudioCache.broadcast." + action);
        }
        for (String action : "DOWNLOADED PROGRESS ERROR CANCELLED".split(" ")) {
            actions.add(P + "FileDownloader.broadcast." + action);
        }
        seen = host.record(actions.toArray(new String[0]));
        // The binder is a LocalBinder, so the connection hands over the service itself as the api;
        // settle lets the connection arrive before any test uses api.
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                api = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still blocked in a slow request return, so stopping the
        // server and the pool does not wait on it.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        // The charset parameter makes the html type arrive with a parameter, so refusing it
        // depends on comparing the type without its parameters.
        String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            // Declaring the length gives the downloader a Content-Length, which PROGRESS reports
            // as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, AUDIO.length);
            // Headers are already sent here, so a slow download is under way and waits for
            // release, at most 30 seconds, before its body comes.
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.getResponseBody().write(AUDIO);
        }
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List<Intent> seen(String action) {
        return seen.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    /**
     * Throws when no broadcast of that action was recorded.
     */
    private String last(String action, String extra) {
        List<Intent> found = seen(action);
        return found.get(found.size() - 1).getStringExtra(X + extra);
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /**
     * The explicit component makes the action intent reach AudioCacheService directly.
     */
    private Intent cacheAction(String action) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void downloadsAnswersFromTheCacheAndDeletes() throws IOException {
        String uri = url("song.mp3");
        start(cacheAction("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        String path = api.getItemPath(uri);
        // The cache file takes its name from the URL's last segment inside the cache directory.
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("song.mp3", api.getItemFileName(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        // The first progress broadcast already reports all 4200 bytes, along with the total from
        // Content-Length.
        Intent progress = seen("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(AUDIO.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        // The download ran under the audio download notification in the foreground, and foreground
        // was stopped once it finished.
        ShadowService foreground = shadowOf(host.service(AudioCacheService.class));
        assertEquals(R.id.audio_download_notification, foreground.getLastForegroundNotificationId());
        assertTrue(foreground.isForegroundStopped());
        CacheItem item = api.getCacheItem(uri);
        assertTrue(item.downloaded && api.containsItem(uri) && api.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));

        // A second request for a cached uri is still accepted, but is answered with
        // ALREADY_IN_CACHE and the same path instead of a new download.
        assertTrue(api.downloadFileDefault(uri));
        host.settle();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(foreground.isForegroundStopped());

        start(cacheAction("DELETE").putExtra(X + "FROM_URI", uri));
        assertFalse(new File(path).exists() || api.containsItem(uri));
        assertEquals(path, last("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void refusesAnHtmlPageAndAnHttpError() {
        // The html page is refused for its content type and missing.mp3 for its 404; each ends
        // with status ERROR and one ERROR broadcast.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = url(name);
            assertTrue(api.downloadFileDefault(uri));
            host.settle();
            assertEquals(CacheItem.Status.ERROR, api.getCacheItem(uri).status);
            // Neither an entry nor a partial file remains at the path the item would have had.
            assertFalse(api.containsItem(uri) || new File(api.getItemPath(uri)).exists());
        }
        assertEquals(2, seen("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void cancelsARunningDownload() throws InterruptedException {
        String uri = url("slow.mp3");
        // The request is only dispatched, and the test waits on requested, so cancelDownload meets
        // a download that the server is holding.
        api.downloadFileDefault(uri);
        host.dispatch();
        assertTrue(requested.await(30, TimeUnit.SECONDS));
        api.cancelDownload(uri);
        host.dispatch();
        // Idling the main looper delivers the cancel's status change before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(uri).status);
        // After release the server still sends the body, yet the status stays CANCELLED and no
        // file or entry comes back.
        release.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(api.containsItem(uri) || new File(api.getItemPath(uri)).exists());
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        // A cache file that does not exist yet gives exactly one ERROR broadcast.
        api.setCurrentFile("first");
        host.settle();
        assertEquals(1, seen("AudioCache.broadcast.ERROR").size());
        String song = url("song.mp3");
        String other = url("other.mp3");
        api.downloadFileDefault(song);
        host.settle();
        int saves = seen("AudioCache.broadcast.SAVED").size();
        // The download already saved the cache, so an only-if-changed save broadcasts nothing new.
        start(cacheAction("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(saves, seen("AudioCache.broadcast.SAVED").size());
        // Changing another entry's size and status makes the next plain save broadcast SAVED once
        // more.
        api.setItemSizeAndStatus(other, 42, CacheItem.Status.QUEUED);
        start(cacheAction("SAVE_CACHE"));
        assertEquals(saves + 1, seen("AudioCache.broadcast.SAVED").size());

        api.setCurrentFile("second");
        host.settle();
        // After switching to second, null is registered for first, so switching back must read the
        // saved file, as the LOADED broadcast for first shows.
        AudioCacheService.registerCache("first", null);
        api.setCurrentFile("first");
        host.settle();
        assertEquals("first", last("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(api.containsItem(song));
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), api.getItemPath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(song).status);
        // A queued entry keeps its size and status through the save and load, and is still not
        // downloaded.
        CacheItem item = api.getCacheItem(other);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertFalse(item.downloaded);
    }

    @Test
    public void mergesATemporaryCacheFileOnlyOnce() throws IOException {
        // A separate map written with AudioCacheMap.write into the app's files plays the temporary
        // cache file.
        AudioCacheMap temp = new AudioCacheMap(8, null);
        temp.setDownloaded("a", true);
        temp.setFileName("a", "a.mp3");
        try (OutputStream out = host.app.openFileOutput("temp", 0)) {
            temp.write(out);
        }
        api.setItemSize("b", 7);
        api.loadCacheFileIfNeeded("temp");
        host.settle();
        assertEquals("temp", last("AudioCache.broadcast.LOADED", "FILENAME"));
        // The load merges a into the current cache without dropping b, then deletes the temporary
        // file.
        assertTrue(api.containsItem("a") && api.isItemCached("b"));
        assertFalse(host.app.getFileStreamPath("temp").exists());
        // With the file gone, a second call starts no service at all.
        api.loadCacheFileIfNeeded("temp");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws IOException {
        // The download starts while a is the current cache file, and b becomes current before its
        // result is recorded.
        api.setCurrentFile("a");
        host.settle();
        String uri = url("song.mp3");
        api.downloadFileDefault(uri);
        String path = api.getItemPath(uri);
        api.setCurrentFile("b");
        host.settle();
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        // The finished download is written into a's saved file with its path and status, not into
        // b, which does not hold it.
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "a");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertFalse(api.isItemCached(uri));
    }

    @Test
    public void fileDownloaderGuessesANameKeepsAFileAndChecksItsParameters() throws IOException {
        // Checks three requests to FileDownloader: a directory as TO_PATH gets a name guessed from
        // the URL, an existing file is kept when OVERWRITE is false, and a request without
        // FROM_URI fails.
        File dir = host.app.getFilesDir();
        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1});
        // Both requests are only started; the start below settles them together with the third.
        for (String[] request : new String[][] {{"guess.mp3", dir.getPath()}, {"kept.mp3", kept.getPath()}}) {
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url(request[0]))
                    .putExtra(X + "TO_PATH", request[1]).putExtra(X + "OVERWRITE", false));
        }
        start(new Intent(host.app, FileDownloader.class).putExtra(X + "TO_PATH", dir.getPath()));
        List<Intent> done = seen("FileDownloader.broadcast.DOWNLOADED");
        File guessed = new File(dir, "guess.mp3");
        assertEquals(guessed.getPath(), done.get(0).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(guessed.toPath()));
        assertEquals(kept.getPath(), done.get(1).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(kept.toPath()));
        // The request without a source fails with the invalid-parameters message.
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                last("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE"));
        // A cancel with nothing left to download still broadcasts CANCELLED once.
        start(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        assertEquals(1, seen("FileDownloader.broadcast.CANCELLED").size());
    }
}
