/*
 * Shows track info for one AudioItem without any fetched TrackInfo. run removes dialog 3,
 * overwrites the podcast's trackInfo fields, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16228ShowInfoTask implements Runnable {
    final AudioItem item;
    final Podcast16228 podcast;

    Podcast16228ShowInfoTask(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        podcast.scheduleDismissTrackInfo();
        podcast.trackInfoTitle = item.title;
        // Year, artist, album and shoutcast become empty strings, so no earlier track's values
        // remain.
        podcast.trackInfoYear = "";
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
