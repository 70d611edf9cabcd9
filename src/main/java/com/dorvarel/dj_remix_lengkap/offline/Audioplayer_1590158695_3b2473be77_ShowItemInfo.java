/*
 * Fills the player's shared track info fields from an item alone and swaps dialog 3 for dialog 2.
 * It is the counterpart of the lookup listener for the case where no tags are used.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Shows the track info dialog using only the item's title and description. Every other field is
 * set empty.
 */
final class Audioplayer_1590158695_3b2473be77_ShowItemInfo implements Runnable
{
	final Audioplayer_1590158695_3b2473be77 player;
	final AudioItem item;

	Audioplayer_1590158695_3b2473be77_ShowItemInfo(Audioplayer_1590158695_3b2473be77 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// The finished lookup and its item are dropped before any field is written.
		player.pendingLoader = null;
		player.trackInfoItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		// This is shown last, so dialog 2 reads the fields just set rather than older ones.
		player.showDialog(2);
	}
}
