package com.albetro.RingtoneMobileLegendManiac;

final class Audio340009ItemCallback
					implements HtmlFetchTask.ResultListener {
	final AudioItem item;
	final Audio340009 activity;

	Audio340009ItemCallback(Audio340009 ac, AudioItem itm) {
		activity = ac;
		item = itm;
	}

	@Override
	public final void onItemResolved(StreamMetadata ri) {
		activity.showTrackInfoDialog(item, ri);
	}

	@Override
	public final void onError(String s, int code) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = s;
		}
	}
}
