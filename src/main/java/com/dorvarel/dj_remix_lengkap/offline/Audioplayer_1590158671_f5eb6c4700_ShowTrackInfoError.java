/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

/**
 * Removes the same dialog as the other handlers but leaves the info fields untouched.
 */
final class Audioplayer_1590158671_f5eb6c4700_ShowTrackInfoError implements Runnable {
    final Audioplayer_1590158673_cca60e707e outer;

    Audioplayer_1590158671_f5eb6c4700_ShowTrackInfoError(final Audioplayer_1590158673_cca60e707e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
        // The activity is the toast's context. The earlier field values stay as they were.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
