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
    // only the codes -3 and -1 mark a url worth keeping
    if (code != -3 && code != -1)
      return;
    // This overwrites any earlier url; other codes leave it as it was.
    this.activity.lastBadHtml = url;
  }
}
