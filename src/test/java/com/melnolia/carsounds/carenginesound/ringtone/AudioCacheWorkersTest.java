/*
 * Robolectric tests that drive AudioCacheService through ServiceHost against a local HTTP server
 * on 127.0.0.1. The server serves a 150000-byte patterned body, a short body as audio or as HTML,
 * a slow body sent in two halves, and 404 for anything else. Each test sends action intents and
 * lets the host run the worker services they start (downloader, saver, loader). It then checks the
 * broadcast event order, the requests the server logged, files on disk, the service's items and
 * the cache files read back. The request log and the two latches are shared between the server's
 * handler thread and the test thread.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest
    {
    /**
     * Prefix for every extra name; helpers append FROM_URI, FILENAME, OVERWRITE, AUTOPLAY and the
     * rest.
     */
    private static final String EXTRA = "com.melnolia.carsounds.carenginesound.ringtone.extra.";

    /**
     * Filled in setUp with (byte) (i * 31), so the bytes vary and assertArrayEquals checks content
     * and order; e.g. i = 9 gives 279, stored as 23.
     */
    private final byte[] first = new byte[150000];
    /**
     * Served both as audio for /second.mp3 and as text/html for /page.html, so only the
     * Content-Type tells those two responses apart.
     */
    private final byte[] second = "second sound".getBytes();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down by the handler once the first half of /slow.mp3 is flushed, so the test knows
     * the downloader is mid-body.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * Released by the test after it destroys the downloader; the handler waits for it for at most
     * ten seconds before writing the rest.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception
        {
        for (int i = 0; i < first.length; ++i)
            first[i] = (byte) (i * 31);

        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
            {
            String path = exchange.getRequestURI().getPath();
            // The Accept header is logged so tests can assert what the downloader asks for.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));

            // Null for any other path, which falls through to the 404 branch; /slow.mp3 also gets
            // null but is caught by the branch below first.
            byte[] body = path.equals("/first.mp3") ? first : path.equals("/second.mp3") || path.equals("/page.html") ? second : null;

            if (path.equals("/slow.mp3"))
                {
                // Half the body, then a wait until the test has stopped the downloader
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced while only half is written, so the client sees an
                // unfinished body rather than a short complete one.
                exchange.sendResponseHeaders(200, first.length);
                exchange.getResponseBody().write(first, 0, first.length / 2);
                exchange.getResponseBody().flush();
                slowSent.countDown();

                try
                    {
                    // Any failure is swallowed, e.g. when the rest cannot be written after the
                    // client is gone; the exchange is still closed below.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(first, first.length / 2, first.length - first.length / 2);
                    }
                catch (Exception e)
                    {
                    }
                }
            else if (body != null)
                {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                }
            else
                {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                }

            // Reached by all three branches, so every exchange is ended.
            exchange.close();
            });
        server.start();

        // Built after the server is up; its constructor creates the service and sends START.
        host = new ServiceHost();
        }

    @After
    public void tearDown()
        {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        }

    private String url(String path)
        {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

    private static Intent download(String uri)
        {
        return ServiceHost.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        }

    private static Intent named(String action, String fileName)
        {
        return ServiceHost.action(action).putExtra(EXTRA + "FILENAME", fileName);
        }

    /**
     * Reads a cache file into a new map, so assertions see what reached disk and not the service's
     * in-memory map.
     */
    private AudioCacheMap readCacheFile(String fileName) throws Exception
        {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.readFrom(host.application.getFileStreamPath(fileName));
        return cacheMap;
        }

    private List<String> autoplays()
        {
        List<String> actions = new ArrayList<String>();

        // These are broadcasts sent through the application, not the local ones ServiceHost
        // records, so only the autoplay PendingIntent's "autoplay" action shows up here.
        for (Intent intent : shadowOf(host.application).getBroadcastIntents())
            actions.add(intent.getAction());

        return actions;
        }

    /**
     * The app's events in order, without the status changes.
     */
    private List<String> events()
        {
        List<String> events = host.events();
        // removeAll drops every STATUS_CHANGE, not just the first.
        events.removeAll(List.of("STATUS_CHANGE"));
        return events;
        }

    @Test
    public void downloadsFetchEachUriAndTheCacheIsSavedAfterTheLast() throws Exception
        {
        // No such file yet, but it becomes the current one
        host.send(named("LOAD_CACHE", "main"));
        // Drops whatever LOAD_CACHE broadcast, so events() below starts with the downloads.
        host.broadcasts.clear();

        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Called directly rather than through send, so the started services are queued but not run
        // yet; the second download waits behind the first.
        host.service.onStartCommand(download(url("/first.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        host.service.onStartCommand(download(url("/second.mp3")), 0, 3);

        // While the second download waits, the notification shows the first one's name and progress
        host.run(shadowOf(host.application).getNextStartedService());
        Notification notification = shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_first.mp3"));
        // Progress equal to its maximum, 150000, means the first body arrived in full.
        assertEquals(first.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(first.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Foreground is kept while the second download is pending.
        assertFalse(shadowOf(host.service).isForegroundStopped());

        host.runStartedServices();

        // One SAVED at the very end: the cache is saved only after the last download.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED", "SAVED"), events());
        assertEquals(List.of("/first.mp3 audio/*", "/second.mp3 audio/*"), requests);
        assertArrayEquals(first, Files.readAllBytes(new File(host.service.getItemFilePath(url("/first.mp3"))).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(host.service.getItemFilePath(url("/second.mp3"))).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getCacheItem(url("/second.mp3")).status);
        assertEquals(url("/second.mp3"), ServiceHost.extra(host.last("DOWNLOADED"), "FROM_URI"));
        assertEquals(host.service.getItemFilePath(url("/second.mp3")), ServiceHost.extra(host.last("DOWNLOADED"), "TO_PATH"));
        // Only the first download carried AUTOPLAY, so the broadcast fires once.
        assertEquals(List.of("autoplay"), autoplays());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The cache file "main" did not exist when loaded, yet the save writes it.
        assertTrue(readCacheFile("main").exists(url("/first.mp3")));
        assertTrue(readCacheFile("main").exists(url("/second.mp3")));
        }

    @Test
    public void aCachedUriIsNotFetchedAgainUnlessOverwritten() throws Exception
        {
        host.send(download(url("/second.mp3")));
        host.send(download(url("/second.mp3")));

        // The second send is answered from the cache with ALREADY_IN_CACHE and makes no request.
        assertEquals(1, requests.size());
        assertEquals(url("/second.mp3"), ServiceHost.extra(host.last("ALREADY_IN_CACHE"), "FROM_URI"));
        assertEquals(host.service.getItemFilePath(url("/second.mp3")), ServiceHost.extra(host.last("ALREADY_IN_CACHE"), "TO_PATH"));
        // A cache hit leaves the item READY, while a finished download marks it DOWNLOADED.
        assertEquals(CacheItem.Status.READY, host.service.getCacheItem(url("/second.mp3")).status);

        // OVERWRITE forces a second fetch of a cached URI.
        host.send(download(url("/second.mp3")).putExtra(EXTRA + "OVERWRITE", true));

        assertEquals(2, requests.size());
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED"), events());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        }

    @Test
    public void refusedDownloadsEndInAnError() throws Exception
        {
        host.send(download(url("/page.html")));

        // The HTML page is refused on its content type, which the FILE extra names.
        assertTrue(ServiceHost.extra(host.last("ERROR"), "FILE").contains("text/html"));
        // The refused item stays in the map with ERROR, but no file is kept.
        assertEquals(CacheItem.Status.ERROR, host.service.getCacheItem(url("/page.html")).status);
        assertFalse(new File(host.service.getItemFilePath(url("/page.html"))).exists());

        host.send(download(url("/missing.mp3")));

        assertTrue(ServiceHost.extra(host.last("ERROR"), "FILE").contains("404"));
        // A 404 leaves the URI uncached.
        assertFalse(host.service.isCached(url("/missing.mp3")));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // With no active network, downloadFile returns false before any request, so the count
        // stays at 2 and foreground is stopped.
        shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.service.downloadFile(url("/first.mp3"), false, false, null));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(2, requests.size());
        }

    @Test
    public void saveWritesTheMapAndAQueuedLoadFollows() throws Exception
        {
        // Items are set by hand without any download, so the save writes whatever the map holds.
        host.service.setItemSizeAndStatus(url("/first.mp3"), 5, CacheItem.Status.QUEUED);
        host.service.setItemFlag(url("/second.mp3"), true);
        host.send(named("SAVE_CACHE", "saved"));

        assertEquals("saved", ServiceHost.extra(host.last("SAVED"), "FILENAME"));
        assertEquals(5, readCacheFile("saved").getItem(url("/first.mp3")).size);
        assertEquals(CacheItem.Status.QUEUED, readCacheFile("saved").getItem(url("/first.mp3")).status);
        assertTrue(readCacheFile("saved").exists(url("/second.mp3")));

        // Nothing changed since that save
        host.send(named("SAVE_CACHE", "unchanged").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(host.application.getFileStreamPath("unchanged").exists());

        // A change after the saver wrote the file, before its reply, stays unsaved
        host.service.onStartCommand(named("SAVE_CACHE", "saved"), 0, 2);
        // The saver is built by hand so the test can act between the saver stopping itself and the
        // host handling its result.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(host.application).getNextStartedService()).create().startCommand(0, 1);
        // Polls for up to about ten seconds until the saver stops itself.
        for (int i = 0; i < 1000 && !shadowOf(saver.get()).isStoppedBySelf(); ++i)
            Thread.sleep(10);
        Thread.sleep(5);
        // This change lands after the file was written but before the saver is destroyed and its
        // reply handled.
        host.service.setItemStatus(url("/first.mp3"), CacheItem.Status.ERROR);
        saver.destroy();
        // Because the change was not counted as saved, this ONLY_IF_CHANGED save writes again and
        // the file now shows ERROR.
        host.send(named("SAVE_CACHE", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(CacheItem.Status.ERROR, readCacheFile("saved").getItem(url("/first.mp3")).status);

        // A load waits behind the running save
        host.service.onStartCommand(named("SAVE_CACHE", "saved"), 0, 2);
        host.send(named("LOAD_CACHE", "saved"));

        // LOADED comes last, after the save queued just before the load.
        assertEquals(List.of("SAVED", "SAVED", "SAVED", "SAVED", "LOADED"), events());
        }

    @Test
    public void loadBringsASavedCacheBackInAFreshService() throws Exception
        {
        // Size 7 and DOWNLOADED are set by hand, so the reloaded item can be matched by these
        // values.
        host.service.setItemSizeAndStatus(url("/first.mp3"), 7, CacheItem.Status.DOWNLOADED);
        host.service.setItemFlag(url("/first.mp3"), true);
        host.send(named("SAVE_CACHE", "fresh"));
        // Destroys the whole service, so the reload below has nothing left in memory.
        host.controller.destroy();

        // A new process has no registered maps
        AudioCacheService.registerCacheMap("fresh", null);
        // A new host resets LocalBroadcastManager and starts a new broadcast list, so events()
        // below holds only this service's events.
        host = new ServiceHost();
        host.send(named("LOAD_CACHE", "fresh"));

        assertEquals("fresh", ServiceHost.extra(host.last("LOADED"), "FILENAME"));
        assertEquals("fresh", host.service.currentFileName);
        // The item and its size come back from the file alone.
        assertTrue(host.service.isCached(url("/first.mp3")));
        assertEquals(7, host.service.getCacheItem(url("/first.mp3")).size);

        host.send(named("LOAD_CACHE", "missing"));

        // A missing file ends in ERROR, and the service stays on "fresh".
        assertEquals(List.of("LOADED", "ERROR"), events());
        assertEquals("", ServiceHost.extra(host.last("ERROR"), "FILE"));
        }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception
        {
        // The current map has first.mp3 QUEUED, while the file written below has it ERROR and also
        // flags second.mp3.
        host.service.setItemStatus(url("/first.mp3"), CacheItem.Status.QUEUED);

        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setFlag(url("/second.mp3"), true);
        other.setStatus(url("/first.mp3"), CacheItem.Status.ERROR);
        other.writeTo(host.application.getFileStreamPath("other"));

        // The loader is started directly with MERGE_AND_DELETE rather than through a LOAD_CACHE
        // action.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runStartedServices();

        assertEquals("other", ServiceHost.extra(host.last("LOADED"), "FILENAME"));
        // Items only in the other file are added.
        assertTrue(host.service.isCached(url("/second.mp3")));
        // The current map is the fresher one
        assertEquals(CacheItem.Status.QUEUED, host.service.getCacheItem(url("/first.mp3")).status);
        // After merging, the other file is deleted and unregistered, and a "notfound_other"
        // preference is set true.
        assertFalse(host.application.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
        }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception
        {
        // "before" becomes the current cache file.
        host.send(named("LOAD_CACHE", "before"));

        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.service.onStartCommand(download(url("/first.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        // The downloader's intent is held back so the cache switch below happens first.
        Intent downloader = shadowOf(host.application).getNextStartedService();

        host.send(named("LOAD_CACHE", "after"));
        // The download finishes only after "after" is the current file.
        host.run(downloader);
        host.runStartedServices();

        // The path comes from the "before" file, where the finished download was recorded.
        String filePath = readCacheFile("before").getFilePath(url("/first.mp3"));
        assertTrue(readCacheFile("before").exists(url("/first.mp3")));
        assertArrayEquals(first, Files.readAllBytes(new File(filePath).toPath()));
        // The current map, "after", never gets the item.
        assertFalse(host.service.hasItem(url("/first.mp3")));
        assertEquals(filePath, ServiceHost.extra(host.last("DOWNLOADED"), "TO_PATH"));
        assertEquals(List.of("autoplay"), autoplays());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        }

    @Test
    public void cancelledAndFailedWorkersAreReported() throws Exception
        {
        // The service queues the slow download; the test builds the downloader itself so it can
        // destroy it mid-transfer.
        host.service.onStartCommand(download(url("/slow.mp3")), 0, 2);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(host.application).getNextStartedService()).create().startCommand(0, 1);

        // Stopped halfway through the body
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));
        downloader.destroy();
        // Lets the handler finish and close the exchange.
        slowRelease.countDown();

        // Polls for up to about ten seconds until the downloader stops itself.
        for (int i = 0; i < 1000 && !shadowOf(downloader.get()).isStoppedBySelf(); ++i)
            Thread.sleep(10);
        // Runs what the downloader posted to the main looper, so the service records the outcome.
        shadowOf(Looper.getMainLooper()).idle();

        // The stopped download is marked CANCELLED, and its partial file is gone.
        assertEquals(CacheItem.Status.CANCELLED, host.service.getCacheItem(url("/slow.mp3")).status);
        assertFalse(new File(host.service.getItemFilePath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // A folder where the saver's file should go, and a file that is no cache
        host.application.getFileStreamPath("blocked").mkdirs();
        host.send(named("SAVE_CACHE", "blocked"));

        // Bytes that are not a cache map make the load fail with ERROR.
        try (OutputStream output = new FileOutputStream(host.application.getFileStreamPath("broken")))
            {
            output.write("not a cache".getBytes());
            }
        host.send(named("LOAD_CACHE", "broken"));

        // Two ERRORs follow the slow DOWNLOADING, with no SAVED or LOADED.
        assertEquals(List.of("DOWNLOADING", "ERROR", "ERROR"), events());
        // The load failed before adding anything read from the broken file.
        assertFalse(host.service.hasItem("not a cache"));
        }
    }
