/*
 * Runnable that drops dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio339997ErrorRunnable
  implements Runnable
{
  final Audio339997 activity;

  Audio339997ErrorRunnable(Audio339997 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
