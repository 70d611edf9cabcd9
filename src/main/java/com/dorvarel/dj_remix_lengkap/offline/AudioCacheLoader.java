/*
 * Runs each request on the IntentService worker thread, one at a time. Each request ends with
 * exactly one local broadcast, whose action ends in FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.putCacheMap before reporting LOADED, so the service finds it under that name.
 * MERGE_AND_DELETE is echoed, because the service treats a merge source differently.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.dorvarel.dj_remix_lengkap.offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String event;
        File file = getFileStreamPath(fileName);
        // A missing file gets its own event, separate from ERROR, which covers a file that exists
        // but cannot be read.
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
                event = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        // Example: a good read sends
        // "com.dorvarel.dj_remix_lengkap.offline.AudioCacheLoader.broadcast.LOADED" with
        // CATEGORY_DEFAULT.
        Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", fileName);
        // The flag is false when the request does not carry it.
        result.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
