/*
 * Callback bound to one AudioItem and the activity. A result is passed on together with that item
 * to onItemResult, while an error only records its message in trackInfoError.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465700_8b45ce9f88$16 implements DataSource.DataCallback
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	Audioplayer_1593465700_8b45ce9f88$16(AudioplayerActivity audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		// The item comes from construction, not from the result, so each callback reports on its
		// own item.
		this$0.onItemResult(val$item, itemresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the messages for codes -3 and -1 are kept.
		if(i == -3 || i == -1)
			this$0.trackInfoError = s;
	}
}
