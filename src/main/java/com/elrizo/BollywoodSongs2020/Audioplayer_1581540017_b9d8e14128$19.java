/*
 * Runnable for when track info cannot be fetched. It leaves the activity's info fields and
 * trackInfoReady untouched, so dialog 2 is not shown from here.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1581540017_b9d8e14128$19
	implements Runnable
{

	final AudioplayerActivity outer;

	Audioplayer_1581540017_b9d8e14128$19(AudioplayerActivity audioplayer_1581540017_b9d8e14128)
	{
		outer = audioplayer_1581540017_b9d8e14128;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 and reports the failure in a toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
