/*
 * Callback that fills the podcast's track info fields once info for an AudioItem has loaded, then
 * refreshes the views and opens dialog 2; the title and description always come from the item
 * itself.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16226TrackInfoCallback implements InfoCallback
{
	final Podcast16226 podcast;
	final AudioItem item;
	
	Podcast16226TrackInfoCallback(Podcast16226 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        podcast.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty instead of failing, so the dialog still
        // opens with the item's title.
        if(info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.scheduleDismissTrackInfo();
        podcast.showDialog(2);
    }
}
