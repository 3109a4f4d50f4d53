package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034ItemCallback implements HtmlFetchTask.ResultListener {
    final Audio340034 activity;
    final AudioItem item;

    Audio340034ItemCallback(final Audio340034 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the url in lastBadHtml. Every other code is ignored, and
        // falling into default does nothing.
        switch (code) {
            case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
            case HtmlFetchTask.ERROR_HTTP_STATUS:
                this.activity.lastBadHtml = url;
            default:
        }
    }

    @Override
    public final void onItemResolved(final StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
