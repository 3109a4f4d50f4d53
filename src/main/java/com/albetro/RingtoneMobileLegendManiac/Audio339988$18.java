package com.albetro.RingtoneMobileLegendManiac;

/**
 * Fallback that shows dialog 2 with only the title and description. Here the dialog is prepared
 * before the fields are set.
 */
final class Audio339988$18 implements Runnable {
	
	final AudioItem item;
	
	final Audio339988 gRef;
	
	Audio339988$18(final Audio339988 gRef
			, final AudioItem item
			) {
		this.gRef = gRef;
		this.item = item;
	}
	
	@Override
	public final void run() {
		gRef.removeDialog(3);
		gRef.loaderTask = null;
		gRef.pendingItem = null;
		
		gRef.trackInfoTitle = item.title;
		gRef.trackInfoArtist = "";
		gRef.trackInfoAlbum = "";
		gRef.trackInfoYear = "";
		gRef.trackInfoShoutcast = "";
		gRef.trackInfoDescription = item.description;
		
		gRef.infoScrollY = 0;
		
		gRef.showingTrackInfo = true;
		gRef.showDialog(2);
	}
}
