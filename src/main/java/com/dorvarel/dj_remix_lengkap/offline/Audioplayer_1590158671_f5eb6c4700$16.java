package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Bound to one AudioItem; metadata is passed to the outer class together with that item.
 */
final class Audioplayer_1590158671_f5eb6c4700$16 implements ShoutcastLoadTask.TrackDownloadListener {
    final Audioplayer_1590158671_f5eb6c4700 outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700$16(final Audioplayer_1590158671_f5eb6c4700 outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        Audioplayer_1590158671_f5eb6c4700.access$3300(outer, item, metadata);
    }

    @Override
    public final void onStatus(final String text, final int code) {
        // Only these two codes replace the outer status message; other codes are ignored.
        if (code == -3 || 
                code == -1) {
            outer.statusMessage = text;
        }
    }
}
