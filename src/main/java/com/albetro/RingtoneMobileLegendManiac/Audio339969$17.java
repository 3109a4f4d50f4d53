package com.albetro.RingtoneMobileLegendManiac;

final class Audio339969$17
implements InfoCallback {
    final Audio339969 activity;
    final AudioItem item;

    Audio339969$17(Audio339969 audio339969, AudioItem audioItem) {
        this.activity = audio339969;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        this.activity.removeDialog(3);
        Audio339969.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        Audio339969.access$4900(this.activity);
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        Audio339969.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
