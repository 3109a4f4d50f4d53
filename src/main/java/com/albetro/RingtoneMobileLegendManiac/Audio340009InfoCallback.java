/*
 * When track info arrives, closes the progress dialog, forgets the pending lookup and fills the
 * activity's track info fields from the item and the info. Artist, album and year are blanked when
 * the info is null. It then opens the info dialog.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340009InfoCallback
					implements TrackInfoListener {
	final AudioItem item;
	final Audio340009 activity;

	Audio340009InfoCallback(Audio340009 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// The progress dialog is closed and the lookup forgotten before the info dialog opens.
		activity.removeDialog(Audio340009.DIALOG_GETTING_TRACK_INFO);
		activity.trackLoadTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path, and scrolling restarts at the top.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio340009.DIALOG_TRACK_INFO);
	}
}
