/*
 * Takes fetched track info for one captured audio item and fills the activity's info fields. The
 * title and URL come from the item, and the other fields from the result. It then marks the info
 * ready, prepares dialog 2 and shows it.
 */
package com.elrizo.BollywoodSongs2020;

final class AudioplayerActivity$17
	implements TrackInfoCallback
{

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity audioPlayer, AudioItem item)
	{
		outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		// A null result leaves artist, album and genre as empty strings, never null.
		if(trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
