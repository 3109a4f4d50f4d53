/*
 * Closes the getting-track-info dialog of the Audio340007 activity it holds, then shows a long
 * toast saying the track info could not be got.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio340007ErrorRunnable implements Runnable {
    final Audio340007 activity;

    Audio340007ErrorRunnable (final Audio340007 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio340007.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
