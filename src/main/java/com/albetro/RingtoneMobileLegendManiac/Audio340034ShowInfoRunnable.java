/*
 * Shows dialog 2 of Audio340034 for an item without fetched track details. It removes dialog 3 and
 * clears the track info task and pending item. The title and description come from the item, and
 * the other info fields are emptied so nothing from an earlier item shows. The scroll is then
 * reset to 0 before the dialog opens.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034ShowInfoRunnable implements Runnable {
    final Audio340034 activity;
    final AudioItem item;

    Audio340034ShowInfoRunnable(final Audio340034 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // This runs before the track fields are set, unlike the TrackInfoListener path where it
        // runs after showingTrackInfo.
        this.activity.gettingTrackInfoItem = null;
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
