/*
 * Forwards the data result for one captured audio item to the activity. On error it records only
 * the message for result codes -3 and -1 as trackInfoError.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540665_750975d5dc$16 implements DataSource.DataCallback {

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1581540665_750975d5dc$16(AudioplayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		// The captured item is passed along so the activity can match the result to its request.
		this$0.onItemResult(this.val$item, result);
	}

	@Override
	public final void onError(String error, int id) {
		// only these result codes keep their error message
		if (id == -3 || id == -1) this$0.trackInfoError = error;
	}
}
