/*
 * Runnable that closes the "getting track info" dialog and opens the track info dialog for one
 * item, using only the item's own title and description. It clears the pending lookup and blanks
 * artist, album, year and shoutcast, so nothing from an earlier item is shown.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills only title and path, clearing the rest. All fields are assigned before showDialog, which
 * shows them.
 */
final class Audioplayer_1590158671_f5eb6c4700_ShowItemInfo implements Runnable {
    final Audioplayer_1590158673_cca60e707e outer;
    final AudioItem item;

    Audioplayer_1590158671_f5eb6c4700_ShowItemInfo(final Audioplayer_1590158673_cca60e707e outer,
                                  final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1590158673_cca60e707e.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and pending track first marks that no lookup is running any more.
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the new dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1590158673_cca60e707e.DIALOG_TRACK_INFO);
    }
}
