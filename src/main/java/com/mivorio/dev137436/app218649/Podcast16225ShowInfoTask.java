package com.mivorio.dev137436.app218649;

final class Podcast16225ShowInfoTask implements Runnable
{
	
	final Podcast16225 podcast;
	final AudioItem item;
	
	Podcast16225ShowInfoTask(Podcast16225 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;		
	}
	
	/**
	 * Fallback that shows only the title and description. Unlike the callback path,
	 * scheduleDismissTrackInfo runs before the fields are filled.
	 */
	@Override
	public final void run()
	    {						
		        podcast.removeDialog(3);
		        podcast.clearGetInfoTask();
	    		
		        podcast.scheduleDismissTrackInfo();	    	
			
			podcast.trackInfoTitle = item.title;		
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";	    		
	    	podcast.trackInfoShoutcast = "";
	    	podcast.trackInfoDescription = item.description;
	    	
	    	podcast.refreshTrackInfoViews();
	    	podcast.showingTrackInfo = true;
			
	    	podcast.showDialog(2);
	    }
}
