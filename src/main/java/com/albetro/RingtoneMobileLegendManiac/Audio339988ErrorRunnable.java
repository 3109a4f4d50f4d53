package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

/**
 * Removes GETTING_TRACK_INFO_DIALOG and shows a long toast when track info cannot be fetched.
 */
final class Audio339988ErrorRunnable implements Runnable {
	
	final Audio339988 activity;
	
	Audio339988ErrorRunnable(final Audio339988 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio339988.GETTING_TRACK_INFO_DIALOG);
		
		Toast.makeText(
				activity
				, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG
				).show();
	}
}
