/*
 * Passes a resolved stream lookup for one audio item to the activity's showTrackInfo; on a request
 * or not-a-status-page error it records the failing URL in lastFailedUrl.
 */
package com.galravik.unitedkingdomradio;

final class TrackStreamListener implements StreamInfoTask.ResolveListener
{
	final Radio97595 radio;
	final AudioItem item;
	@Override
	public final void onResolved(TrackInfo2 trackresult)
	{
		radio.showTrackInfo(item, trackresult);
	}
	TrackStreamListener(Radio97595 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		if(code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
			radio.lastFailedUrl = url;
	}
}
