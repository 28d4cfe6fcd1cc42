package com.elrizo.BollywoodSongs2020;

/**
 * Fills the activity's track-info fields from a TrackInfo, or with empty strings when it is null,
 * and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1581540665_750975d5dc$17 implements TrackInfoCallback {

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1581540665_750975d5dc$17(AudioplayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		// Clears earlier values before the title, URL and tag fields are assigned.
		this$0.resetTrackInfo();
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
		this$0.updateTrackInfo();
		// The ready flag is set after updateTrackInfo and before the dialog is prepared and shown.
		this$0.trackInfoReady = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
