/*
 * Passes resolved stream info on to Radio97582.showTrackInfo. On error it keeps the returned HTML
 * for failure codes -3 and -1.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener {

    final AudioItem item;
    final Radio97582 radio;

    TrackInfoResolveListener(Radio97582 _radio, AudioItem _item) {

        radio = _radio;
        item = _item;

    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {

        Radio97582.showTrackInfo(radio, item, trackInfo);

    }


    @Override
    public final void onError(String html, int loadFailCode) {

        // For any other code the HTML is dropped and lastBadHtml keeps its previous value.
        if(loadFailCode == -3 || loadFailCode == -1) radio.lastBadHtml = html;

    }

}
