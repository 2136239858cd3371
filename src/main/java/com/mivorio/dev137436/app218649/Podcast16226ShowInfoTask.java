/*
 * Shows track info for one AudioItem without any fetched TrackInfo. run writes the podcast's
 * trackInfo fields, refreshes its views, then opens dialog 2.
 */
package com.mivorio.dev137436.app218649;

/**
 * Shows dialog 2 with only the item's title and description. All other track info fields are
 * cleared.
 */
final class Podcast16226ShowInfoTask implements Runnable
{
	final Podcast16226 podcast;
	final AudioItem item;
	
	Podcast16226ShowInfoTask(Podcast16226 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        // scheduleDismissTrackInfo runs here, before any field is filled, unlike the callback path
        // where it follows the refresh.
        podcast.scheduleDismissTrackInfo();
        podcast.trackInfoTitle = item.title;
        // Empty strings rather than null overwrite whatever an earlier track left in these fields.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views refresh only after every field is assigned, so they show this item's values.
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
