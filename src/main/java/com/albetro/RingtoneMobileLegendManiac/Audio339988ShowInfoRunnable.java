package com.albetro.RingtoneMobileLegendManiac;

/**
 * Fallback that shows TRACK_INFO_DIALOG with only the title and description. Here the dialog is prepared
 * before the fields are set.
 */
final class Audio339988ShowInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio339988 activity;
	
	Audio339988ShowInfoRunnable(final Audio339988 activity
			, final AudioItem item
			) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio339988.GETTING_TRACK_INFO_DIALOG);
		activity.loaderTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.infoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio339988.TRACK_INFO_DIALOG);
	}
}
