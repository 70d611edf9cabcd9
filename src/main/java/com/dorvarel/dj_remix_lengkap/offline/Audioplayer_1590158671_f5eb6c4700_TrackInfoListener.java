/*
 * Callback that receives the result of a track info lookup for one item. It closes the progress
 * dialog, clears the pending lookup, and fills the outer fields from the item and from the
 * TrackInfo, which may be null. Then it opens the info dialog, which shows them.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills the outer info fields for one item, then opens the info dialog.
 */
final class Audioplayer_1590158671_f5eb6c4700_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1590158673_cca60e707e outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700_TrackInfoListener(final Audioplayer_1590158673_cca60e707e outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog goes first, so it is closed before the info dialog opens.
        outer.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so values from an earlier item
        // do not linger.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never has stream metadata, so the shoutcast field is always blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1590158673_cca60e707e.DIALOG_TRACK_INFO);
    }
}
