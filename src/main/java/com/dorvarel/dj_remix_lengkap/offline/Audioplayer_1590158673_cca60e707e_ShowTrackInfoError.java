/*
 * Handles a failed track info lookup on the player screen. It takes down the progress dialog and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

final class Audioplayer_1590158673_cca60e707e_ShowTrackInfoError implements Runnable {
  final Audioplayer_1590158673_cca60e707e activity;

  Audioplayer_1590158673_cca60e707e_ShowTrackInfoError(Audioplayer_1590158673_cca60e707e activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
