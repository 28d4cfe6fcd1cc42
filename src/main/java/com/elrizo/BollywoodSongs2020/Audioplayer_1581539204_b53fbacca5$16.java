/*
 * Passes a data-source result for an item on to the activity; on error codes -3 or -1 it stores
 * the message as the track-info error and ignores any other code.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539204_b53fbacca5$16 implements DataSource.DataCallback
{
 final AudioplayerActivity outer;
 final AudioItem item;

 Audioplayer_1581539204_b53fbacca5$16(AudioplayerActivity outer
 , AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void onResult(ItemResult itemResult)
 {
  outer.onItemResult(item, itemResult);
 }

 @Override
 public final void onError(String message, int code)
 {
  if(code == -3 || code == -1)
   outer.trackInfoError = message;
 }
}
