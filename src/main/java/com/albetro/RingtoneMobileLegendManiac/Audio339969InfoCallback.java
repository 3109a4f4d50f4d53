/*
 * Receives the looked-up details for one item and moves the activity from the progress dialog to
 * the info dialog. All of the activity's info fields are filled first, so the dialog shows the new
 * values.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio339969InfoCallback
implements TrackInfoListener {
    final Audio339969 activity;
    final AudioItem item;

    Audio339969InfoCallback(Audio339969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this.activity.removeDialog(Audio339969.DIALOG_GETTING_TRACK_INFO);
        this.activity.forgetTrackLoadTask();
        // The title always comes from the bound item, not from the details.
        this.activity.trackInfoTitle = this.item.title;
        // A null result empties artist, album and year, so values left by an earlier item are not
        // shown.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each new info dialog starts scrolled to the top.
        this.activity.resetTrackInfoScroll();
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.forgetPendingItem();
        this.activity.showDialog(Audio339969.DIALOG_TRACK_INFO);
    }
}
