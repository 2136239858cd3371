package com.mivorio.dev137436.app218649;

/**
 * Download listener for a track of Podcast16221.
 */

final class Podcast16221TrackDownloadListener implements MetadataFetchTask.PlaylistListener
{
// ------------------------------ FIELDS ------------------------------

  private final AudioItem item;

  /**
   * Track results are forwarded to this activity together with the item this listener was built
   * for.
   */
  final Podcast16221 outer;

// --------------------------- CONSTRUCTORS ---------------------------

  Podcast16221TrackDownloadListener(Podcast16221 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

// --------------------- Interface PlaylistListener ---------------------

/**
  * Called when all downloads associated with a track are done.
  * @param trackInfo Track info.
  */
 @Override
 public final void onAllDownloadsDone(TrackInfo trackInfo)
 {
   outer.OnTrackDownloadListener_onAllDownloadsDone(item, trackInfo);
 }

 @Override
 public final void onStatus(String url, int code)
 {
   // status codes -3 and -1 carry a url that is kept
   switch (code) {
     // Only these two codes store their url. Every other code is ignored and leaves
     // lastBadHtml unchanged.
     case -3:
     case -1:
       outer.lastBadHtml = url;
       break;
   }
 }

}
