package com.albetro.RingtoneMobileLegendManiac;

final class Audio340034$16 implements HtmlFetchTask.ResultListener {
    final Audio340034 activity;
    final AudioItem val$item;

    Audio340034$16(final Audio340034 this$0, final AudioItem val$item) {
        this.activity = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Every other code is ignored, and
        // falling into default does nothing.
        switch (n) {
            case -1:
            case -3:
                this.activity.lastBadHtml = s;
            default:
        }
    }

    @Override
    public final void onItemResolved(final StreamMetadata resolvedItem) {
        this.activity.showTrackInfo(this.val$item, resolvedItem);
    }
}
