package com.albetro.RingtoneMobileLegendManiac;

final class Audio340007$18 implements Runnable {
    final AudioItem val$item;
    final Audio340007 outer;

    Audio340007$18 (final Audio340007 paramAudio, final AudioItem paramAudioItem)
    {
        this.outer = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
