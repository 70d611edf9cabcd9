package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e$16 implements ShoutcastLoadTask.TrackDownloadListener {
  final Audioplayer_1590158673_cca60e707e this$0;
  final AudioItem val$item;

  Audioplayer_1590158673_cca60e707e$16(Audioplayer_1590158673_cca60e707e activity, AudioItem audioitem) {
    this$0 = activity;
    val$item = audioitem;
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML in lastHtml. Every other code is ignored.
    if (code == -3 || code == -1)
    {
      this$0.lastHtml = html;
    }
  }

  @Override
  public final void onMetadata(StreamMetadata streammetadata) {
    this$0.showTrackInfo(val$item, streammetadata);
  }
}
