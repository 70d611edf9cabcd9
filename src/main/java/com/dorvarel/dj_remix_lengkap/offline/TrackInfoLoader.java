/*
 * Gives the tag loaders one AsyncTask base type and a shared helper that releases a
 * MediaMetadataRetriever.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the loaders behind the track info dialog, so that an activity keeps whichever one is
 * running in one field and cancels it when the dialog or the activity goes. A cancelled loader
 * never reports: AsyncTask skips onPostExecute, where each loader calls its listener.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Frees the retriever's native decoder, which the garbage collector would hold for long.
     */
    static void release(MediaMetadataRetriever retriever) {
        // release() is declared here to throw IOException; swallowing it lets loaders call this
        // from their cleanup code without a handler of their own.
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to free.
        }
    }
}
