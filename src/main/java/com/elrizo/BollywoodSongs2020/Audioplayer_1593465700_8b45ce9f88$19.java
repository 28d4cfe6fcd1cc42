/*
 * Runnable holding only the activity, used when track info cannot be fetched; its message comes
 * from the unable_to_get_track_info string resource.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1593465700_8b45ce9f88$19 implements Runnable
{

	final AudioplayerActivity this$0;

	Audioplayer_1593465700_8b45ce9f88$19(AudioplayerActivity audioplayer1)
	{
		this$0 = audioplayer1;
	}

	/**
	 * Removes dialog 3 and shows a long toast.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
