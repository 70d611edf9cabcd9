/*
 * Declares the callback that AudioCacheMap calls after setStatus or setProgressAndStatus, with the
 * key and the new status.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Marks a component that hands out cache status changes; its listener type lives here.
 */
public interface AsyncLoadTask {
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
