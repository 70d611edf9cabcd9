package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Told on the main thread what a tag loader found.
 */
public interface TrackInfoListener {
    /**
     * @param info the track's tags, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo info);
}
