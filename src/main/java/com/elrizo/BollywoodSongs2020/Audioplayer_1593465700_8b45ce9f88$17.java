package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465700_8b45ce9f88$17 implements TrackInfoCallback
{

	final Audioplayer_1593465700_8b45ce9f88 this$0;

	final AudioItem val$item;

	Audioplayer_1593465700_8b45ce9f88$17(Audioplayer_1593465700_8b45ce9f88 audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		val$item = audioitem;
	}

	/**
	 * Null track info leaves artist, album and genre empty rather than null. Title and location
	 * always come from the item. trackInfoReady is set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1593465700_8b45ce9f88.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$item.location;
		Audioplayer_1593465700_8b45ce9f88.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1593465700_8b45ce9f88.access$5500(this$0);
		this$0.showDialog(2);
	}
}
