package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Shows the track info dialog using only the item's title and description. Every other field is
 * set empty.
 */
final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		AudioplayerActivity.resetTrackInfo(player);
		// The update is requested before the fields are filled, unlike the listener path, which
		// requests it afterwards.
		AudioplayerActivity.requestTrackInfoUpdate(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		AudioplayerActivity.updateTrackInfoLabels(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
