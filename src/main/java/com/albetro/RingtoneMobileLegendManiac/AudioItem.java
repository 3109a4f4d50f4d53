package com.albetro.RingtoneMobileLegendManiac;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled under the playlist's asset folder, a remote file, or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. {@link #type} is the word used for it in the pages'
     * AudioNNNNNN_track_types arrays.
     */
    public enum Source {
        ASSET("file"),
        REMOTE("remote"),
        LIVE("live");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source named by a track type entry; an unknown or empty entry is a bundled file. */
        public static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim()))
                    return source;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    /** The "no item" sentinel: no uri, so it is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote files can be downloaded into the cache; bundled files and streams cannot. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** A bundled file's name means nothing outside the app; a remote or stream address does. */
    public boolean hasShareableUri() {
        return source != Source.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
