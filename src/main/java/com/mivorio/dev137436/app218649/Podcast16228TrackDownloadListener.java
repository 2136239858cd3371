package com.mivorio.dev137436.app218649;

final class Podcast16228TrackDownloadListener implements MetadataFetchTask.PlaylistListener {

    Podcast16228TrackDownloadListener(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onAllDownloadsDone(TrackInfo result) {
        this.podcast.showTrackInfo(
                this.item, result);
    }

    @Override
    public final void onStatus(String message, int responseCode) {
        // Only codes -3 and -1 record the message. Any other code is ignored and leaves an earlier
        // message in place.
        switch (responseCode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = message;
                break;
        }
    }

    final Podcast16228 podcast;
    final AudioItem item;
}
