package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034ItemCallback implements HtmlFetchTask.ResultListener {
    final Audio340034 activity;
    final AudioItem item;

    Audio340034ItemCallback(final Audio340034 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Every other code is ignored, and
        // falling into default does nothing.
        switch (code) {
            case -1:
            case -3:
                this.activity.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onItemResolved(final StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
