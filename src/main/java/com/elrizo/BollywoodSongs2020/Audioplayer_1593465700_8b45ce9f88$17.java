/*
 * Handles arriving track info: it removes dialog 3, clears and then refills the activity's info
 * fields from the bound item and the result, marks the info ready, prepares the dialog and shows
 * dialog 2. A null result leaves artist, album and genre blank.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465700_8b45ce9f88$17 implements TrackInfoCallback
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	Audioplayer_1593465700_8b45ce9f88$17(AudioplayerActivity audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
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
		this$0.infoUrl = val$item.url;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
