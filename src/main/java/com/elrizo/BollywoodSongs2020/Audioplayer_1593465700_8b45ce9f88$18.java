/*
 * Fallback path that shows dialog 2 with only the item's title and URL, leaving the other fields
 * blank. Unlike the track-info callback, it prepares the dialog before the fields are filled.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465700_8b45ce9f88$18 implements Runnable
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	Audioplayer_1593465700_8b45ce9f88$18(AudioplayerActivity audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
