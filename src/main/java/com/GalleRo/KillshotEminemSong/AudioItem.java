package com.GalleRo.KillshotEminemSong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. A FILE's uri is a file name relative to the playlist's folder in the
 * assets; a STREAM's or SHOUTCAST station's uri is its http address.
 */
public class AudioItem implements Parcelable {
    /** The constant names are the values of the Audio436494_track_types array. */
    public enum Type {
        FILE, STREAM, SHOUTCAST;

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        public boolean isStream() {
            return this != FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(new Builder());

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    private AudioItem(Builder builder) {
        this.uri = builder.uri;
        this.title = builder.title;
        this.description = builder.description;
        this.type = builder.type;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
    }

    /** The item that stands for no track: every field is null except the type. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isStream() {
        return this.type.isStream();
    }

    /** True when the uri is a web address. */
    public boolean isRemote() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    /** A bundled track, opened from the assets relative to its playlist's folder. */
    public boolean isAsset() {
        return this.type == Type.FILE && !this.isRemote();
    }

    /** Trims the uri and drops trailing slashes, so "http://a/" and "http://a" compare alike. */
    public static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Two items are the same track when both exist, have one type and the same uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return this.type == other.type && Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title)
                && Objects.equals(this.description, other.description) && Objects.equals(this.artist, other.artist)
                && Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.title, this.description, this.type, this.artist, this.album, this.year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.type.name());
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            Builder builder = new Builder();
            builder.uri = parcel.readString();
            builder.title = parcel.readString();
            builder.description = parcel.readString();
            builder.type = Type.valueOf(parcel.readString());
            builder.artist = parcel.readString();
            builder.album = parcel.readString();
            builder.year = parcel.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.FILE;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
