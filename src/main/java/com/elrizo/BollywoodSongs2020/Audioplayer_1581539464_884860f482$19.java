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
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
