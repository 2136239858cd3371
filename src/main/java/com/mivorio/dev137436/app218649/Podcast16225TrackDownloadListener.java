/*
 * Listener for a metadata fetch: when all downloads finish it hands the item and fetched TrackInfo
 * to showTrackInfo, and it records the url for certain status codes.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16225TrackDownloadListener implements MetadataFetchTask.PlaylistListener
{
	final Podcast16225 podcast;
	final AudioItem item;
	
	Podcast16225TrackDownloadListener(Podcast16225 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onAllDownloadsDone(TrackInfo ti) {					
		podcast.showTrackInfo(item, ti);	
	}

	@Override
	public final void onStatus(String url, int code) {
		// only error types -1 and -3 keep their url
		switch (code) {
			// Each matching code overwrites lastBadHtml, so it holds the most recent such url;
			// other codes leave it as it is.
			case -3:
			case -1:
				podcast.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
