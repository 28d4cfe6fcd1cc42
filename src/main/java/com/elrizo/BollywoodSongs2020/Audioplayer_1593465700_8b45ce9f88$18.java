package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465700_8b45ce9f88$18 implements Runnable
{

	final Audioplayer_1593465700_8b45ce9f88 this$0;

	final AudioItem val$item;

	Audioplayer_1593465700_8b45ce9f88$18(Audioplayer_1593465700_8b45ce9f88 audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		val$item = audioitem;
	}

	/**
	 * Fallback that fills the same fields as the track info callback, with artist, album, genre
	 * and comment left empty. trackInfoReady is set before dialog 2 is shown.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1593465700_8b45ce9f88.access$5300(this$0);
		Audioplayer_1593465700_8b45ce9f88.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$item.location;
		Audioplayer_1593465700_8b45ce9f88.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
