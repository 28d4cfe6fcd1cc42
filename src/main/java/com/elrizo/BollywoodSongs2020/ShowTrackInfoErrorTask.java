/*
 * Runnable that closes the track-info progress dialog (id 3) and shows a long toast saying the
 * track info could not be fetched.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final AudioplayerActivity audioPlayer;

    ShowTrackInfoErrorTask(AudioplayerActivity audioPlayer) {
        this.audioPlayer = audioPlayer;
        }


        @Override
        public final void run() {
        // progress dialog shown while the track info is fetched
        audioPlayer.removeDialog(3);

        // The activity serves as the toast's context.
        Toast.makeText(audioPlayer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
