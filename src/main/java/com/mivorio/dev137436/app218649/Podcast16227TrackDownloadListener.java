package com.mivorio.dev137436.app218649;

final class Podcast16227TrackDownloadListener implements MetadataFetchTask.PlaylistListener {
  final Podcast16227 podcast;
  final AudioItem item;
  
  Podcast16227TrackDownloadListener(Podcast16227 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onAllDownloadsDone(TrackInfo trackInfo) {
    podcast.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onStatus(String url, int code) {
    // Only response codes -3 and -1 store the url on the podcast; all other codes are
    // ignored.
    switch (code) {
      case -3:
      case -1:
        podcast.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
