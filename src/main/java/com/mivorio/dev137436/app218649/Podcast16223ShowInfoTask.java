/*
 * Shows track info built only from the item. It removes dialog 3 and ends the request, then fills
 * title and description from the item, leaves the other fields blank, and shows dialog 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16223ShowInfoTask implements Runnable {
	private final Podcast16223 owner;
	private final AudioItem item;

	Podcast16223ShowInfoTask(Podcast16223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endTrackInfoRequest();
		owner.ensureInfoLayout();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.ensureImageUrl();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
