/*
 * Passes an HtmlFetchTask result for one item to the activity: resolved metadata opens the track
 * info dialog, and certain errors record the url in lastBadHtml.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340009ItemCallback
					implements HtmlFetchTask.ResultListener {
	final AudioItem item;
	final Audio340009 activity;

	Audio340009ItemCallback(Audio340009 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onItemResolved(StreamMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}

	@Override
	public void onError(String url, int code) {
		// Only these two codes keep the url; other errors are ignored.
		if (code == HtmlFetchTask.ERROR_HTTP_STATUS || code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
