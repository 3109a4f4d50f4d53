package com.albetro.RingtoneMobileLegendManiac;

/**
 * Callback tied to one AudioItem. It passes the resolved result back to the activity together with
 * that item.
 */
final class Audio339988$16 implements HtmlFetchTask.ResultListener {
	
	final AudioItem item;
	
	final Audio339988 gRef;
	
	Audio339988$16(final Audio339988 gRef
			, final AudioItem item
			) {
		this.gRef = gRef;
		this.item = item;
	}
	
	@Override
	public final void onItemResolved(final StreamMetadata resolvedItem) {
		gRef.showTrackInfo(item, resolvedItem);
	}
	
	@Override
	public final void onError(final String html, final int resultCode) {
		// Only result codes -3 and -1 keep the received HTML
		switch (resultCode) {
		case -3:
		case -1:
			gRef.lastBadHtml = html;
			break;
		}
	}
}
