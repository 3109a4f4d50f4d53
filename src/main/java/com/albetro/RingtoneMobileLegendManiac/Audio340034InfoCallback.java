/*
 * Receives the fetched track details for one item and moves them into the activity's track-info
 * fields. It closes dialog 3, clears the pending-task markers and opens dialog 2 to show the
 * details.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034InfoCallback implements TrackInfoListener {
    final Audio340034 activity;
    final AudioItem item;

    Audio340034InfoCallback(final Audio340034 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's own title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
