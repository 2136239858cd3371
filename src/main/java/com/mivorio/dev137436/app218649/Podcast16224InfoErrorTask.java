/*
 * Handles a failed track-info lookup: run removes dialog 3 on the Podcast16224 and shows a long
 * toast instead of any info dialog.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16224InfoErrorTask
    implements Runnable
{

    Podcast16224InfoErrorTask(Podcast16224 podcast16224)
    {
        podcast = podcast16224;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The podcast also serves as the Toast's Context.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast16224 podcast;
}
