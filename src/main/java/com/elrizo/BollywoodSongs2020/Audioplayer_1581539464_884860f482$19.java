/*
 * When track info can't be obtained, it removes dialog 3 and shows a long toast instead of opening
 * dialog 2.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1581539464_884860f482$19 implements Runnable {
    final AudioplayerActivity this$0; 
    
    Audioplayer_1581539464_884860f482$19( AudioplayerActivity activity ) {
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
