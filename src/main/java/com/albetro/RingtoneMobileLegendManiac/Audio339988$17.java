package com.albetro.RingtoneMobileLegendManiac;

/**
 * Clears the earlier track's fields before filling them in. A null trackInfo leaves artist, album
 * and year empty rather than stale, and shoutcast is always cleared.
 */
final class Audio339988$17 implements TrackInfoListener {
	
	final AudioItem item;
	
	final Audio339988 gRef;
	
	Audio339988$17(final Audio339988 gRef
			, final AudioItem item
			) {
		this.gRef = gRef;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		gRef.removeDialog(3);
		gRef.loaderTask = null;
		
		gRef.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			gRef.trackInfoArtist = trackInfo.artist;
			gRef.trackInfoAlbum = trackInfo.album;
			gRef.trackInfoYear = trackInfo.year;
		} else {
			gRef.trackInfoArtist = "";
			gRef.trackInfoAlbum = "";
			gRef.trackInfoYear = "";
		}
		
		gRef.trackInfoShoutcast = "";
		gRef.trackInfoDescription = item.description;
		
		gRef.infoScrollY = 0;
		
		gRef.showingTrackInfo = true;
		gRef.pendingItem = null;
		gRef.showDialog(2);
	}
}
