package com.mivorio.dev137436.app218649;

/**
 * Custom PlaylistListener for track info callbacks.
 *
 */
final class TrackInfoLoadListener implements MetadataFetchTask.PlaylistListener {
	final Podcast16222 owner;
	final AudioItem item;
	
	/**
	 * Constructor.
	 */
	TrackInfoLoadListener(Podcast16222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onAllDownloadsDone(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onStatus(String url, int code) {
		// Only codes -3 and -1 store the url. Any other code leaves the previous lastBadHtml
		// unchanged.
		switch (code) {
		// keep the url for these statuses
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			// do nothing
		}
	}
}
