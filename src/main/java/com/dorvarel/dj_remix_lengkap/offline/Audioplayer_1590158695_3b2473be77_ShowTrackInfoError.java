/*
 * Runs on the player screen after a track info lookup fails. It takes down the lookup's dialog and
 * tells the user with the unable_to_get_track_info text, shown for the long toast duration.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast.
 */
final class Audioplayer_1590158695_3b2473be77_ShowTrackInfoError implements Runnable
{
	final Audioplayer_1590158695_3b2473be77 player;

	Audioplayer_1590158695_3b2473be77_ShowTrackInfoError(Audioplayer_1590158695_3b2473be77 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
