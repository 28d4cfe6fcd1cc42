package com.elrizo.BollywoodSongs2020;

/**
 * Shows the track-info dialog for a captured item with only its title and URL, leaving artist,
 * album, genre and comment empty.
 */
final class Audioplayer_1581540665_750975d5dc$18 implements Runnable {

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1581540665_750975d5dc$18(AudioplayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// Unlike the TrackInfo callback, this prepares the dialog before the fields are filled.
		// The showDialog call then comes after trackInfoReady is set.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
