package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$16
  implements DataSource.DataCallback
{
  final Audioplayer_1581540984_701270671f this$0;
  final AudioItem val$item;

  Audioplayer_1581540984_701270671f$16(Audioplayer_1581540984_701270671f paramAudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ItemResult paramItemResult) {
    Audioplayer_1581540984_701270671f.access$3300(this.this$0, this.val$item, paramItemResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 replace statusMessage. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.statusMessage = paramString;
    }
  }
}
