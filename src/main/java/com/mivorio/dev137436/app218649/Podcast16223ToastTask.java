/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16223ToastTask implements Runnable {
	private final Podcast16223 owner;

	Podcast16223ToastTask(Podcast16223 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
