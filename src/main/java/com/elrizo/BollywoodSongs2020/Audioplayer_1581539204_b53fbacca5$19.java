/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.elrizo.BollywoodSongs2020;

import android.widget.Toast;

final class Audioplayer_1581539204_b53fbacca5$19 implements Runnable
{
 final AudioplayerActivity outer;

 Audioplayer_1581539204_b53fbacca5$19(AudioplayerActivity outer
 )
 {
  this.outer = outer;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
