/*
 * Handles a failed track-info lookup: run removes dialog 3 on the Podcast16226 and shows a long
 * toast, with no dialog 2.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16226InfoErrorTask implements Runnable
{
	final Podcast16226 podcast;
	
	Podcast16226InfoErrorTask(Podcast16226 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The podcast also serves as the Toast's Context.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
