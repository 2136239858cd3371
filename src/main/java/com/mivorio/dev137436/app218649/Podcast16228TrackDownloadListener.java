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
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the url. Any other code is ignored and leaves an earlier
        // url in place.
        switch (code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = url;
                break;
        }
    }

    final Podcast16228 podcast;
    final AudioItem item;
}
