/*
 * Runnable run when track info cannot be fetched: it closes the activity's progress dialog, then
 * reports the failure.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio339969ErrorRunnable
implements Runnable {
    final Audio339969 activity;

    Audio339969ErrorRunnable(Audio339969 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The dialog is removed rather than dismissed, so the next showDialog for this id builds a
        // fresh instance.
        this.activity.removeDialog(Audio339969.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
