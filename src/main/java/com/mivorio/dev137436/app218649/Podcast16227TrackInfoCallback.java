/*
 * Handles a track-info result. It copies the item's title and description, takes artist, album and
 * year from the TrackInfo when one is given, refreshes the views, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16227TrackInfoCallback implements InfoCallback {
  final Podcast16227 podcast;
  final AudioItem item;
  
  Podcast16227TrackInfoCallback(Podcast16227 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    podcast.removeDialog(3);
    podcast.clearLoadingState();
    
    podcast.trackTitle = item.title;
    // A null TrackInfo leaves those three fields as empty strings instead of values from an
    // earlier track.
    if (trackInfo != null) {
      podcast.trackArtist = trackInfo.artist;
      podcast.trackAlbum = trackInfo.album;
      podcast.trackYear = trackInfo.year;
    } else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    
    podcast.refreshTrackInfoViews();
    podcast.showingTrackInfo = true;

    podcast.prepareTrackInfoView();
    podcast.showDialog(2);
  }
}
