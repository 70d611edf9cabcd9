package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Fills the track info fields from the lookup result, closes dialog 3 and shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		AudioplayerActivity.resetTrackInfo(player);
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
		AudioplayerActivity.updateTrackInfoLabels(player);
		player.showingTrackInfo = true;
		AudioplayerActivity.requestTrackInfoUpdate(player);
		player.showDialog(2);
	}
}
