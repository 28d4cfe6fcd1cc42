package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539464_884860f482$18 implements Runnable {
    final Audioplayer_1581539464_884860f482 this$0; 
    final AudioItem val$item;
    
    Audioplayer_1581539464_884860f482$18( Audioplayer_1581539464_884860f482 activity, AudioItem item ) {
        this.this$0 = activity;
        this.val$item = item;
    }
    
    /**
     * This is the fallback without track info. Unlike the $17 callback, access$5500 runs here
     * before the info fields are filled.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.this$0.removeDialog( 3 );
        Audioplayer_1581539464_884860f482.access$5300( this.this$0 );
        Audioplayer_1581539464_884860f482.access$5500( this.this$0 );
        this.this$0.infoTitle = this.val$item.title;
        // Everything except the title and location is cleared to empty strings.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1581539464_884860f482.access$5100( this.this$0 );
        this.this$0.infoReady = true;
        this.this$0.showDialog( 2 );
    }
}
