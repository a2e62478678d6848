package com.evretec.airplane.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (address) and what it is (title, tags, type).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the Audio369202_track_types array as "asset", "file" or
     * "stream".
     */
    public enum Type {
        /** A file shipped in the app's assets, addressed relative to the playlist's audioFolder. */
        ASSET,
        /** A whole file at an address (http, https or a local path). */
        FILE,
        /** A live stream, which has no end and cannot be downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track type string names, ignoring case and surrounding space; anything else
         * is FILE.
         */
        static Type parse(String name) {
            String value = (name == null) ? "" : name.trim();
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", null, Type.FILE);

    public String address;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    AudioItem(String address, String title, Type type) {
        this.address = address;
        this.title = title;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    static AudioItem none() {
        return NONE;
    }

    /**
     * True for an address on a network (http or https): played by its address.
     */
    public boolean isStream() {
        return !isAsset() && address != null && address.matches("(?i)^https?://.*");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A network address can be downloaded into the cache; whether a live stream may be is the
     * caller's check.
     */
    public boolean isDownloadable() {
        return isStream();
    }

    /**
     * The address without its scheme, a leading "www." and trailing slashes, for comparing two
     * addresses of one file. Example: "http://www.a.com/x.mp3/" gives "a.com/x.mp3".
     */
    static String normalizeAddress(String address) {
        if (address == null) {
            return "";
        }
        return address.trim().replaceFirst("(?i)^[a-z][a-z0-9+.-]*://", "")
                .replaceFirst("(?i)^www\\.", "").replaceFirst("/+$", "");
    }

    /**
     * True when both are null, or both name the same address after normalizeAddress, ignoring
     * case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeAddress(a.address).equalsIgnoreCase(normalizeAddress(b.address));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return CompareUtils.areEqual(address, other.address) && CompareUtils.areEqual(title, other.title)
                && CompareUtils.areEqual(album, other.album) && CompareUtils.areEqual(artist, other.artist)
                && CompareUtils.areEqual(year, other.year)
                && CompareUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return (address == null) ? 0 : address.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
