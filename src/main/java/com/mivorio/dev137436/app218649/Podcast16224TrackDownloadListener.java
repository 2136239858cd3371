/*
 * Passes metadata-fetch callbacks for one AudioItem on to its Podcast16224: completion shows the
 * track info, and status codes -3 and -1 store the url in lastBadHtml.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16224TrackDownloadListener implements MetadataFetchTask.PlaylistListener
{

    Podcast16224TrackDownloadListener(Podcast16224 podcast16224, AudioItem audioitem)
    {
        podcast = podcast16224;
        item = audioitem;
    }

    @Override
    public final void onAllDownloadsDone(TrackInfo trackinfo)
    {
        podcast.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other error codes are
        // ignored.
        switch (code)
        {
        case -3:
        case -1:
            podcast.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    /**
     * Both are fixed at construction, so every callback acts on the same screen and item.
     */
    final Podcast16224 podcast;
    final AudioItem item;
}
