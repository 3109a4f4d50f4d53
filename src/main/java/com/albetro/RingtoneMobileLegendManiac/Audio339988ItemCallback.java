/*
 * Passes the result of fetching one item's HTML status page back to the activity: a resolved item
 * shows its track info, and two error codes record the failing url on the activity.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio339988ItemCallback implements HtmlFetchTask.ResultListener {
	
	final AudioItem item;
	
	final Audio339988 activity;
	
	Audio339988ItemCallback(final Audio339988 activity
			, final AudioItem item
			) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onItemResolved(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only these two codes keep the url whose status page failed
		switch (code) {
		case HtmlFetchTask.ERROR_HTTP_STATUS:
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
			activity.lastBadHtml = url;
			break;
		}
	}
}
