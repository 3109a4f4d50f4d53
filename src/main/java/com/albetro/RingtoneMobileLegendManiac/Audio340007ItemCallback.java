package com.albetro.RingtoneMobileLegendManiac;

/**
 * This keeps the item it was created for, so the resolved track is shown against that item.
 */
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
    public final void onError (final String pBadHtml, final int pResponseCode)
    {
        // Only response codes -3 and -1 keep the returned HTML. All other codes are ignored.
        if (pResponseCode == -3 || pResponseCode == -1) {
            activity.lastBadHtml = pBadHtml;
        }
    }
}
