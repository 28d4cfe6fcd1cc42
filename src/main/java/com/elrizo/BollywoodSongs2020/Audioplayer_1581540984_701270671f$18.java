package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$18
  implements Runnable
{
  final Audioplayer_1581540984_701270671f outerInstance;
  final AudioItem item;

  Audioplayer_1581540984_701270671f$18(Audioplayer_1581540984_701270671f paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outerInstance = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no metadata: only title and path come from the item. Unlike the track info
    // callback, access$5500 runs here before the fields are set.
    this.outerInstance.removeDialog(3);
    Audioplayer_1581540984_701270671f.access$5300(this.outerInstance);
    Audioplayer_1581540984_701270671f.access$5500(this.outerInstance);
    this.outerInstance.trackInfoTitle = item.title;
    this.outerInstance.trackInfoArtist = "";
    this.outerInstance.trackInfoAlbum = "";
    this.outerInstance.trackInfoGenre = "";
    this.outerInstance.trackInfoComment = "";
    this.outerInstance.trackInfoPath = item.path;
    Audioplayer_1581540984_701270671f.access$5100(this.outerInstance);
    this.outerInstance.showTrackInfo = true;
    this.outerInstance.showDialog(2);
  }
}
