/*
 * Forwards a DataSource result for one AudioItem to the activity's onItemResult, paired with the
 * item it was made for. Error messages are kept in trackInfoError only for codes -3 and -1; other
 * errors are dropped.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465248_7f5f35d6f3$16 implements DataSource.DataCallback {

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1593465248_7f5f35d6f3$16(final AudioplayerActivity playActivity, final AudioItem i) {
        owner = playActivity;
        item = i;
    }

    @Override
    public final void onResult(final ItemResult i) {
        owner.onItemResult(item, i);
    }

    @Override
    public final void onError(final String message, final int code) {
        if ((code == -3) || (code == -1)) {
            owner.trackInfoError = message;
        }
    }
}
