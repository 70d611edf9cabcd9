package com.dorvarel.dj_remix_lengkap.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.dj_remix_lengkap.offline.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, taking commands through onStartCommand, and as a bound one
 * whose public methods clients call directly. All state is per instance except cacheMaps.
 */
public class AudioCacheService extends Service implements AsyncLoadTask {
    /**
     * Registry of maps by cache file name, created lazily by putCacheMap and shared by every
     * instance and static caller. It is not cleared in onDestroy, so a later instance can reuse a
     * map through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Source URIs whose download has started but whose result has not been handled yet. It is set
     * back to null whenever the last key is removed, so each reader must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra listener, called after each status broadcast; when null it is skipped.
     */
    private AsyncLoadTask.AudioCacheStatusListener statusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is in cache. An empty value means nothing is selected yet,
     * which selectFile treats as the first selection, and it is the fallback name for SAVE_CACHE
     * and LOAD_CACHE.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaver drops a second save of the same name, and
     * the saver receiver acts only on results whose name matches.
     */
    private String currentSaveFile;
    /**
     * Name of the load in flight, or empty. loadFile drops a second load of the same name, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the name matches.
     */
    private String currentLoadFile;
    /**
     * A name to load once the running save ends; each of the three save results loads it and then
     * clears it, and loadFile clears it when it loads that same name.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set from saveStartTime on a matching SAVED result and compared with lastChangeTime; both
     * start at 0.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started; its SAVED covers only the changes made before then.
     */
    private long saveStartTime;
    /**
     * Stamped on each status change and after each load or merge, so any later save counts as
     * needed.
     */
    private long lastChangeTime;
    /**
     * Number of downloads holding the service in the foreground. Each started download adds one,
     * and each released result subtracts one and clamps at 0. Reaching 0 triggers saveIfChanged
     * and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * AudioCacheMap calls this when it deletes an item's file. Success is reported as a DELETED
     * broadcast, failure as an ERROR broadcast carrying a message built from the path.
     */
    private AudioCacheMap.FileDeleteListener cacheEvictionListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };
    /**
     * This must stay declared after cacheEvictionListener: field initializers run in order, so
     * declared earlier it would receive a null listener. cacheStatusListener is declared later, so
     * it is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheEvictionListener);
    /**
     * Each status change stamps lastChangeTime, which makes hasChangedSinceSave true until a save
     * that starts afterwards is confirmed; the change is then rebroadcast and passed on to
     * statusListener.
     */
    private AsyncLoadTask.AudioCacheStatusListener cacheStatusListener = new AsyncLoadTask.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Static so the field initializer above can call it; each map created in this class gets this
     * size, including the first map and each new one from switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the current map, then registers
     * the four result receivers. Each receiver is guarded by a null check, so one is never
     * registered twice.
     */
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26). The id "audio_cache" must match the one
        // in getNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so later writes never
        // land in the shared empty map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheEvictionListener);
        // Attached here because cacheStatusListener was still null when the cache field was
        // initialised.
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // One filter covers all five FileDownloader results. Adding CATEGORY_DEFAULT lets
            // broadcasts tagged with that category still match, since a filter accepts only
            // intents whose categories it lists.
            IntentFilter downloaderFilter = new IntentFilter("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save is treated as in flight, so the first
                // startSaver call for any name goes ahead.
                currentSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is treated as in flight, so the first loadFile call goes
                // ahead.
                currentLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater reports through these actions after writing a download into a
            // cache file other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so results that arrive later are ignored. saveIfChanged
     * must run before cache is nulled, because startSaver skips a null map; the map it saves stays
     * reachable through cacheMaps. After this, the public getters fall back to their empty
     * results.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // Detaches listeners from a map that may stay in cacheMaps; switchCache and the loader
            // receiver reattach them when a map is reused.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action string. Returning START_NOT_STICKY means the system does
     * not restart the service after killing it unless commands are still pending.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.START")) {

        } else if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaver ignores the empty name.
            String fileName = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last confirmed save.
            if ((!intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.ONLY_IF_CHANGED", false)) || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            // loadFile ignores an empty name and the name already being loaded.
            loadFile(fileName);
        } else if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, and download returns false for it.
            String fromUri = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else {
            if (action.equals("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DELETE")) {
                // deleteItem returns false for a null or empty URI.
                String fromUri = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each of these four setters writes through to the current map and does nothing after
     * onDestroy has nulled it; setItemFlag sets the downloaded flag.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setDownloaded(key, flag);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file on
     * disk, or when a download was started. Returns false after onDestroy, for an empty URI, or
     * when storage is unavailable; in those cases nothing is counted or tracked.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a URI that is still downloading returns here, so it starts no
        // second download and adds nothing to activeDownloads.
        if (isPending(fromUri))
            return true;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only skips this check. An item flagged as downloaded whose file no longer
            // exists falls through and is downloaded again.
            if ((!overwrite) && cache.isDownloaded(fromUri)) {
                String cachedPath = cache.getPath(fromUri);
                File file = new File(cachedPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                // Only a download that starts enters the foreground; each adds one to
                // activeDownloads, and its result releases it.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The new file name is stored before TO_PATH is read back through getPath for the
                // downloader.
                String filename = cache.createFileName(fromUri);
                cache.setFileName(fromUri, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", autoplay);
                // Stamps the download with the cache file current at this moment. The receivers
                // compare it with currentFileName to decide whether the result updates the current
                // map or goes to AudioCacheUpdater.
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only affects the cache check above; the downloader always
                // receives false here.
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.dorvarel.dj_remix_lengkap.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Tracked only after the download has started, so only a started download is later
                // released through isPending.
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay; it returns download's result unchanged.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL only for items that are QUEUED or DOWNLOADING. The foreground count is released
     * later, when the downloader's CANCELLED result arrives, not here.
     */
    public final void cancelDownload(String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent downloaderIntent = new Intent("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is flagged as downloaded, even when
     * its path is empty or the asynchronous delete later fails. If the file is already gone, the
     * flags are cleared at once and no DELETED broadcast is sent.
     */
    public final boolean deleteItem(final String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isDownloaded(key)) {
                    final String path = cache.getPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            // key and path are final so this callback can use them after
                            // deleteItem has returned. On success the item becomes READY and not
                            // downloaded; on failure the flags stay as they were.
                            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(key, msg);
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(path);
                        } else {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selecting the current name does nothing. The first selection merges the current map into the
     * selected one. Otherwise the current map is registered and saved under its name first. For
     * example, with current "a" and selection "b", cacheMaps["a"] holds the map, a save of "a"
     * starts, and "b" gets a registered map or a fresh one plus a load.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    final void loadFile(String fileName) {
        // Setting currentLoadFile before startService makes a second request for the same name a
        // no-op until its result clears it; a load of that name also removes it from
        // queuedFileName.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentLoadFile))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", fileName);
            currentLoadFile = fileName;
            startService(loaderIntent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Sends the AudioCache broadcast for a cancelled load or save, carrying the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra, which tells it apart from
        // broadcastErrorMessage, where FILE holds the item key.
        errorIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String errorMsg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.ERROR_MESSAGE", errorMsg);
        errorIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a receiver can restore it with
        // CacheItem.Status.valueOf.
        statusIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.STATUS", status.name());
        statusIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * DELETED, DOWNLOADED and ALREADY_IN_CACHE all carry the source URI as FROM_URI and the local
     * file as TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", key);
        deletedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", key);
        alreadyIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    /**
     * The getters below return neutral values after onDestroy: an empty item, false or an empty
     * string.
     */
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.contains(key);
        return false;
    }

    public final boolean isItemDownloaded(String key) {
        if (cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    public final String getItemFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * The full path of a cache file name such as CacheItem.fileName.
     */
    public final String getLocalPath(String fileName) {
        // Joins the cache directory and the name with the platform separator.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * If no map is registered for fileName, a new one is registered, made current and a load is
     * requested; the loaded data arrives later through LOADED. Otherwise the registered map is
     * reused. In both cases the previous map is passed to the merge only when loadImmediately is
     * set.
     * currentFileName is updated last in both branches, before the LOADED broadcast can be
     * handled.
     */
    private void switchCache(String fileName, boolean loadImmediately) {
        // The previous map is kept so it can be merged into the target when loadImmediately is
        // set.
        AudioCacheMap oldCache = cache;
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            // The new map gets its delete listener through the constructor, and its status
            // listener is attached on the next line.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheEvictionListener);
            cache.statusListener = cacheStatusListener;
            if (loadImmediately && (oldCache != null))
                cache.merge(oldCache);
            // Registered before the load starts, so when LOADED arrives, getCacheMap returns this
            // same map; the else branch then finds newCache equal to oldCache and does not merge
            // it into itself.
            putCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            // A map taken from cacheMaps may have had its listeners cleared by onDestroy, so both
            // are attached again.
            newCache.deleteListener = cacheEvictionListener;
            newCache.statusListener = cacheStatusListener;
            if (loadImmediately && (oldCache != null) && (newCache != oldCache)) {
                newCache.merge(oldCache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Static, so it can be called without a service instance. A null map removes the entry, and an
     * empty or null name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file so that it can be folded into the current map.
     * Names already marked not found and the current file are skipped. currentLoadFile is not set
     * here, so this request is not subject to the duplicate-load guard.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Writes notfound_<name> into the private preferences file "AudioCacheService"; apply() saves
     * it in the background. Nothing in this class clears the flag, so mergeAndDelete skips that
     * name from then on.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or an unset flag.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
                return settings.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName; nothing happens when no name is selected or
     * nothing has changed.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Always saves the current map, even under a name other than currentFileName. startSaver then
     * also registers the map under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Registers the map, marks the name as in flight and stamps saveStartTime before starting the
     * saver. A save of the name already in flight is dropped, not queued. ContextCompat uses
     * startForegroundService on Android 8.0 and later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
            if (!fileName.equals(currentSaveFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                saverIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", fileName);
                currentSaveFile = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * For example, a change stamped at 1000 ms after a confirmed save that started at 900 ms gives
     * true; one that started at 1200 ms gives false.
     */
    private boolean hasChangedSinceSave() {
        // Both stamps start at 0, so before the first change this is false: 0 > 0 fails.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set is created on first use; adding a key that is already there changes nothing.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground. Every download reposts the same notification id, so
        // concurrent downloads share one notification, and the count tells how many must finish
        // before it is removed.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so each
     * build reflects the latest values. setOnlyAlertOnce keeps progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the four AudioCacheLoader results, for both ordinary loads and merge-and-delete
     * loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadPath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                if ((loadPath != null) && (loadPath.length() > 0)) {
                    // Merge mode runs only for a name other than the current one whose loaded map
                    // is registered. The current map is merged into the loaded map, which then
                    // becomes current under currentFileName. For example, merging "old" into
                    // current "main" leaves cacheMaps["main"] holding the combined map, deletes
                    // the "old" file, sets notfound_old and removes the "old" entry.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeSuccess = false;
                        if ((loadPath != null) && (loadPath.length() > 0)) {
                            if (!loadPath.equals(currentFileName)) {
                                AudioCacheMap loadedCache = getCacheMap(loadPath);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        loadedCache.deleteListener = cacheEvictionListener;
                                        loadedCache.statusListener = cacheStatusListener;
                                        if ((loadedCache != cache) && (cache != null)) {
                                            loadedCache.merge(cache);
                                        }
                                        cache = loadedCache;
                                        putCacheMap(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; ServiceDeleteCallback receives the outcome.
                                    File loadFile = getFileStreamPath(loadPath);
                                    String filePath = loadFile.getAbsolutePath();
                                    if (loadFile.exists()) {
                                        ServiceDeleteCallback callback = new ServiceDeleteCallback(AudioCacheService.this, filePath);
                                        FileDeleteTask task = new FileDeleteTask(callback);
                                        task.execute(filePath);
                                    }
                                    // Counted as merged even when the file was already gone.
                                    mergeSuccess = true;
                                    markNotFound(AudioCacheService.this, loadPath);
                                    if ((loadPath != null) && (loadPath.length() > 0) && (cacheMaps != null))
                                        cacheMaps.remove(loadPath);
                                }
                            }
                        }
                        if (mergeSuccess) {
                            // Stamping the change lets the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadPath);
                        }
                    } else {
                        // A load result is applied only if its name is still current, so a load
                        // for a file the user has since left is ignored. switchCache finds the map
                        // registered by loadFile and attaches its listeners.
                        if (loadPath.equals(currentFileName)) {
                            switchCache(loadPath, true);
                            if (loadPath.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadPath);
                            currentLoadFile = "";
                        }
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledPath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                // Only the load in flight is reported and cleared; results for other names are
                // ignored.
                if ((cancelledPath != null) && (cancelledPath.equals(currentLoadFile))) {
                    broadcastCancelled(cancelledPath);
                    currentLoadFile = "";
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundPath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is marked, so mergeAndDelete never asks for it
                // again; ordinary loads report a generic error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundPath);
                } else {
                    if ((notFoundPath != null) && (notFoundPath.equals(currentLoadFile))) {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored, so nothing is marked and a later
                // mergeAndDelete can retry the name.
                if (!mergeAndDelete) {
                    if ((path != null) && (path.equals(currentLoadFile))) {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the three AudioCacheSaver results. Each matching result clears currentSaveFile and
     * then loads the queued name, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savePath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                if ((savePath != null) && (savePath.equals(currentSaveFile))) {
                    // Uses the time the save started, not the time it was confirmed. A change
                    // stamped while the save was running is still newer, so the next saveIfChanged
                    // writes again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME", savePath);
                    broadcastManager.sendBroadcast(savedIntent);
                    currentSaveFile = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so its changes still count as
                // unsaved and saveIfChanged will try again.
                String cancelledPath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                if ((cancelledPath != null) && (cancelledPath.equals(currentSaveFile))) {
                    broadcastCancelled(cancelledPath);
                    currentSaveFile = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FILENAME");
                if ((path != null) && (path.equals(currentSaveFile))) {
                    broadcastError();
                    currentSaveFile = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each action needs a non-empty key and either a download for
     * the current file or a key already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isActiveFile = false;
            // The download belongs to the current map only when it was stamped with the file that
            // is current now.
            if ((cacheFileName != null) && (cacheFileName.equals(currentFileName)))
                isActiveFile = true;
            if ("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                // Re-tracking the key changes nothing if it is already pending; the DOWNLOADING
                // broadcast passes on the local path.
                if ((key != null) && (key.length() > 0) && (isActiveFile || cache.contains(key))) {
                    String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    trackPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dorvarel.dj_remix_lengkap.offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // The current map is updated when the result belongs to it; the forward below
                    // runs independently, so a key in both maps can take both paths.
                    if (isActiveFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // caught here, so the cache update continues.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Work out releaseForeground before the key leaves pendingDownloads,
                        // because isPending(key) is false once it is removed.
                        boolean releaseForeground = isActiveFile;
                        if ((!isActiveFile) && (isPending(key)))
                            releaseForeground = true;
                        // The release happens here when the key is pending. A later updater SAVED
                        // for the same key then finds it no longer pending and only broadcasts, so
                        // the count drops once per download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Saving before stopForeground lets the save start while the service is
                        // still in the foreground.
                        if (releaseForeground) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isActiveFile) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String localPath = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH");
                        if ((cacheFileName != null) && (!cacheFileName.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) &&
                                (localPath != null) && (!localPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, then sets the updater's own KEY, PATH
                            // and cache file name.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.KEY", key);
                            updaterIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isActiveFile || cache.contains(key))) {
                    long progressBytes = intent.getLongExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TO_PATH");
                    // Keeps only the part after the last slash, or after the last backslash if
                    // there is no slash. For example, "/data/cache/song.mp3" shows as "song.mp3".
                    if (path != null) {
                        filename = path;
                        int lastPathIndex = filename.lastIndexOf('/');
                        if (lastPathIndex < 0)
                            lastPathIndex = filename.lastIndexOf('\\');
                        if (lastPathIndex >= 0)
                            filename = filename.substring(lastPathIndex + 1);
                    }
                    // The int casts keep only the low 32 bits, so byte counts above 2147483647
                    // reach setProgress as other values.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reusing the foreground notification id updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isActiveFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // The release applies only to a download for the current file or to a pending
                    // key, matching the increment made when the download started.
                    if (isActiveFile || (isPending(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isActiveFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String errMsg = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error is sent.
                    if ((errMsg != null) && (errMsg.length() > 0)) {
                        broadcastErrorMessage(key, errMsg);
                    } else {
                        broadcastError();
                    }
                    if (isActiveFile || (isPending(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // The count is released only if the downloader result did not already remove
                    // the key; otherwise only the DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.KEY");
                // Releases a download that is still pending when its update is cancelled, so the
                // foreground count can reach zero.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.KEY");
                // Releases a download that is still pending when its update fails, the same way as
                // for cancellation.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
