/*
 * Passes the outcome of an HtmlFetchTask for one AudioItem to an Audio340007 activity: metadata is
 * shown for the item given at construction, and two error codes record the failing url.
 */
package com.albetro.RingtoneMobileLegendManiac;

final class Audio340007ItemCallback implements HtmlFetchTask.ResultListener
{
    final AudioItem item;
    final Audio340007 activity;

    Audio340007ItemCallback (final Audio340007 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResolved (final StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError (final String url, final int code)
    {
        // Only these two codes keep the url. All other codes are ignored.
        if (code == HtmlFetchTask.ERROR_HTTP_STATUS || code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}
