/*
 * Runnable that shows info for one AudioItem without any metadata lookup: it removes dialog 3,
 * fills the activity's track-info fields from the item, and opens dialog 2.
 */
package com.mivorio.dev137436.app218649;

/**
 * Show track info.
 */

final class Podcast16221ShowInfoTask implements Runnable
{
// ------------------------------ FIELDS ------------------------------

  private final AudioItem item;

  final Podcast16221 outer;

// --------------------------- CONSTRUCTORS ---------------------------

  Podcast16221ShowInfoTask(Podcast16221 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

// --------------------- Interface Runnable ---------------------

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearGetInfoTask();
    outer.scheduleDismissTrackInfo();
    outer.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings so that values from a previously
    // shown track do not carry over.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.saveTrackInfoData();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
