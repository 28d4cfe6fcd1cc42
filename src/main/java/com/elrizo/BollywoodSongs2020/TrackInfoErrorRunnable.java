/*
 * Dialog 3 is removed first, then a long toast shows unable_to_get_track_info. Toast needs a
 * looper thread, so this belongs on the main thread.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final AudioplayerActivity activity;
    
    TrackInfoErrorRunnable(final AudioplayerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
