/*
 * Fills the activity's info fields in a fixed order. Dialog 3 is removed and the track info reset,
 * then the dialog is prepared. Next the fields are set, with blanks for artist, album, genre and
 * comment, and updateTrackInfo is applied. Finally trackInfoReady is set and dialog 2 is shown
 * last.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * Shows dialog 2 for the item without any looked-up details. Only title and location are filled;
 * the rest are empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike TrackInfoDialogCallback, the dialog is reset here before the fields are filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
