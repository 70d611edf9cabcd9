/*
 * Delivers a stream metadata answer for one item to the player. Metadata is shown through
 * showTrackInfo with that item. Errors either leave the stream URI on the player or are dropped,
 * and dialogs are left to showTrackInfo.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Receives stream metadata for one item and shows it as track info.
 */
final class Audioplayer_1590158695_3b2473be77_StreamMetadataListener implements ShoutcastLoadTask.StreamMetadataListener
{
	final Audioplayer_1590158695_3b2473be77 player;
	final AudioItem item;

	Audioplayer_1590158695_3b2473be77_StreamMetadataListener(Audioplayer_1590158695_3b2473be77 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// This passes the item kept at construction, so the info shown belongs to the item the
		// request was made for.
		player.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only a failed connection and an answer that is not a stats page keep the stream URI in
		// lastBadStreamUri. Other codes are ignored.
		if(code == ShoutcastLoadTask.NO_CONNECTION || code == ShoutcastLoadTask.NOT_STATS_PAGE)
			player.lastBadStreamUri = uri;
	}
}
