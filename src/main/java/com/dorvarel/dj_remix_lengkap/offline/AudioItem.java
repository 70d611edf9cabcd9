/*
 * Holds a track's URI, display text, tags and Type, and treats two items as the same when type and
 * URI match. writeToParcel and CREATOR must keep one field order: uri, title, description, type
 * name, artist, album, year.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so a screen can keep the track whose info it is showing
 * across a restart and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry that the *_track_types arrays name, by constant name.
     */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a URL; it can be downloaded into the cache. */
        REMOTE,
        /** A SHOUTCAST or other stream at a URL; it has no end, so it is never downloaded. */
        LIVE_STREAM,
        /** An M3U or PLS file, bundled or at a URL, that PlaylistExpander replaces by its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    /**
     * artist, album and year stay null until they are set.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands for "no track": its empty uri matches no real item in isSameItem.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for an http or https URL, whatever the type says, since only those can be fetched.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only a URL means something to whoever a share reaches; an asset name does not.
     */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    /**
     * The same track when uri and type agree; titles may differ between an old and a rebuilt list.
     */
    public boolean isSameItem(AudioItem other) {
        // A null uri never matches anything, not even another item whose uri is null.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    /**
     * Like isSameItem, and two nulls are the same.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // An item paired with null gives false; the same object passed twice gives true through
        // ==.
        return first == second || (first != null && first.isSameItem(second));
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
        // The type is written as its name, so it must not be null here. CREATOR turns the name
        // back into the enum with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which matches the write order: uri, title,
            // description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            // The optional tags follow in the order they were written.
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
