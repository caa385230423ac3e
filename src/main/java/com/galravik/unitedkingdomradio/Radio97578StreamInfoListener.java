/*
 * Listener that passes a resolved stream result and its item to Radio97578.onTrackInfoReady.
 */
package com.galravik.unitedkingdomradio;

	final class Radio97578StreamInfoListener implements StreamInfoTask.ResolveListener 
	{

		final Radio97578 radio;
		final AudioItem item;

		Radio97578StreamInfoListener(Radio97578 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResolved(TrackInfo2 trackResult)
		{
			radio.onTrackInfoReady(item, trackResult);
		}

		@Override
		public final void onError(String html, int code)
		{
			// Only these two codes keep the string in lastBadHtml; any other code changes nothing.
			if(code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
				radio.lastBadHtml = html;
		}
	}
