/*
 * Receives the answer to a stream metadata request made for one item. Metadata goes to the
 * activity's showTrackInfo together with that item. Some error codes record the stream's URI on
 * the activity, and no dialog is touched here.
 */
package com.dorvarel.dj_remix_lengkap.offline;

final class Audioplayer_1590158673_cca60e707e_StreamMetadataListener implements ShoutcastLoadTask.StreamMetadataListener {
  final Audioplayer_1590158673_cca60e707e activity;
  final AudioItem item;

  Audioplayer_1590158673_cca60e707e_StreamMetadataListener(Audioplayer_1590158673_cca60e707e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code) {
    // Only a failed connection and an answer that is not a stats page keep the stream URI in
    // lastBadStreamUri. Every other code is ignored.
    if (code == ShoutcastLoadTask.NO_CONNECTION || code == ShoutcastLoadTask.NOT_STATS_PAGE)
    {
      activity.lastBadStreamUri = uri;
    }
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    // This passes the item kept at construction, so the info shown belongs to the item the request
    // was made for.
    activity.showTrackInfo(item, metadata);
  }
}
