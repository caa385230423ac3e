/*
 * Listener for a StreamInfoTask on one item: results go with the item to outer.showTrackInfo, and
 * errors with ERROR_NOT_STATUS_PAGE or ERROR_REQUEST store their text in outer.lastBadHtml; other
 * codes are ignored.
 */
package com.galravik.unitedkingdomradio;

final class Radio97557StreamInfoListener implements StreamInfoTask.ResolveListener
{

	Radio97557StreamInfoListener(Radio97557 radio97557, AudioItem audioitem)
	{
		outer = radio97557;
		item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo2)
	{
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
			outer.lastBadHtml = html;
	}

	final Radio97557 outer;
	final AudioItem item;
}
