/*
 * Data-source callback bound to one audio item: a result is passed to the activity together with
 * that item, while an error only stores its message.
 */
package com.elrizo.BollywoodSongs2020;

final class TrackFetchCallback implements DataSource.DataCallback {
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    TrackFetchCallback(
            AudioplayerActivity audioPlayer,
            AudioItem item) {

        this.audioPlayer = audioPlayer;
        this.item = item;
        }

    @Override
    public final void onResult(ItemResult iResult) {
        audioPlayer.onItemResult(item, iResult);
        }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Error codes other than -3 and -1 are ignored and leave trackInfoError unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                audioPlayer.trackInfoError = errorMsg;
            }
        }
    }
