/*
 * Shows the track info dialog for an item using only what the item itself holds. The progress
 * dialog is closed, the pending lookup and its track are dropped, and the activity's shared track
 * info fields are filled before the info dialog opens and reads them.
 */
package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e_ShowItemInfo implements Runnable {
  final Audioplayer_1590158673_cca60e707e activity;
  final AudioItem item;

  Audioplayer_1590158673_cca60e707e_ShowItemInfo(Audioplayer_1590158673_cca60e707e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fallback without track info: only the title and description come from the item, and the
    // other fields are emptied.
    activity.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoTask = null;
    activity.pendingTrack = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // This is shown last, so the dialog is built from the fields set just above.
    activity.showDialog(Audioplayer_1590158673_cca60e707e.DIALOG_TRACK_INFO);
  }
}
