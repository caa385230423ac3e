/*
 * Callback that ends a Radio97575 track lookup: it closes DIALOG_GETTING_TRACK_INFO, clears the
 * pending task and item, fills the track-info fields from the item and result, then shows
 * DIALOG_TRACK_INFO.
 */
package com.galravik.unitedkingdomradio;

final class Radio97575TrackInfoCallback implements TrackInfoCallback {
    final Radio97575        radio;
    final AudioItem        item;

    @Override
    public final void
    onTrackInfo(TrackInfo trackInfo)
    {
       radio.removeDialog(Radio97575.DIALOG_GETTING_TRACK_INFO);
       // Clearing both fields marks that no lookup is in progress.
       radio.trackInfoTask = null;
       radio.pendingTrackItem = null;
       radio.trackInfoTitle = item.title;
       // A null result leaves artist, album and year as empty strings rather than null, and the
       // dialog is still shown.
       if (trackInfo != null)
       {
          radio.trackInfoArtist = trackInfo.artist;
          radio.trackInfoAlbum = trackInfo.album;
          radio.trackInfoYear = trackInfo.year;
       }
       else
       {
          radio.trackInfoArtist =	"";
          radio.trackInfoAlbum =	"";
          radio.trackInfoYear =	"";
       }
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       // All fields are set before the dialog is shown.
       radio.trackInfoScrollY = 0;
       radio.showingTrackInfo = true;
       radio.showDialog(Radio97575.DIALOG_TRACK_INFO);
    }

    Radio97575TrackInfoCallback(Radio97575 paramRadio, AudioItem paramAudioItem)
    {
       radio = paramRadio;
       item = paramAudioItem;
    }
}
