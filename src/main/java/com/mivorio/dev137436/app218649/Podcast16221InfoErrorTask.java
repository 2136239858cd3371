/*
 * Runnable that, when run, removes dialog id 3 from the Podcast16221 activity and shows a long
 * toast saying track info could not be got.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

/**
 * Show an error creating track info.
 */
final class Podcast16221InfoErrorTask implements Runnable
{
   final Podcast16221 outer;

   Podcast16221InfoErrorTask(Podcast16221 activity)
   {
      outer = activity;
   }

// --------------------- Interface Runnable ---------------------

   @Override
   public final void run()
   {
     outer.removeDialog(3);
     Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
