package com.galravik.unitedkingdomradio;

/**
 * Runnable to post back track info to the UI.
 */

final class TrackInfoRunnable implements Runnable
{
    final Radio97564 owner;
    final AudioItem item;

    TrackInfoRunnable (Radio97564 radio, AudioItem audioItem) 
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
    	this.owner.removeDialog(3);
    	
        // The lookup is over: nothing is pending any more.
        this.owner.pendingTask = null;
        this.owner.pendingTrackItem = null;
        
        
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
		
		// A new dialog starts scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		
    	this.owner.showingTrackInfo = true;
    	this.owner.showDialog(2);
	}
}
