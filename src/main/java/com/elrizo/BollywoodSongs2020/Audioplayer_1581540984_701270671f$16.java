/*
 * Data callback tied to one activity and one audio item: a result is passed on together with that
 * item to onItemResult, and some errors set the activity's trackInfoError.
 */
package com.elrizo.BollywoodSongs2020;

final class Audioplayer_1581540984_701270671f$16
  implements DataSource.DataCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  Audioplayer_1581540984_701270671f$16(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ItemResult paramItemResult) {
    this.this$0.onItemResult(this.val$item, paramItemResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 replace trackInfoError. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.trackInfoError = paramString;
    }
  }
}
