/*
 * When track details for one audio item arrive, copies the item's title and description and the
 * details' artist, album and year into the activity's track-info fields, then swaps dialog 3 for
 * dialog 2.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio339997InfoCallback
  implements TrackInfoListener
{
  final Audio339997 activity;
  final AudioItem item;

  Audio339997InfoCallback(Audio339997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo details)
  {
    this.activity.removeDialog(3);
    this.activity.loaderTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without details, the artist, album and year are cleared so values from a previous item do
    // not show.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Each item shown starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    // The dialog is shown last, after every field it displays has been set.
    this.activity.showDialog(2);
  }
}
