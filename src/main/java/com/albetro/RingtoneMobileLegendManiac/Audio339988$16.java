package com.albetro.RingtoneMobileLegendManiac;

/**
 * Callback tied to one AudioItem. It passes the resolved result back to the activity together with
 * that item.
 */
final class Audio339988$16 implements OnlineInfoTask.ItemCallback {
	
	final AudioItem item;
	
	final Audio339988 gRef;
	
	Audio339988$16(final Audio339988 gRef
			, final AudioItem item
			) {
		this.gRef = gRef;
		this.item = item;
	}
	
	@Override
	public final void onItemResolved(final ResolvedItem resolvedItem) {
		gRef.showTrackInfo(item, resolvedItem);
	}
	
	@Override
	public final void onResult(final String html, final int resultCode) {
		// Only result codes -3 and -1 keep the received HTML
		switch (resultCode) {
		case -3:
		case -1:
			gRef.lastBadHtml = html;
			break;
		}
	}
}
