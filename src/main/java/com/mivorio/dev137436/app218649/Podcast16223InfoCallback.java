/*
 * Receives track info loaded for one audio item and copies it into the owner's track-info fields,
 * using empty strings for artist, album and year when info is null. Before filling the fields it
 * removes dialog 3 and ends the request; afterwards it rebuilds the info layout and shows dialog
 * 2.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16223InfoCallback implements InfoCallback {
	private final Podcast16223 owner;
	private final AudioItem item;

	Podcast16223InfoCallback(Podcast16223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.endTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.ensureImageUrl();
		owner.showingTrackInfo = true;
		owner.ensureInfoLayout();
		owner.showDialog(2);
	}
}
