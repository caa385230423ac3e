package com.galravik.unitedkingdomradio;

final class Radio97594ShowTrackInfoTask implements Runnable {
    final Radio97594 radio;
    final AudioItem item;

    Radio97594ShowTrackInfoTask(Radio97594 radio_97594, AudioItem audioItem) {
        this.radio = radio_97594;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoadTask = null;
        this.radio.pendingTrackItem = null;
        // Unlike the fetched path, the scroll position is reset right after clearing. It comes
        // before the fields are set and before showingTrackInfo is true.
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
