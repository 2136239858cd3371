/*
 * Closes dialog 3 on the given Podcast16225 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16225InfoErrorTask implements Runnable
{
	final Podcast16225 podcast;
	
	Podcast16225InfoErrorTask(Podcast16225 podcast)
	{
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run()
	    {						
		        podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
}
