package com.albetro.RingtoneMobileLegendManiac;

/**
 * This keeps the item it was created for, so the resolved track is shown against that item.
 */
final class Audio340007$16 implements HtmlFetchTask.ResultListener
{
    final AudioItem val$item;
    final Audio340007 outer;

    Audio340007$16 (final Audio340007 paramAudio, final AudioItem paramAudioItem)
    {
        this.outer = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onItemResolved (final StreamMetadata pResolvedItem)
    {
        outer.showTrackInfo(val$item,pResolvedItem);
    }

    @Override
    public final void onError (final String pBadHtml, final int pResponseCode)
    {
        // Only response codes -3 and -1 keep the returned HTML. All other codes are ignored.
        if (pResponseCode == -3 || pResponseCode == -1) {
            outer.lastBadHtml = pBadHtml;
        }
    }
}
