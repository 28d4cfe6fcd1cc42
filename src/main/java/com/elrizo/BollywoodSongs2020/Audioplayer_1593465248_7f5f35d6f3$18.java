package com.elrizo.BollywoodSongs2020;

/**
 * Shows the info dialog with only the item's title and location. All other info fields are empty.
 */
final class Audioplayer_1593465248_7f5f35d6f3$18 implements Runnable {

    final Audioplayer_1593465248_7f5f35d6f3 owner;
    final AudioItem item;

    Audioplayer_1593465248_7f5f35d6f3$18(final Audioplayer_1593465248_7f5f35d6f3 activity, final AudioItem i) {
        owner = activity;
        item = i;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        // Same steps as the track-info callback, but without track metadata.
        owner.removeDialog(3);
        Audioplayer_1593465248_7f5f35d6f3.access$5300(owner);
        Audioplayer_1593465248_7f5f35d6f3.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1593465248_7f5f35d6f3.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
