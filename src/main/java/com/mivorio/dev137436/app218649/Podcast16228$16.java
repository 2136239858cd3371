package com.mivorio.dev137436.app218649;

final class Podcast16228$16 implements TrackInfoListener {

    Podcast16228$16(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast16228.access$4600(podcast);
        podcast.completedItemTitle = this.item.title;

        // A null trackInfo yields empty strings rather than nulls, clearing values left from an
        // earlier completed download.
        if (trackInfo != null) {
            podcast.completedTrackTitle = trackInfo.title;
            podcast.completedTrackArtist = trackInfo.artist;
            podcast.completedTrackAlbum = trackInfo.album;
        } else {
            podcast.completedTrackTitle = "";
            podcast.completedTrackArtist = "";
            podcast.completedTrackAlbum = "";
        }

        // The comment is always empty. Only title, artist and album come from trackInfo.
        podcast.completedTrackComment = "";
        podcast.completedItemFileName = item.fileName;
        Podcast16228.access$4400(podcast);
        podcast.downloadCompleted = true;
        Podcast16228.access$4800(podcast);
        podcast.showDialog(2);
    }

    final Podcast16228 podcast;
    final AudioItem item;
}
