/*
 * Download listener for one AudioItem: when all downloads finish, it hands the resulting TrackInfo
 * to the podcast's showTrackInfo, and status reports with code -3 or -1 record their url in
 * lastHtml.
 */
package com.mivorio.dev137436.app218649;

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
    public final void onStatus(String url, int code)
    {
        switch(code)
        {
        // Only -3 and -1 store the url in lastHtml. Every other code is ignored.
        case -3:
        case -1:
            podcast.lastHtml = url;
            break;
        default:
            break;
        }
    }
}
