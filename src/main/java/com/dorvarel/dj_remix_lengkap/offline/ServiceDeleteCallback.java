package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Completion callback for deleting a merged cache file; it keeps the service and path.
 */
final class ServiceDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final String path;
    final AudioCacheService service;

    ServiceDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) {
        // Nothing to do once the merged cache file has been deleted.
    }
}
