package com.albetro.RingtoneMobileLegendManiac;

/**
 * Forwards a resolved stream to the activity and keeps the url of some failed fetches in lastBadHtml.
 */
final class Audio339997ItemCallback
  implements HtmlFetchTask.ResultListener
{
  final Audio339997 activity;
  final AudioItem item;

  Audio339997ItemCallback(Audio339997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onItemResolved(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public void onError(String url, int code)
  {
    // only these two codes mark a url worth keeping
    if (code != HtmlFetchTask.ERROR_HTTP_STATUS && code != HtmlFetchTask.ERROR_NOT_STATUS_PAGE)
      return;
    // This overwrites any earlier url; other codes leave it as it was.
    this.activity.lastBadHtml = url;
  }
}
