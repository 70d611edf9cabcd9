/*
 * Serves download requests for AudioCacheService as a started service that cannot be bound. A
 * cancel intent only records a time per URI. A request is queued on one worker thread, which
 * checks those times and its own interruption while copying the body into a .part file. Every
 * outcome goes out as a local broadcast. tasksLeft is counted on the main thread and stops the
 * service once nothing is queued.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, and reports each step as a
 * local broadcast that carries the request's extras (AudioCacheService reads FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back from them). CANCEL is handled on the
 * main thread, so it reaches a download that is queued or already running.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.dorvarel.dj_remix_lengkap.offline.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Cancel time by URI; a download requested before that time stops, a later request for the
     * same URI runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * This is made in onCreate. Its single thread keeps requests in arrival order, and shutdownNow
     * in onDestroy interrupts it.
     */
    private ExecutorService executor;
    private Handler handler;
    /**
     * Counts requests queued or running. It is only read and written on the main thread, in
     * onStartCommand and in the posted decrement, so it needs no lock.
     */
    private int tasksLeft;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable. Clients reach it only through start intents
        // and hear back only through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Interrupts the running download; it then reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a URI is ignored. One without a timestamp takes the current time, so it
        // stops every request for that URI made up to now.
        if ((intent != null) && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        } else if (intent != null) {
            final Intent request = intent;
            tasksLeft += 1;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    // The decrement is posted to the main thread so that tasksLeft stays confined
                    // to it. The last request to finish stops the service.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tasksLeft -= 1;
                            if (tasksLeft == 0)
                                stopSelf();
                        }
                    });
                }
            });
        }
        // This is reached after a cancel or a null intent with nothing queued. stopSelf(startId)
        // stops the service only if no newer start has arrived since.
        if (tasksLeft == 0)
            stopSelf(startId);
        // START_NOT_STICKY means queued requests are not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // For example, a request stamped 1000 and a cancel stamped 1500 for its URI means the
        // request is cancelled, while a new request stamped 2000 runs. A request without a
        // timestamp reads as 0, so any recorded cancel for its URI stops it.
        return Thread.currentThread().isInterrupted()
                || ((cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0)));
    }

    /**
     * Writes to TO_PATH plus ".part" and renames it when complete, so TO_PATH only ever holds a
     * whole file.
     */
    private void download(Intent request) {
        // Checking before connecting means a request cancelled while it waited in the queue makes
        // no network call.
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, becomes an ERROR carrying the code and the
            // server's message. No .part file exists yet at this point.
            if ((code < 200) || (code >= 300)) {
                send("ERROR", request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (refused != null)) {
                // Parameters are dropped and the match ignores case, so "Audio/X-MpegURL;
                // charset=utf-8" is tested as "Audio/X-MpegURL" against each refused type.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        send("ERROR", request, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length.
            long totalBytes = connection.getContentLength();
            // DOWNLOADING is sent once the response is accepted, before any byte is read.
            send("DOWNLOADING", request, null);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checking per 8 KB chunk lets a cancel or an interrupt stop the copy within
                    // one read. The chunk just read is then not written.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // At most a few progress reports a second; each one redraws the notification.
                    long now = SystemClock.elapsedRealtime();
                    // The first chunk is always reported because lastReport starts at 0. Later
                    // chunks are reported only when 250 ms or more have passed.
                    if ((lastReport == 0) || (now - lastReport >= 250)) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
                        // An unknown length (-1) or a length that is too short reports the bytes
                        // read so far as the total. For example, 16384 bytes of unknown length
                        // gives 16384 of 16384.
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", Math.max(totalBytes, progressBytes));
                        // The request's extras are added too, so receivers can tell which download
                        // the progress belongs to.
                        progress.putExtras(request);
                        send("PROGRESS", progress, null);
                    }
                }
            } finally {
                // Both streams are closed before the .part file is renamed or deleted below.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", request, null);
            } else if (part.renameTo(target)) {
                send("DOWNLOADED", request, null);
            } else {
                part.delete();
                send("ERROR", request, getString(R.string.download_error_io, target.getPath()));
            }
        } catch (IOException e) {
            // Any network or file error discards the partial file, so a later request starts again
            // from zero bytes.
            part.delete();
            send("ERROR", request, getString(R.string.download_error_io, String.valueOf(e.getMessage())));
        } finally {
            // This runs on every path, including the early returns for a bad status or a refused
            // type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(String event, Intent extras, String errorMessage) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        // A receiver's filter must list CATEGORY_DEFAULT, since every category on an intent has to
        // appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast carries the request's extras, which is how receivers read back the URI,
        // the target path and their own extras.
        intent.putExtras(extras);
        if (errorMessage != null)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
