/*
 * Copies a TrackInfo, or blanks when there is none, into the activity's info fields and shows
 * dialog 2. The comment field is always blank, since TrackInfo carries none.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * When track info arrives, removes dialog 3, stops the request, then fills and shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;
    
    TrackInfoDialogCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.infoTitle = this.item.title;
        // A null result blanks artist, album and genre so that values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        // Unlike in ShowTrackInfoRunnable, the dialog is prepared here after the fields are filled
        // and trackInfoReady is set, right before showDialog(2).
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
