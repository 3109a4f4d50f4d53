package com.albetro.RingtoneMobileLegendManiac;

/**
 * Fallback when no details arrive: shows dialog 2 with only the item's title and url, all other
 * fields empty.
 */
final class Audio339997$18
  implements Runnable
{
  final Audio339997 activity;
  final AudioItem item;

  Audio339997$18(Audio339997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio339997.cancelInfoLookup(this.activity);
    Audio339997.refreshViews(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio339997.updateInfoFields(this.activity);
    this.activity.showingInfo = true;
    this.activity.showDialog(2);
  }
}
