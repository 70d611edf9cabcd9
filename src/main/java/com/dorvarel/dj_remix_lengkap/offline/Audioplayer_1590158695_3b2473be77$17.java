package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills the track info fields from the lookup result, closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1590158695_3b2473be77$17 implements TrackInfoListener
{
	final Audioplayer_1590158695_3b2473be77 player;
	final AudioItem item;

	Audioplayer_1590158695_3b2473be77$17(Audioplayer_1590158695_3b2473be77 audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.pendingLoader = null;
		player.trackInfoItem = null;
		player.trackInfoTitle = item.title;

		// A null result still shows the dialog, with the title and description from the item and
		// artist, album and year empty.
		if ( trackinfo != null )
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
