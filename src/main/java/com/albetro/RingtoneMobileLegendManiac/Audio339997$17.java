package com.albetro.RingtoneMobileLegendManiac;

/**
 * Fills the info fields from the item and the looked-up details, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio339997$17
  implements InfoCallback
{
  final Audio339997 activity;
  final AudioItem item;

  Audio339997$17(Audio339997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.activity.removeDialog(3);
    Audio339997.cancelInfoLookup(this.activity);
    this.activity.infoTitle = this.item.title;
    // Without details, the artist, album and genre are cleared so values from a previous item do
    // not show.
    if (details != null)
    {
      this.activity.infoArtist = details.artist;
      this.activity.infoAlbum = details.album;
      this.activity.infoGenre = details.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    // The fields must be set before this call and before showDialog so the dialog shows the new
    // values.
    Audio339997.updateInfoFields(this.activity);
    this.activity.showingInfo = true;
    Audio339997.refreshViews(this.activity);
    this.activity.showDialog(2);
  }
}
