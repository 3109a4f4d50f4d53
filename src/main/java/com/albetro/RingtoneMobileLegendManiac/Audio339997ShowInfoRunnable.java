package com.albetro.RingtoneMobileLegendManiac;

/**
 * Fallback when no details arrive: shows dialog 2 with only the item's title and description, all other
 * fields empty.
 */
final class Audio339997ShowInfoRunnable
  implements Runnable
{
  final Audio339997 activity;
  final AudioItem item;

  Audio339997ShowInfoRunnable(Audio339997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run()
  {
    this.activity.removeDialog(3);
    this.activity.loaderTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
