package com.elrizo.BollywoodSongs2020;

/**
 * When track info arrives, removes dialog 3, stops the request, then fills and shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Audioplayer_1581539710_ec81e29e9d activity;
    final AudioItem item;
    
    TrackInfoDialogCallback(final Audioplayer_1581539710_ec81e29e9d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1581539710_ec81e29e9d.stopTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result blanks artist, album and genre so that values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            final Audioplayer_1581539710_ec81e29e9d owner = this.activity;
            final String empty = "";
            owner.trackArtist = empty;
            owner.trackAlbum = empty;
            owner.trackGenre = empty;
        }
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audioplayer_1581539710_ec81e29e9d.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1581539710_ec81e29e9d.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
