package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio340007$19 implements Runnable {
    final Audio340007 outer;

    Audio340007$19 (final Audio340007 paramAudio)
    {
        this.outer = paramAudio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
