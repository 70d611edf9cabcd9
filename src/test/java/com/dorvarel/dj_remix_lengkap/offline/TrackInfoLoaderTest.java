/*
 * Runs the three loader tasks and records what their listeners receive, in order, in reports.
 * ShoutcastLoadTask reads a stats page from a local HTTP server. AssetLoadTask and
 * MetadataLoadTask read tags from the shadow MediaMetadataRetriever. finish polls each task while
 * idling the main looper, where results and cancellations are delivered. A failed stream load is
 * checked to report an error code first and then the shared empty metadata.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    /**
     * Set by serve and stopped after each test, so every test gets its own port.
     */
    private HttpServer server;
    /** What the loaders reported, in order. */
    private final List<Object> reports = new ArrayList<>();
    /**
     * Metadata is recorded as the object, and an error as "uri code", so both kinds can be checked
     * in one ordered list.
     */
    private final ShoutcastLoadTask.StreamMetadataListener streamListener =
            new ShoutcastLoadTask.StreamMetadataListener() {
                public void onMetadata(StreamMetadata metadata) { reports.add(metadata); }
                public void onError(String uri, int code) { reports.add(uri + " " + code); }
            };
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        public void onTrackInfo(TrackInfo info) { reports.add(info); }
    };

    @After
    public void stopServer() {
        // Tests that never serve leave the field null.
        if (server != null) server.stop(0);
    }

    /** Serves {@code handler} at /7.html on 127.0.0.1 and returns a stream URI on that server. */
    private String serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", handler);
        server.start();
        // The handler only answers /7.html. Stats can only reach the listener if the task requests
        // that path on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private String serve(final String page) throws IOException {
        return serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream body = exchange.getResponseBody();
                body.write(bytes);
                body.close();
            }
        });
    }

    /** Runs the main looper until the task has delivered its result or its cancellation. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms, about ten seconds. The sleep gives the background work
        // time, and idling runs whatever it posted to the main looper.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void loadStream(String uri) throws InterruptedException {
        ShoutcastLoadTask task = new ShoutcastLoadTask(streamListener);
        task.execute(uri);
        finish(task);
    }

    @Test
    public void statsPageIsParsedIntoEveryField() throws Exception {
        // The body holds six numbers and then a title that itself contains a comma.
        loadStream(serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));

        // A successful load reports once, with no trailing empty metadata.
        assertEquals(1, reports.size());
        StreamMetadata metadata = (StreamMetadata) reports.get(0);
        assertEquals(12, metadata.listeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // The comma inside the title survives, so only the first six commas split fields.
        assertEquals("Artist - Song, Live", metadata.getTitle());
    }

    @Test
    public void pageThatIsNotAStatsPageReportsMinusOneThenEmpty() throws Exception {
        String uri = serve("<html><body>It works!</body></html>");
        loadStream(uri);

        assertEquals(uri + " -1", reports.get(0));
        // assertSame shows that empty() returns the same instance every time.
        assertSame(StreamMetadata.empty(), reports.get(1));
    }

    @Test
    public void closedPortReportsMinusThreeThenEmpty() throws Exception {
        // Binding port 0 reserves a free port, and closing it right away leaves that port with no
        // listener.
        ServerSocket socket = new ServerSocket(0);
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        loadStream(uri);

        // A refused connection gives the code -3, which differs from the -1 of a page that is not
        // a stats page.
        assertEquals(uri + " -3", reports.get(0));
        assertSame(StreamMetadata.empty(), reports.get(1));
    }

    @Test
    public void cancelledLoaderReportsNothing() throws Exception {
        // asked tells the test that the request reached the server, and answer holds back the
        // reply until the task is cancelled.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        String uri = serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                asked.countDown();
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                byte[] bytes = "<body>1,1,1,1,1,64,Song</body>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        ShoutcastLoadTask task = new ShoutcastLoadTask(streamListener);
        task.execute(uri);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // Cancelling while the server still withholds its reply means any result the task produces
        // arrives after the cancel.
        task.cancel(true);
        // Releasing the server lets it send a valid stats page after the cancel.
        answer.countDown();
        finish(task);

        // The valid page sent after the cancel still produces no report, not even an error or
        // empty metadata.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // The temp file is empty; tags come only from the metadata registered for its descriptor
        // below.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The retriever reads an asset through its descriptor and slice.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        // Tags are registered against the same descriptor, offset and length that the task hands
        // to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AssetLoadTask task = new AssetLoadTask(tagListener);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        // No album is registered for this path, so the album field comes back null.
        DataSource source = DataSource.toDataSource("/music/a.mp3");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Setting this data source throws, so the task reports null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException("unknown format"));
        // Each task finishes before the next starts, so the reports follow the order of the paths.
        for (String path : new String[] {"/music/a.mp3", "/music/bad.mp3"}) {
            MetadataLoadTask task = new MetadataLoadTask(tagListener);
            task.execute(path);
            finish(task);
        }

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("2020", info.year);
        assertNull(reports.get(1));
    }
}
