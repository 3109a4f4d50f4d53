package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio340009ErrorRunnable
					implements Runnable {
	final Audio340009 activity;

	Audio340009ErrorRunnable(Audio340009 ac) {
		activity = ac;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
