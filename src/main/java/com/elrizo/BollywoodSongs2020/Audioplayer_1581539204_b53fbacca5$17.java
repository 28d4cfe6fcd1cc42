/*
 * Fills the activity's track-info fields when info arrives: it closes dialog 3, resets the fields,
 * takes the title and URL from the item, and takes album, artist and genre from the result, using
 * empty strings when the result is null.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581539204_b53fbacca5$17 implements TrackInfoCallback
{
 final AudioplayerActivity outer;
 final AudioItem item;

 Audioplayer_1581539204_b53fbacca5$17(AudioplayerActivity outer
 , AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
  outer.removeDialog(3);
  outer.resetTrackInfo();
  outer.infoTitle = item.title;
  if(trackInfo != null)
  {
   outer.infoAlbum = trackInfo.album;
   outer.infoArtist = trackInfo.artist;
   outer.infoGenre = trackInfo.genre;
  }
  else
  {
   outer.infoAlbum = "";
   outer.infoArtist = "";
   outer.infoGenre = "";
  }
  outer.infoComment = "";
  outer.infoUrl = item.url;
  outer.updateTrackInfo();
  // The ready flag is set after the fields are filled and before the dialog is prepared and dialog
  // 2 is shown.
  outer.trackInfoReady = true;
  outer.prepareTrackInfoDialog();
  outer.showDialog(2);
 }
}
