/*
 * Shows track info using only the AudioItem's title and description. It clears the artist, album,
 * year and shoutcast fields, refreshes the views, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16227ShowInfoTask implements Runnable {
  final Podcast16227 podcast;
  final AudioItem item;
  
  Podcast16227ShowInfoTask(Podcast16227 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.clearLoadingState();
    
    podcast.prepareTrackInfoView();
    
    podcast.trackTitle = item.title;
    // These fields are set to empty strings so that values from a previously shown track do not
    // stay on screen.
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackInfoViews();
    podcast.showingTrackInfo = true;

    podcast.showDialog(2);
  }
}
