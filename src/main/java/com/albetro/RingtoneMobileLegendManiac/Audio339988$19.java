package com.albetro.RingtoneMobileLegendManiac;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio339988$19 implements Runnable {
	
	final Audio339988 gRef;
	
	Audio339988$19(final Audio339988 gRef) {
		this.gRef = gRef;
	}
	
	@Override
	public final void run() {
		gRef.removeDialog(3);
		
		Toast.makeText(
				gRef
				, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG
				).show();
	}
}
