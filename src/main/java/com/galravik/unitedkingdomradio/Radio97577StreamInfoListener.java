/*
 * Sends the outcome of a StreamInfoTask resolve for one audio item back to Radio97577. On success,
 * showTrackInfo is called with the stored item; on error, the response text may be kept in
 * lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97577StreamInfoListener implements StreamInfoTask.ResolveListener {
  final Radio97577 outer;
  final AudioItem item;
  
  Radio97577StreamInfoListener(Radio97577 radio97577, AudioItem item2) {
  	outer = radio97577;
  	item = item2;
  }

    @Override
    public final void onResolved(TrackInfo2 trackResult) {
              outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String responseString, int errorCode) {
      // Only error codes -3 and -1 keep the response text; all other status codes are ignored.
      if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
        outer.lastBadHtml = responseString;
      }
    }
  }
