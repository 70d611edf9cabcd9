/*
 * Reads the tags of one track with MediaMetadataRetriever and hands a TrackInfo, or null, to a
 * listener once the background work ends.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a file path or a URL.
 */
public class MetadataLoadTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    public MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is read, and any further ones are ignored.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes a file path; a URL needs the form with request headers.
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing, unreachable, or in a format the decoder does not know.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener gets null as well when the source could not be read, so it must handle a
        // lookup that found nothing.
        listener.onTrackInfo(info);
    }
}
