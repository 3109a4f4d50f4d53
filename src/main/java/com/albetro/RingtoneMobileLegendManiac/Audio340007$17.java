package com.albetro.RingtoneMobileLegendManiac;

final class Audio340007$17 implements TrackInfoListener
{
    final AudioItem val$item;
    final Audio340007 outer;

    Audio340007$17 (final Audio340007 paramAudio, final AudioItem paramAudioItem)
    {
        this.outer = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo (final TrackInfo pInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = val$item.title;
        // With null info, artist, album and year are set to empty strings, never null.
        if (pInfo != null) {
            outer.trackInfoArtist = pInfo.artist;
            outer.trackInfoAlbum = pInfo.album;
            outer.trackInfoYear = pInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        // Views are updated before showDialog so the dialog opens with the new values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
