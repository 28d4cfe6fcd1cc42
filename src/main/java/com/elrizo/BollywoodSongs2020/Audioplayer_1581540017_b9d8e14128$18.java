package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540017_b9d8e14128$18
	implements Runnable
{

	final Audioplayer_1581540017_b9d8e14128 outer;
	final AudioItem item;

	Audioplayer_1581540017_b9d8e14128$18(Audioplayer_1581540017_b9d8e14128 audioplayer_1581540017_b9d8e14128, AudioItem audioitem)
	{
		outer = audioplayer_1581540017_b9d8e14128;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as the track-info callback, but with artist, album, genre and
		// comment all blanked. Title and path come from the item.
		outer.removeDialog(3);
		Audioplayer_1581540017_b9d8e14128.access$5300(outer);
		Audioplayer_1581540017_b9d8e14128.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1581540017_b9d8e14128.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
