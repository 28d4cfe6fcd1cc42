package com.elrizo.BollywoodSongs2020;

/**
 * Shows dialog 2 for the item without any looked-up details. Only title and location are filled;
 * the rest are empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1581539710_ec81e29e9d activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audioplayer_1581539710_ec81e29e9d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1581539710_ec81e29e9d.stopTrackInfoRequest(this.activity);
        // Unlike TrackInfoDialogCallback, the dialog is reset here before the fields are filled.
        Audioplayer_1581539710_ec81e29e9d.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        final Audioplayer_1581539710_ec81e29e9d owner = this.activity;
        final String empty = "";
        owner.trackArtist = empty;
        owner.trackAlbum = empty;
        owner.trackGenre = empty;
        owner.trackComment = empty;
        owner.trackLocation = this.item.location;
        Audioplayer_1581539710_ec81e29e9d.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
