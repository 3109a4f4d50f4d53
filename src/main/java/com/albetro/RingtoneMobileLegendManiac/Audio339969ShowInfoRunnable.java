/*
 * Fallback that closes the progress dialog and shows the info dialog with only the item's title
 * and description. Artist, album, year and stream text are emptied.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio339969ShowInfoRunnable
implements Runnable {
    final Audio339969 activity;
    final AudioItem item;

    Audio339969ShowInfoRunnable(Audio339969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio339969.DIALOG_GETTING_TRACK_INFO);
        // The task and pending item are forgotten before the fields change, which ends the lookup
        // for this item.
        this.activity.forgetTrackLoadTask();
        this.activity.forgetPendingItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio339969.DIALOG_TRACK_INFO);
    }
}
