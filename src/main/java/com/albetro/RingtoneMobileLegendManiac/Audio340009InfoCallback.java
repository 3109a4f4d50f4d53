package com.albetro.RingtoneMobileLegendManiac;

final class Audio340009InfoCallback
					implements com.albetro.RingtoneMobileLegendManiac.TrackInfoListener {
	final AudioItem item;
	final Audio340009 activity;

	Audio340009InfoCallback(Audio340009 ac, AudioItem itm) {
		activity = ac;
		item = itm;
	}

	@Override
	public final void onTrackInfo(com.albetro.RingtoneMobileLegendManiac.TrackInfo ti) {
		// The progress dialog is closed and the lookup forgotten before dialog 2 opens.
		activity.removeDialog(3);
		activity.trackLoadTask = null;
		activity.trackInfoTitle = item.title;
		// Without track info the fields are blanked, so only title and description show.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
