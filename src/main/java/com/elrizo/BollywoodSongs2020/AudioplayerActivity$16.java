/*
 * Forwards the data source's result for one captured audio item to the activity's onItemResult. On
 * error it may store the message in the activity's trackInfoError field, depending on the
 * exception type.
 */
package com.elrizo.BollywoodSongs2020;

final class AudioplayerActivity$16
	implements DataSource.DataCallback
{

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity audioPlayer, AudioItem item)
	{
		outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		outer.onItemResult(item, itemresult);
	}

	@Override
	public final void onError(String s, int exceptionType)
	{
		// Only exception types -3 and -1 record the message. Other types leave trackInfoError
		// unchanged.
		if(exceptionType == -3 || exceptionType == -1)
		{
			outer.trackInfoError = s;
		}
	}
}
