/*
 * Turns the result of a track info lookup into the activity's info dialog. It closes the progress
 * dialog and clears the lookup task and pending item. It then copies the title and description
 * from the item, and the artist, album and year from the result, using empty strings when the
 * result is null. Finally it resets the scroll and shows the dialog.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio339988InfoCallback implements TrackInfoListener {
	
	final AudioItem item;
	
	final Audio339988 activity;
	
	Audio339988InfoCallback(final Audio339988 activity
			, final AudioItem item
			) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio339988.GETTING_TRACK_INFO_DIALOG);
		activity.loaderTask = null;
		
		activity.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.infoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio339988.TRACK_INFO_DIALOG);
	}
}
