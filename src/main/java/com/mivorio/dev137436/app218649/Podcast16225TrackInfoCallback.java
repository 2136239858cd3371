/*
 * When track info arrives, closes dialog 3, fills Podcast16225's track-info fields and shows
 * dialog 2. The title and description come from the AudioItem; artist, album and year come from
 * the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev137436.app218649;

final class Podcast16225TrackInfoCallback implements InfoCallback
{
	final Podcast16225 podcast;
	final AudioItem item;
	
	Podcast16225TrackInfoCallback(Podcast16225 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo i)
	    {
	    	podcast.removeDialog(3);
	    	podcast.clearGetInfoTask();		
	    	
	  		podcast.trackInfoTitle = item.title;	    	
	    	if (i != null) {	    		
	    		podcast.trackInfoArtist = i.artist;
	    		podcast.trackInfoAlbum = i.album;
	    		podcast.trackInfoYear = i.year;	    		
	    	} else {
	    		podcast.trackInfoArtist = "";
	    		podcast.trackInfoAlbum = "";
	    		podcast.trackInfoYear = "";	    		
	    	}
	    	podcast.trackInfoShoutcast = "";
	    	podcast.trackInfoDescription = item.description;
	    	
	    	podcast.refreshTrackInfoViews();	   	
	    	podcast.showingTrackInfo = true;
			
			// This is called only after the fields are filled and the views refreshed.
			podcast.scheduleDismissTrackInfo();
			podcast.showDialog(2);
	    }
}
