/*
 * Runs on the activity when track info could not be fetched: it shows a long toast with the
 * failure message.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{

	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity audioPlayer)
	{
		outer = audioPlayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
