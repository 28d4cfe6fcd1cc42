/*
 * Fills the activity's track-info fields from the item alone, with artist, album, genre and
 * comment left blank, and then shows dialog 2 the same way the $17 callback does.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539464_884860f482$18 implements Runnable {
    final AudioplayerActivity this$0; 
    final AudioItem val$item;
    
    Audioplayer_1581539464_884860f482$18( AudioplayerActivity activity, AudioItem item ) {
        this.this$0 = activity;
        this.val$item = item;
    }
    
    /**
     * This is the fallback without track info. Unlike the $17 callback, prepareTrackInfoDialog runs here
     * before the info fields are filled.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.this$0.removeDialog( 3 );
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        this.this$0.updateTrackInfo();
        // The flag is set before showDialog(2), matching the order in the $17 callback.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog( 2 );
    }
}
