/*
 * Exercises the cache service end to end against a local HTTP server. Each test calls the bound
 * service directly, then pump() delivers the start intents that followed and waits for a broadcast
 * or a status. A receiver logs every cache broadcast into broadcasts, which last() and has()
 * search newest first, while other services' start intents land in otherStarts. The server sends
 * SONG in two halves and stalls the slow path on the release latch, so a download can be caught
 * midway.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the playlist screens do. Robolectric records started services
 * instead of running them, so pump() hands each recorded intent to one live instance of its
 * service and runs the main looper until the awaited broadcast has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix that the service's actions, extras and class names all begin with.
     */
    private static final String P = "com.dorvarel.dj_remix_lengkap.offline.";
    /**
     * Byte i holds i cast to a byte, so the values repeat every 256 and a downloaded copy must
     * match in order, not only in length.
     */
    private static final byte[] SONG = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One live instance per service class name, so repeated starts reach the same object, as they
     * would on a device.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Holds the slow response halfway until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps one stalled request from holding up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        // An intent whose categories the filter lacks does not match, so the default category must
        // be listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test calls this instance directly; the intents that pump() delivers go to instances
        // it builds itself.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Lets a handler still stalled on the slow path finish before the server stops.
        release.countDown();
        server.stop(0);
        // The broadcast manager outlives the test; a live service would still answer it.
        controller.destroy();
    }

    /**
     * Every path announces the full 20,000-byte length. /missing answers 404 with no Content-Type,
     * .html is served as text/html, and anything else as audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (!path.startsWith("/missing")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        }
        exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
        OutputStream out = exchange.getResponseBody();
        // Flushing the first 10,000 bytes lets the client report progress before the slow path
        // stalls.
        out.write(SONG, 0, 10000);
        out.flush();
        // The slow track stalls halfway until the test lets it go on.
        if (path.startsWith("/slow")) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
        out.write(SONG, 10000, 10000);
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Polls for up to ten seconds, every 10 ms: idles the main looper, delivers each recorded
     * start, then asks done.
     */
    private void pump(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                // Only the cache's own services and FileDownloader are run; other starts, such as
                // a fired play intent, are only kept.
                if (!name.startsWith(P + "AudioCache") && !name.equals(P + "FileDownloader")) {
                    otherStarts.add(next);
                    continue;
                }
                Service target = running.get(name);
                if (target == null) {
                    target = Robolectric.buildService((Class<Service>) Class.forName(name)).create().get();
                    running.put(name, target);
                }
                target.onStartCommand(next, 0, 1);
            }
            if (done.getAsBoolean())
                return;
        }
        fail("timed out after " + broadcasts);
    }

    /**
     * Searches from the newest broadcast, so a repeated event yields its latest intent; returns
     * null if there is none.
     */
    private Intent last(String event) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + event))
                return broadcasts.get(i);
        }
        return null;
    }

    private boolean has(String event, String extra, String value) {
        Intent intent = last(event);
        return (intent != null) && value.equals(intent.getStringExtra(P + "extra." + extra));
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // An immutable PendingIntent for AudioService's PLAY action; when the service fires it,
        // the start is recorded, and pump() files it under otherStarts.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadAndPlayThenFindInCacheThenDeleteTheCopy() throws Exception {
        String song = url("song.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", song)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent());
        // Started directly, as a screen's start intent would arrive, with autoplay on.
        service.onStartCommand(download, 0, 1);
        pump(() -> has("DOWNLOADED", "FROM_URI", song));

        CacheItem item = service.getItem(song);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        String path = service.getLocalPath(item.fileName);
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        // Autoplay fired playIntent, the first start of a service outside the cache.
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        assertTrue(shadowOf(service).isForegroundStopped());
        // A second request for a cached URL returns true yet queues no start.
        assertTrue(service.download(song, false, true, playIntent()));
        assertNull(shadowOf(app).peekNextStartedService());
        // Nothing is downloaded, so nothing holds the download notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        // LocalBroadcastManager hands ALREADY_IN_CACHE over on the main looper, hence the idle
        // instead of pump().
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has("ALREADY_IN_CACHE", "TO_PATH", path));
        assertEquals(CacheItem.Status.READY, service.getItem(song).status);

        // deleteItem returns true at once; the test waits for DELETED before checking that the
        // file is gone.
        assertTrue(service.deleteItem(song));
        pump(() -> has("DELETED", "FROM_URI", song));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemDownloaded(song));
    }

    @Test
    public void cancelStopsARunningDownloadAfterItsProgressShows() throws Exception {
        String slow = url("slow.mp3");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service.queueDownload(slow);
        // Waits until the download notification shows progress, which the flushed first half
        // brings about while the rest is stalled.
        pump(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("slow.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's maximum is the 20,000-byte length the server announced.
        assertEquals(20000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(slow).status);

        service.cancelDownload(slow);
        // Delivers whatever the cancel queued while the response is still stalled, so the download
        // stops mid-transfer; only then is the rest released.
        pump(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        pump(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        String path = service.getItemPath(slow);
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial file with the .part suffix may remain.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isItemDownloaded(slow));
    }

    @Test
    public void aServerErrorOrARefusedMimeTypeEndsInError() throws Exception {
        String missing = url("missing.mp3");
        service.queueDownload(missing);
        // The 404 path ends the item in ERROR; the ERROR broadcast names the URL in FILE and
        // carries the status code in its message.
        pump(() -> service.getItem(missing).status == CacheItem.Status.ERROR);
        assertEquals(missing, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        String page = url("page.html");
        service.queueDownload(page);
        // A 200 answer with a text/html body is refused too, and nothing is left on disk.
        pump(() -> service.getItem(page).status == CacheItem.Status.ERROR);
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(service.isItemDownloaded(page));
    }

    @Test
    public void selectingAnotherFileSavesTheOldOneAndLoadingItBringsItsItemsBack() throws Exception {
        String song = url("song.mp3");
        String early = url("early.mp3");
        // An item noted before any file is selected goes into the first file selected.
        service.setItemProgress(early, 5);
        service.selectFile("one.dat");
        // one.dat does not exist yet, and the test takes an ERROR broadcast as the sign that
        // selecting it has finished.
        pump(() -> last("ERROR") != null);
        assertEquals(5, service.getItem(early).progress);
        service.setItemProgress(song, 1234);
        service.setItemStatus(song, CacheItem.Status.PAUSED);

        // Switching files saves one.dat, announced by SAVED, and leaves the song absent from
        // two.dat's map.
        service.selectFile("two.dat");
        pump(() -> has("SAVED", "FILENAME", "one.dat"));
        assertTrue(app.getFileStreamPath("one.dat").exists());
        assertFalse(service.hasItem(song));

        // Forgetting the map in memory makes the next selection read it from the file.
        AudioCacheService.putCacheMap("one.dat", null);
        // With the copy in memory dropped, selection reads one.dat from disk and announces LOADED;
        // progress 1234 and PAUSED survive the round trip.
        service.selectFile("one.dat");
        pump(() -> has("LOADED", "FILENAME", "one.dat"));
        assertEquals(1234, service.getItem(song).progress);
        assertEquals(CacheItem.Status.PAUSED, service.getItem(song).status);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        String kept = url("kept.mp3");
        String merged = url("merged.mp3");
        // A separate map, as a screen would keep, written to its own file with one item at
        // progress 77.
        AudioCacheMap screenCache = new AudioCacheMap(16, null);
        screenCache.setProgress(merged, 77);
        File screenFile = app.getFileStreamPath("screen_cache.dat");
        screenCache.writeTo(screenFile);
        service.selectFile("shared.dat");
        // As above, ERROR marks the end of selecting a file that does not exist yet.
        pump(() -> last("ERROR") != null);
        service.setItemStatus(kept, CacheItem.Status.STOPPED);

        service.mergeAndDelete("screen_cache.dat");
        // Merging loads the other file, announced by LOADED, and deletes it from disk.
        pump(() -> has("LOADED", "FILENAME", "screen_cache.dat") && !screenFile.exists());
        assertEquals(77, service.getItem(merged).progress);
        assertEquals(CacheItem.Status.STOPPED, service.getItem(kept).status);
        // The merged item lands in shared.dat's map, and the item set beforehand keeps its STOPPED
        // status.
        assertTrue(AudioCacheService.getCacheMap("shared.dat").contains(merged));

        // A merged file is never asked for again.
        service.mergeAndDelete("screen_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerSelectedIsRecordedThereByTheUpdater() throws Exception {
        String song = url("song.mp3");
        service.selectFile("first.dat");
        pump(() -> last("ERROR") != null);
        // Starts a download while first.dat is selected, then switches to second.dat before it
        // completes.
        service.download(song, false, true, playIntent());
        service.selectFile("second.dat");
        pump(() -> has("DOWNLOADED", "FROM_URI", song));

        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertFalse(service.isItemDownloaded(song));
        // first.dat on disk records the song as downloaded, and its path holds the full bytes.
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.dat"), 16);
        assertTrue(first.isDownloaded(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(song)).toPath()));
    }
}
