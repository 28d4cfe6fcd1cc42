package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540665_750975d5dc$17 implements TrackInfoCallback {

	final Audioplayer_1581540665_750975d5dc this$0;
	final AudioItem val$item;

	Audioplayer_1581540665_750975d5dc$17(Audioplayer_1581540665_750975d5dc activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		Audioplayer_1581540665_750975d5dc.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		Audioplayer_1581540665_750975d5dc.access$5100(this$0);
		this$0.infoReady = true;
		Audioplayer_1581540665_750975d5dc.access$5500(this$0);
		this$0.showDialog(2);
	}
}
