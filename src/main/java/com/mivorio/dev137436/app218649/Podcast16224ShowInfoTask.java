/*
 * Runnable that shows track info built only from the AudioItem's title and description, closing
 * dialog 3 and clearing the get-info task before it opens dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16224ShowInfoTask
    implements Runnable
{

    Podcast16224ShowInfoTask(Podcast16224 podcast16224, AudioItem audioitem)
    {
        podcast = podcast16224;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        podcast.scheduleDismissTrackInfo();
        podcast.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left over from an earlier
        // track are not shown.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast16224 podcast;
    final AudioItem item;
}
