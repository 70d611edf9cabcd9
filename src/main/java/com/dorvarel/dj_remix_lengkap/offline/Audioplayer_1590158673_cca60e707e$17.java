package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e$17 implements TrackInfoListener {
  final Audioplayer_1590158673_cca60e707e this$0;
  final AudioItem val$item;

  Audioplayer_1590158673_cca60e707e$17(Audioplayer_1590158673_cca60e707e activity, AudioItem audioitem) {
    this$0 = activity;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // The progress dialog is removed and the loader and item are cleared before the fields change.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$item.title;
    // With null track info, artist, album and year are set to empty strings, so values from an
    // earlier track do not show.
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    // The dialog is shown last, so it reads the filled fields.
    this$0.showDialog(2);
  }
}
