/*
 * Track info callback for one AudioItem. It closes dialog 3 and resets the activity's info fields,
 * takes title and URL from the item and artist, album and genre from trackinfo (blank when it is
 * null), then marks the info ready and shows dialog 2.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540017_b9d8e14128$17
	implements TrackInfoCallback
{

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1581540017_b9d8e14128$17(AudioplayerActivity audioplayer_1581540017_b9d8e14128, AudioItem audioitem)
	{
		outer = audioplayer_1581540017_b9d8e14128;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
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
