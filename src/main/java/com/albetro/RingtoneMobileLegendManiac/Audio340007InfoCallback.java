/*
 * Fills an Audio340007 activity's track-info fields from an item and its looked-up TrackInfo, then
 * swaps the loading dialog for the track-info dialog.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340007InfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio340007 activity;

    Audio340007InfoCallback (final Audio340007 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (final TrackInfo pInfo)
    {
        activity.removeDialog(Audio340007.DIALOG_GETTING_TRACK_INFO);
        activity.forgetTrackLoadTask();
        activity.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so values from an earlier track do not
        // show.
        if (pInfo != null) {
            activity.trackInfoArtist = pInfo.artist;
            activity.trackInfoAlbum = pInfo.album;
            activity.trackInfoYear = pInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A bundled or remote track has no stream status, so this field is always emptied here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset before showDialog so the new dialog opens at the top.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.forgetPendingItem();
        activity.showDialog(Audio340007.DIALOG_TRACK_INFO);
    }
}
