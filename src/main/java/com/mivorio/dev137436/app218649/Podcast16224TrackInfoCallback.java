/*
 * Fills Podcast16224's track-info fields for one AudioItem once loading ends, then shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or become empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16224TrackInfoCallback implements InfoCallback
{

    Podcast16224TrackInfoCallback(Podcast16224 podcast16224, AudioItem audioitem)
    {
        podcast = podcast16224;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending info task cleared before any field is changed.
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Views are refreshed only after every field has been set, so they never show a mix of old
        // and new values.
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.scheduleDismissTrackInfo();
        podcast.showDialog(2);
    }

    final Podcast16224 podcast;
    final AudioItem item;
}
