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
		gRef.resetTrackInfo();
		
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
		
		gRef.refreshTrackInfoViews();
		
		gRef.showingTrackInfo = true;
		gRef.prepareTrackInfoDialog();
		gRef.showDialog(2);
	}
}
