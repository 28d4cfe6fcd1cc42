package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$18
  implements Runnable
{
  final AudioplayerActivity outerInstance;
  final AudioItem item;

  Audioplayer_1581540984_701270671f$18(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outerInstance = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no metadata: only title and path come from the item. Unlike the track info
    // callback, prepareTrackInfoDialog runs here before the fields are set.
    this.outerInstance.removeDialog(3);
    this.outerInstance.resetTrackInfo();
    this.outerInstance.prepareTrackInfoDialog();
    this.outerInstance.infoTitle = item.title;
    this.outerInstance.infoArtist = "";
    this.outerInstance.infoAlbum = "";
    this.outerInstance.infoGenre = "";
    this.outerInstance.infoComment = "";
    this.outerInstance.infoUrl = item.url;
    this.outerInstance.updateTrackInfo();
    this.outerInstance.trackInfoReady = true;
    this.outerInstance.showDialog(2);
  }
}
