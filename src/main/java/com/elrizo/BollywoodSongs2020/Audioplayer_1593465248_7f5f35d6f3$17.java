/*
 * Receives track info for one AudioItem and shows it in the activity. It removes dialog 3, clears
 * the previous info, then fills the info fields from the item and the TrackInfo, using empty
 * strings when trackInfo is null. All fields and trackInfoReady are set before
 * prepareTrackInfoDialog and showDialog(2) run.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465248_7f5f35d6f3$17 implements TrackInfoCallback {

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1593465248_7f5f35d6f3$17(final AudioplayerActivity playActivity, final AudioItem i) {
        owner = playActivity;
        item = i;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
