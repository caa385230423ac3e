/*
 * On success, passes the item and its result to showTrackInfo. On a not-status-page or request
 * error it keeps the returned HTML in lastBadHtml; it ignores other errors.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoListener implements StreamInfoTask.ResolveListener {

	final Radio97554 radio;
	final AudioItem item;
	
    TrackInfoListener( Radio97554 radio, AudioItem item )
    {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onResolved( TrackInfo2 trackInfo )
	{
		radio.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( String html, int errorCode )
	{
		if ( errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST )
		{
			radio.lastBadHtml = html;
		}
	}

}
