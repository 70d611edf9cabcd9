package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e$18 implements Runnable {
  final Audioplayer_1590158673_cca60e707e this$0;
  final AudioItem val$item;

  Audioplayer_1590158673_cca60e707e$18(Audioplayer_1590158673_cca60e707e activity, AudioItem audioitem) {
    this$0 = activity;
    val$item = audioitem;
  }

  @Override
  public final void run() {
    // Fallback without track info: only the title and description come from the item, and the
    // other fields are emptied.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
