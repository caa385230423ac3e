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
    	
        Radio97564.access$5200(this.owner);
        
        Radio97564.access$5400(this.owner);
        
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
		
		Radio97564.access$5000(this.owner);
		
    	this.owner.showingTrackInfo = true;
    	this.owner.showDialog(2);
	}
}
