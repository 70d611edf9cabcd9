/*
 * Answers whether the download cache may be used. Both checks follow the mount state of external
 * storage, and re-queueing is always on.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.os.Environment;

/**
 * The download cache lives on external storage, so its switches follow that storage.
 */
final class CacheSettings {
    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage that is read-only or absent reads as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached copies count only while the storage that holds them is mounted.
     */
    static boolean isCachingEnabled() {
        return isStorageAvailable();
    }

    /**
     * Downloads still queued when the app went away are always queued again; the app offers no
     * switch for it.
     */
    static boolean isAutoQueueEnabled() {
        return true;
    }
}
