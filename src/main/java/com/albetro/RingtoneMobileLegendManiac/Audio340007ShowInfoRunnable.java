/*
 * Opens the Audio340007 track-info dialog for an item without fetched details. It drops the
 * progress dialog, the load task and the pending item, takes the title and description from the
 * item, and empties artist, album, year and shoutcast. It then resets the scroll so the dialog
 * starts at the top.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340007ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio340007 activity;

    Audio340007ShowInfoRunnable (final Audio340007 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio340007.DIALOG_GETTING_TRACK_INFO);
        activity.forgetTrackLoadTask();
        activity.forgetPendingItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio340007.DIALOG_TRACK_INFO);
    }
}
