/*
 * Passes data results for one item back to the activity, and on error codes -3 or -1 stores the
 * message in the activity's trackInfoError.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539464_884860f482$16 implements DataSource.DataCallback {
    final AudioplayerActivity this$0; 
    final AudioItem val$item;
    
    Audioplayer_1581539464_884860f482$16( AudioplayerActivity activity, AudioItem item ) {
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public final void onError( String errMsg, int ck ) {
        // Any other code is ignored, and the message is dropped.
        if ( (ck == -3) || (ck == -1) ) {
            this.this$0.trackInfoError = errMsg;
        }
    }
    
    @Override
    public final void onResult( ItemResult info ) {
        this.this$0.onItemResult(this.val$item, info);
    }
}
