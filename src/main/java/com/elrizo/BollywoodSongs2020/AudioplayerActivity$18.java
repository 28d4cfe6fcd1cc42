/*
 * Shows dialog 2 for a track whose details could not be fetched. It takes only the title and URL
 * from the captured item and leaves artist, album, genre and comment empty before marking the info
 * ready.
 */
package com.elrizo.BollywoodSongs2020;

final class AudioplayerActivity$18
	implements Runnable
{

	final AudioplayerActivity outer;
	final  AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity audioPlayer,  AudioItem item)
	{
		outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
