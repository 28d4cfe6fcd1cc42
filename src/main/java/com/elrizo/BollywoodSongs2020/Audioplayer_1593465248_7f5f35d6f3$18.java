/*
 * Shows track info for one AudioItem when no TrackInfo is available: it removes dialog 3 and
 * resets the info, then fills only the title and URL from the item and leaves the rest empty.
 * prepareTrackInfoDialog runs before the fields are filled, and showDialog(2) runs last.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1593465248_7f5f35d6f3$18 implements Runnable {

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1593465248_7f5f35d6f3$18(final AudioplayerActivity activity, final AudioItem i) {
        owner = activity;
        item = i;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
