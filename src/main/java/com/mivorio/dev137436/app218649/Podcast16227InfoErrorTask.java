/*
 * Shows failure feedback: it removes dialog 3 from the podcast and displays a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev137436.app218649;

import android.widget.Toast;

final class Podcast16227InfoErrorTask implements Runnable {
  final Podcast16227 podcast;
  
  Podcast16227InfoErrorTask(Podcast16227 podcast) {
    this.podcast = podcast;
  }
  
  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
