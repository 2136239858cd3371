package com.mivorio.dev137436.app218649;

final class Podcast16225$17 implements Runnable
{
	
	final Podcast16225 podcast;
	final AudioItem item;
	
	Podcast16225$17(Podcast16225 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;		
	}
	
	/**
	 * Fallback that shows only the title and description. Unlike the callback path, access$4800
	 * runs before the fields are filled.
	 */
	@Override
	public final void run()
	    {						
		        podcast.removeDialog(3);
		        Podcast16225.access$4600(podcast);
	    		
		        Podcast16225.access$4800(podcast);	    	
			
			podcast.trackInfoTitle = item.title;		
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";	    		
	    	podcast.trackInfoShoutcast = "";
	    	podcast.trackInfoDescription = item.description;
	    	
	    	Podcast16225.access$4400(podcast);
	    	podcast.showingTrackInfo = true;
			
	    	podcast.showDialog(2);
	    }
}
