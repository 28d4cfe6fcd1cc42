package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$17 implements TrackInfoCallback
{
  final Audioplayer_1581540984_701270671f outerInstance;
  final AudioItem item;

  Audioplayer_1581540984_701270671f$17(Audioplayer_1581540984_701270671f paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outerInstance = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.outerInstance.removeDialog(3);
    Audioplayer_1581540984_701270671f.access$5300(this.outerInstance);
    this.outerInstance.trackInfoTitle = item.title;
    // Without track info, artist, album and genre are blanked instead of keeping the previous
    // track's values.
    if (paramTrackInfo != null)
    {
      this.outerInstance.trackInfoArtist = paramTrackInfo.artist;
      this.outerInstance.trackInfoAlbum = paramTrackInfo.album;
      this.outerInstance.trackInfoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outerInstance.trackInfoArtist = "";
      this.outerInstance.trackInfoAlbum = "";
      this.outerInstance.trackInfoGenre = "";
    }
    // Comment and path are always reset, with path taken from the item.
    this.outerInstance.trackInfoComment = "";
    this.outerInstance.trackInfoPath = item.path;
    Audioplayer_1581540984_701270671f.access$5100(this.outerInstance);
    this.outerInstance.showTrackInfo = true;

    Audioplayer_1581540984_701270671f.access$5500(this.outerInstance);
    this.outerInstance.showDialog(2);
  }
}
