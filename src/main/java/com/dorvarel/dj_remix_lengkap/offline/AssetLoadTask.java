/*
 * Builds a TrackInfo from a bundled file's tags in doInBackground. It gives that TrackInfo, or
 * null when the decoder cannot read the file, to the listener in onPostExecute.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. Assets have no path of their own, so the track is read
 * through its slice of the package file.
 */
public class AssetLoadTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes inside the package file.
            // The bare descriptor would read from the start of the package.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The decoder does not know the format.
            return null;
        } finally {
            // Runs on both the success path and the null path, after TrackInfo has already read
            // from the retriever.
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Also called with null, so the listener has to handle a track it cannot read.
        listener.onTrackInfo(info);
    }
}
