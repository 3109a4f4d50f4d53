/*
 * Removes dialog 3 of the held Audio340034 activity, then shows a long toast on it with the
 * unable_to_get_track_info string.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio340034ErrorRunnable implements Runnable {
    final Audio340034 activity;

    Audio340034ErrorRunnable(final Audio340034 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
