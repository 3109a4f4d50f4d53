package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

final class Audio340009ErrorRunnable
					implements Runnable {
	final Audio340009 activity;

	Audio340009ErrorRunnable(Audio340009 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Closes the progress dialog and shows a long toast instead of the info dialog.
		activity.removeDialog(Audio340009.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
