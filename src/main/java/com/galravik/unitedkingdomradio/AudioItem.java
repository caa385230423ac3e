package com.galravik.unitedkingdomradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a track in the station's asset folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The kind of an entry, parsed from the station's track-type strings. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track-type string such as "stream"; an unknown or missing one is a file. */
        public static TrackType parse(String s) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(s == null ? "" : s.trim())) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" marker. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True if the uri names a file in the station's asset folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True if the entry is a remote file that can be downloaded into the offline cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    /** True if the uri is a web address that can be appended to a share text. */
    public boolean hasShareableUri() {
        return isRemote();
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Null-safe: true if both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    /** True if the other item has the same uri and kind. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
