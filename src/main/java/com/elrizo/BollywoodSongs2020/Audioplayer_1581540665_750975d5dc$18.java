package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540665_750975d5dc$18 implements Runnable {

	final Audioplayer_1581540665_750975d5dc this$0;
	final AudioItem val$item;

	Audioplayer_1581540665_750975d5dc$18(Audioplayer_1581540665_750975d5dc activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1581540665_750975d5dc.access$5300(this.this$0);
		Audioplayer_1581540665_750975d5dc.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		Audioplayer_1581540665_750975d5dc.access$5100(this.this$0);
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
