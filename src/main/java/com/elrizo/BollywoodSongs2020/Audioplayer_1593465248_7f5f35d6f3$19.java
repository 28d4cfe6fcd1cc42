/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Toast.makeText
 * needs a Looper thread, so this runs on the main thread.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1593465248_7f5f35d6f3$19 implements Runnable {

    final AudioplayerActivity owner;

    Audioplayer_1593465248_7f5f35d6f3$19(final AudioplayerActivity activity) {
        owner = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
