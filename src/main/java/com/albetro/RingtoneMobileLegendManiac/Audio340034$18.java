package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034$18 implements Runnable {
    final Audio340034 activity;
    final AudioItem val$item;

    Audio340034$18(final Audio340034 this$0, final AudioItem val$item) {
        this.activity = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // This runs before the track fields are set, unlike the TrackInfoListener path where it
        // runs after showingTrackInfo.
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.val$item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
