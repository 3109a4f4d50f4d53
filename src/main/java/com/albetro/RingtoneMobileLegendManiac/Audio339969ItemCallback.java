package com.albetro.RingtoneMobileLegendManiac;

/**
 * Binds the activity and item at creation, so the result is applied to the item that was
 * requested.
 */
final class Audio339969ItemCallback
implements HtmlFetchTask.ResultListener {
    final Audio339969 activity;
    final AudioItem item;

    Audio339969ItemCallback(Audio339969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResolved(StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the url. Any other code leaves the previous lastBadHtml in
        // place.
        if (code == HtmlFetchTask.ERROR_HTTP_STATUS || code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) this.activity.lastBadHtml = url;
    }
}
