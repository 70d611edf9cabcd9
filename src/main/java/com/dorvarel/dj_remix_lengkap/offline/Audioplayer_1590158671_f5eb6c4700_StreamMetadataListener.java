/*
 * Callback for a Shoutcast load, bound to one item. Metadata goes to showTrackInfo together with
 * that item, and a connection or stats-page failure records the stream's uri on the outer
 * activity.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Bound to one AudioItem; metadata is passed to the outer class together with that item.
 */
final class Audioplayer_1590158671_f5eb6c4700_StreamMetadataListener implements ShoutcastLoadTask.StreamMetadataListener {
    final Audioplayer_1590158673_cca60e707e outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700_StreamMetadataListener(final Audioplayer_1590158673_cca60e707e outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only these two codes mark the stream as failing; other codes are ignored.
        if (code == ShoutcastLoadTask.NO_CONNECTION || code == ShoutcastLoadTask.NOT_STATS_PAGE) {
            // Each failure overwrites the previous value, so only the latest failing uri is kept.
            outer.lastBadStreamUri = uri;
        }
    }
}
