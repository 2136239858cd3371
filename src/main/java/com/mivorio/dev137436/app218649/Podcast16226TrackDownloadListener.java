package com.mivorio.dev137436.app218649;

/**
 * Passes fetched metadata to the podcast, and records the content type for some response codes.
 */
final class Podcast16226TrackDownloadListener implements MetadataFetchTask.PlaylistListener
{
	final Podcast16226 podcast;
	final AudioItem item;
	
	Podcast16226TrackDownloadListener(Podcast16226 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onAllDownloadsDone(TrackInfo trackInfo)
    {
    	podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String contentType, int responseCode)
    {
        switch(responseCode)
        {
        // Only -3 and -1 store the content type in lastHtml. Every other code is ignored.
        case -3:
        case -1:
            podcast.lastHtml = contentType;
            break;
        default:
            break;
        }
    }
}
