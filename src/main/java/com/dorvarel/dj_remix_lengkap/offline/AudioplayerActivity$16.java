package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Receives stream metadata for one item and shows it as track info.
 */
final class AudioplayerActivity$16 implements StreamMetadataReader.TrackDownloadListener
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		AudioplayerActivity.showTrackInfo(player, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			player.lastBadHtml = s;
	}
}
