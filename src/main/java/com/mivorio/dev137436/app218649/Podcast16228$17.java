package com.mivorio.dev137436.app218649;

final class Podcast16228$17 implements Runnable {
    final AudioItem item;
    final Podcast16228 podcast;

    Podcast16228$17(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast16228.access$4600(podcast);
        Podcast16228.access$4800(podcast);
        podcast.completedItemTitle = item.title;
        podcast.completedTrackTitle = "";
        podcast.completedTrackArtist = "";
        podcast.completedTrackAlbum = "";
        podcast.completedTrackComment = "";
        podcast.completedItemFileName = item.fileName;
        Podcast16228.access$4400(podcast);
        podcast.downloadCompleted = true;
        podcast.showDialog(2);
    }
}
