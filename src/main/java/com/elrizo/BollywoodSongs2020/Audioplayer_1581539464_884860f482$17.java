/*
 * Handles track info for one item: it fills the activity's info fields from the item and the track
 * info, then prepares and shows dialog 2. The title and URL always come from the item.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539464_884860f482$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0; 
    final AudioItem val$item;
    
    Audioplayer_1581539464_884860f482$17( AudioplayerActivity activity, AudioItem item ) {
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo( TrackInfo trackInfo ) {
        // Dialog 3 is removed before the info fields are filled. trackInfoReady is set before
        // showDialog(2) runs.
        this.this$0.removeDialog( 3 );
        this.this$0.resetTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and genre empty instead of keeping earlier values;
        // comment is blank either way.
        if ( trackInfo != null ) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog( 2 );
    }
}
