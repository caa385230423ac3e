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
    	
        Radio97564.access$5200(this.owner);
        
    	this.owner.trackInfoTitle = this.item.title;
        
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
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
        
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
		
		Radio97564.access$5000(this.owner);
		
    	this.owner.showingTrackInfo = true;
        Radio97564.access$5400(this.owner);
    	
    	this.owner.showDialog(2);
	}
}
