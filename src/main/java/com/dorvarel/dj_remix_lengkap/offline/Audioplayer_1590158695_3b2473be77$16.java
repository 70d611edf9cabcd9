package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Receives stream metadata for one item and shows it as track info.
 */
final class Audioplayer_1590158695_3b2473be77$16 implements ShoutcastLoadTask.TrackDownloadListener
{
	final Audioplayer_1590158695_3b2473be77 player;
	final AudioItem item;

	Audioplayer_1590158695_3b2473be77$16(Audioplayer_1590158695_3b2473be77 audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		player.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			player.lastBadHtml = s;
	}
}
