package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast. Here 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1590158695_3b2473be77$19 implements Runnable
{
	final Audioplayer_1590158695_3b2473be77 player;

	Audioplayer_1590158695_3b2473be77$19(Audioplayer_1590158695_3b2473be77 audioplayer)
	{
		player = audioplayer;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
