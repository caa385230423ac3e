/*
 * Runnable that finishes a track lookup with no song details. It removes dialog 3 and clears
 * trackInfoTask and pendingTrackInfoItem. It copies the item's title and description into the
 * owner's trackInfo fields, blanks the rest, resets the scroll and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97560ShowTrackInfoTask
        implements Runnable {

    final Radio97560 owner;
    final AudioItem item;

    Radio97560ShowTrackInfoTask(Radio97560 parentActivity, AudioItem audioItem) {
        owner = parentActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
