package com.mivorio.dev137436.app218649;

final class Podcast16228TrackInfoCallback implements InfoCallback {

    Podcast16228TrackInfoCallback(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearGetInfoTask();
        podcast.trackInfoTitle = this.item.title;

        // A null trackInfo yields empty strings rather than nulls, clearing values left from an
        // earlier track.
        if (trackInfo != null) {
            podcast.trackInfoYear = trackInfo.year;
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
        } else {
            podcast.trackInfoYear = "";
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
        }

        // The stream section is always empty. Only artist, album and year come from trackInfo.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.scheduleDismissTrackInfo();
        podcast.showDialog(2);
    }

    final Podcast16228 podcast;
    final AudioItem item;
}
