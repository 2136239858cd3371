package com.mivorio.dev137436.app218649;

/**
 * Runnable that shows the track info dialog for an item, without artist, album or year.
 *
 */
final class TrackInfoUpdater implements Runnable {
	final Podcast16222 owner;
	final AudioItem item;
	
	/**
	 * Constructor
	 */
	TrackInfoUpdater(Podcast16222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are set. TrackInfoCallback prepares it
		// after refreshing the views.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
