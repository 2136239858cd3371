/*
 * Handles a failed track-info lookup: run removes dialog 3 on the Podcast16228 and shows a long
 * toast, with no dialog 2.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16228InfoErrorTask implements Runnable {
    final Podcast16228 podcast;

    Podcast16228InfoErrorTask(Podcast16228 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
