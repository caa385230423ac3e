package com.galravik.unitedkingdomradio;

/**
 * Sends a resolved stream's info to radio for the item this listener was created with.
 */
final class Radio97566StreamInfoListener implements StreamInfoTask.ResolveListener
{
	final Radio97566 radio;

	final AudioItem item;
	
	Radio97566StreamInfoListener(final Radio97566 radioIn, final AudioItem itemIn)
	{
		radio = radioIn;

		item = itemIn;
	}
	
	@Override
	public final void onResolved(TrackInfo2 streamInfo) 
	{
		radio.showTrackInfoDialog(item, streamInfo);
	}
	
	@Override
	public final void onError(String streamHomeURL, int errorCode)
	{
		//  Keep the URL for these two error codes.
		if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE ||
			errorCode == StreamInfoTask.ERROR_REQUEST)
		{
			// Any other error code leaves the stored lastBadHtml as it was.
			radio.lastBadHtml = streamHomeURL;
		}
	}
}
