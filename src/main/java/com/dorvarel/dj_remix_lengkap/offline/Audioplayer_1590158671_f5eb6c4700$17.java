package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills the outer info fields for one item, then opens the info dialog.
 */
final class Audioplayer_1590158671_f5eb6c4700$17 implements TrackInfoListener {
    final Audioplayer_1590158671_f5eb6c4700 outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700$17(final Audioplayer_1590158671_f5eb6c4700 outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1590158671_f5eb6c4700.access$5300(outer);
        outer.infoTitle = item.title;
        // With no track info, artist, album and genre are cleared so values from an earlier item
        // do not linger.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1590158671_f5eb6c4700.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1590158671_f5eb6c4700.access$5500(outer);
        outer.showDialog(2);
    }
}
