package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1593465248_7f5f35d6f3$19 implements Runnable {

    final Audioplayer_1593465248_7f5f35d6f3 owner;

    Audioplayer_1593465248_7f5f35d6f3$19(final Audioplayer_1593465248_7f5f35d6f3 activity) {
        owner = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
