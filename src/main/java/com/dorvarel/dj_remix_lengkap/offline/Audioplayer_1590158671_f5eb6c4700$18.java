package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills only title and path, clearing the rest. All fields are assigned before showDialog, which
 * shows them.
 */
final class Audioplayer_1590158671_f5eb6c4700$18 implements Runnable {
    final Audioplayer_1590158671_f5eb6c4700 outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700$18(final Audioplayer_1590158671_f5eb6c4700 outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1590158671_f5eb6c4700.access$5300(outer);
        Audioplayer_1590158671_f5eb6c4700.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1590158671_f5eb6c4700.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
