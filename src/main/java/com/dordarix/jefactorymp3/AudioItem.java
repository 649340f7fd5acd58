package com.dordarix.jefactorymp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file, a live stream, or
 * an entry that is itself a playlist and is expanded into its tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry, named as the track types array names them.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public Type type;
    /**
     * Artist, album and year of the track, when its metadata gave them.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Remote files and live streams are reached over the network.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be kept offline; a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * The uri without surrounding blanks and trailing slashes, so two spellings of one address
     * compare alike; null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are null, or both are of one type at the same uri.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return type == other.type
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
