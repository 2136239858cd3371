package com.mivorio.dev137436.app218649;

final class Podcast16223PlaylistListener implements MetadataFetchTask.PlaylistListener {
	private final Podcast16223 owner;
	private final AudioItem item;

	Podcast16223PlaylistListener(Podcast16223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAllDownloadsDone(TrackInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only status codes -3 and -1 keep the url. Other codes leave lastBadHtml as it
		// was.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
