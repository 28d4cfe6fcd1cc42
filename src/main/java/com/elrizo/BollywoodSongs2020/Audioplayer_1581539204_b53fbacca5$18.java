/*
 * Shows the track-info dialog with only the item's title and URL, leaving album, artist, genre and
 * comment empty.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539204_b53fbacca5$18 implements Runnable
{
 final AudioplayerActivity outer;
 final AudioItem item;

 Audioplayer_1581539204_b53fbacca5$18(AudioplayerActivity outer
 , AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  outer.resetTrackInfo();
  // Unlike the track-info callback, this prepares the dialog before the fields are filled.
  outer.prepareTrackInfoDialog();
  outer.infoTitle = item.title;
  outer.infoAlbum = "";
  outer.infoArtist = "";
  outer.infoGenre = "";
  outer.infoComment = "";
  outer.infoUrl = item.url;
  outer.updateTrackInfo();
  outer.trackInfoReady = true;
  outer.showDialog(2);
 }
}
