/*
 * Runnable that fills the activity's track info with only the item's title and URL, leaves the
 * other fields blank, marks the info ready and shows dialog 2 after closing dialog 3.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540017_b9d8e14128$18
	implements Runnable
{

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1581540017_b9d8e14128$18(AudioplayerActivity audioplayer_1581540017_b9d8e14128, AudioItem audioitem)
	{
		outer = audioplayer_1581540017_b9d8e14128;
		item = audioitem;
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
