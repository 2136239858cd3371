/*
 * Callback that receives looked-up TrackInfo for an AudioItem, copies it with the item's title and
 * description into the Podcast16221 activity, and replaces dialog 3 with the track-info dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16221TrackInfoCallback implements InfoCallback
{
// ------------------------------ FIELDS ------------------------------

  private final AudioItem item;

  final Podcast16221 outer;

// --------------------------- CONSTRUCTORS ---------------------------

  Podcast16221TrackInfoCallback(Podcast16221 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

// --------------------- Interface InfoCallback ---------------------

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.clearGetInfoTask();
    outer.trackInfoTitle = item.title;
    // With a null trackInfo, artist, album and year become empty strings, so values from an
    // earlier track are not shown.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Every trackInfo field for this item is assigned before saveTrackInfoData is called; moving
    // the call up would run it on older values.
    outer.saveTrackInfoData();
    outer.showingTrackInfo = true;
    outer.scheduleDismissTrackInfo();
    outer.showDialog(2);
  }
}
