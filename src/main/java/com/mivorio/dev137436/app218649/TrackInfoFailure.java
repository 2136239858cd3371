package com.mivorio.dev137436.app218649;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get track info.
 *
 */
final class TrackInfoFailure implements Runnable {
	final Podcast16222 owner;
	
	/**
	 * Constructor.
	 */
	TrackInfoFailure(Podcast16222 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes the same dialog as the success paths, then shows the failure message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
