/*
 * Failure path for track info: it drops dialog 3 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1581540984_701270671f$19
  implements Runnable
{
  final AudioplayerActivity outerInstance;

  Audioplayer_1581540984_701270671f$19(AudioplayerActivity paramAudioplayer)
  {
    this.outerInstance = paramAudioplayer;
  }

  @Override
  public final void run() {
    this.outerInstance.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
