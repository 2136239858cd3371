package com.mivorio.dev137436.app218649;

final class Podcast16228$15 implements Downloader.DownloadListener2 {

    Podcast16228$15(Podcast16228 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Podcast16228.access$2600(this.podcast,
                this.item, result);
    }

    @Override
    public final void onMessage(String message, int responseCode) {
        // Only codes -3 and -1 record the message. Any other code is ignored and leaves an earlier
        // message in place.
        switch (responseCode) {
            case -3:
            case -1:
                this.podcast.downloadErrorMessage = message;
                break;
        }
    }

    final Podcast16228 podcast;
    final AudioItem item;
}
