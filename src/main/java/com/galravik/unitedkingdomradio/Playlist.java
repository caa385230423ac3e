package com.galravik.unitedkingdomradio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the current position and the shuffle and repeat modes.
 * Stations build it with a PlaylistExpander; their PlaylistManagers load, save and expand it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** The owning activity's class name; playlists with the same id are the same playlist. */
    public String id;
    /** The station's asset folder; an asset is opened as folder + "/" + item.uri. */
    public String folder;
    /** The playlist's title. */
    public String name;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** Called before a station syncs its playlist with the service; nothing needs preparing. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 if none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of the item at the index (the cache key), null if there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True if the other playlist has the same id, whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Moves to the previous item, wrapping to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Moves to the next item by the shuffle and repeat modes. At the end of a track (AUTOMATIC), ONE_TRACK
     * stays on it and OFF stops after the last item (the index becomes -1); a user's request always moves.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next = RANDOM.nextInt(currentIndex < 0 ? items.size() : items.size() - 1);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }
}
