/*
 * Turns a tag lookup result for one item into the player's track info fields. The item supplies
 * the title and description, and the result, when present, supplies artist, album and year. Dialog
 * 2 opens only after every field is set.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills the track info fields from the lookup result, closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1590158695_3b2473be77_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1590158695_3b2473be77 player;
	final AudioItem item;

	Audioplayer_1590158695_3b2473be77_TrackInfoListener(Audioplayer_1590158695_3b2473be77 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		// The finished lookup and its item are dropped first, so nothing still points at them once
		// the dialog opens.
		player.pendingLoader = null;
		player.trackInfoItem = null;
		player.trackInfoTitle = item.title;

		// A null result still shows the dialog, with the title and description from the item and
		// artist, album and year empty.
		if ( trackInfo != null )
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		// The Shoutcast field is emptied on every path, so a value from an earlier dialog does not
		// carry over.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		// This is shown last, so the dialog is built from the fields just set.
		player.showDialog(2);
	}
}
