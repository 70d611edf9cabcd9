package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast. Here 1 is Toast.LENGTH_LONG.
 */
final class AudioplayerActivity$19 implements Runnable
{
	final AudioplayerActivity player;

	AudioplayerActivity$19(AudioplayerActivity audioplayer)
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
