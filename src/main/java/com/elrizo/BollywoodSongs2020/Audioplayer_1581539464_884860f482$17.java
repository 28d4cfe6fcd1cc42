package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539464_884860f482$17 implements TrackInfoCallback {
    final Audioplayer_1581539464_884860f482 this$0; 
    final AudioItem val$item;
    
    Audioplayer_1581539464_884860f482$17( Audioplayer_1581539464_884860f482 activity, AudioItem item ) {
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public final void onInfo( TrackInfo trackInfo ) {
        // Dialog 3 is removed before the info fields are filled. infoReady is set before
        // showDialog(2) runs.
        this.this$0.removeDialog( 3 );
        Audioplayer_1581539464_884860f482.access$5300( this.this$0 );
        this.this$0.infoTitle = this.val$item.title;
        if ( trackInfo != null ) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always blank on this path.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1581539464_884860f482.access$5100( this.this$0 );
        this.this$0.infoReady = true;
        Audioplayer_1581539464_884860f482.access$5500( this.this$0 );
        this.this$0.showDialog( 2 );
    }
}
