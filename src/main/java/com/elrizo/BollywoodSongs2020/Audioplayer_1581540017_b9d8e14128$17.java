package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540017_b9d8e14128$17
	implements TrackInfoCallback
{

	final Audioplayer_1581540017_b9d8e14128 outer;
	final AudioItem item;

	Audioplayer_1581540017_b9d8e14128$17(Audioplayer_1581540017_b9d8e14128 audioplayer_1581540017_b9d8e14128, AudioItem audioitem)
	{
		outer = audioplayer_1581540017_b9d8e14128;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		outer.removeDialog(3);
		Audioplayer_1581540017_b9d8e14128.access$5300(outer);
		outer.infoTitle = item.title;
		// A null trackinfo still shows the dialog, with artist, album and genre blanked so no
		// values from an earlier track remain.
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
		outer.infoPath = item.path;
		Audioplayer_1581540017_b9d8e14128.access$5100(outer);
		outer.showTrackInfo = true;
		Audioplayer_1581540017_b9d8e14128.access$5500(outer);
		outer.showDialog(2);
	}
}
