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
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
