/*
 * Fills the owner's track info fields from a loaded result and the chosen item, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app218649;

/**
 * Custom InfoCallback for track info callbacks.
 *
 */
final class TrackInfoCallback implements InfoCallback {
	final Podcast16222 owner;
	final AudioItem item;
	
	TrackInfoCallback(Podcast16222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) { 
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left as empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set, so the views show this item's values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
