/*
 * Data callback tied to one AudioItem. A result is passed to the activity's onItemResult along
 * with that item; an error with code -3 or -1 stores its message in trackInfoError, and other
 * codes are ignored.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540017_b9d8e14128$16
	implements DataSource.DataCallback
{

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1581540017_b9d8e14128$16(AudioplayerActivity audioplayer_1581540017_b9d8e14128, AudioItem audioitem)
	{
		outer = audioplayer_1581540017_b9d8e14128;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			outer.trackInfoError = s;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		outer.onItemResult(item, itemresult);
	}
}
