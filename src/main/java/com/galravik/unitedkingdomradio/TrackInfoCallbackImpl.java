/*
 * Receives the result of a track-info lookup for one audio item and copies it into fields of the
 * owning Radio97564. It removes dialog 3, clears the pending lookup, takes the title and
 * description from the item and the artist, album and year from the result, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

/**
 * Implementation of TrackInfoCallback.
 */

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Radio97564 owner;
    final AudioItem item;

    TrackInfoCallbackImpl (Radio97564 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
    	this.owner.removeDialog(3);
    	
        // The lookup is over: nothing is pending any more.
        this.owner.pendingTask = null;
        this.owner.pendingTrackItem = null;
        
    	this.owner.trackInfoTitle = this.item.title;
        
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null)
        {
        	this.owner.trackInfoArtist = trackInfo.artist;
        	this.owner.trackInfoAlbum = trackInfo.album;
        	this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
		
		this.owner.trackInfoScrollY = 0;
		
    	this.owner.showingTrackInfo = true;
    	
    	this.owner.showDialog(2);
	}
}
