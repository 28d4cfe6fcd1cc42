/*
 * Track info callback for one item that fills the activity's info fields and then shows dialog 2
 * in place of dialog 3. Title and URL come from the item, while artist, album and genre come from
 * the track info, or are empty when it is null.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$17 implements TrackInfoCallback
{
  final AudioplayerActivity outerInstance;
  final AudioItem item;

  Audioplayer_1581540984_701270671f$17(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outerInstance = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outerInstance.removeDialog(3);
    this.outerInstance.resetTrackInfo();
    this.outerInstance.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
      this.outerInstance.infoArtist = paramTrackInfo.artist;
      this.outerInstance.infoAlbum = paramTrackInfo.album;
      this.outerInstance.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outerInstance.infoArtist = "";
      this.outerInstance.infoAlbum = "";
      this.outerInstance.infoGenre = "";
    }
    this.outerInstance.infoComment = "";
    this.outerInstance.infoUrl = item.url;
    this.outerInstance.updateTrackInfo();
    // trackInfoReady is set only once updateTrackInfo has run on the filled fields.
    this.outerInstance.trackInfoReady = true;

    this.outerInstance.prepareTrackInfoDialog();
    this.outerInstance.showDialog(2);
  }
}
