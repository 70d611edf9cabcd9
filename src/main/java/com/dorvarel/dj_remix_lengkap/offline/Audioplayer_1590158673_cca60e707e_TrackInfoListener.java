/*
 * Receives the result of a tag lookup for one item and turns it into the activity's track info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the result when there is one. The progress dialog gives way to the info dialog only after every
 * shared field is set.
 */
package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1590158673_cca60e707e activity;
  final AudioItem item;

  Audioplayer_1590158673_cca60e707e_TrackInfoListener(Audioplayer_1590158673_cca60e707e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog is removed and the loader and item are cleared before the fields change.
    activity.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoTask = null;
    activity.pendingTrack = null;
    // The title comes from the item even when tags were read, so a tag title never replaces it.
    activity.trackInfoTitle = item.title;
    // With null track info, artist, album and year are set to empty strings, so values from an
    // earlier track do not show.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is emptied on both paths, so a value left by an earlier dialog does not
    // show.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // The dialog is shown last, so it reads the filled fields.
    activity.showDialog(Audioplayer_1590158673_cca60e707e.DIALOG_TRACK_INFO);
  }
}
