/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast blanked, after closing the progress dialog and clearing the pending lookup.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340009ShowInfoRunnable
					implements Runnable {
	final AudioItem item;
	final Audio340009 activity;

	Audio340009ShowInfoRunnable(Audio340009 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio340009.DIALOG_GETTING_TRACK_INFO);
		activity.trackLoadTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio340009.DIALOG_TRACK_INFO);
	}
}
