/*
 * A playlist track: uri, title and TrackType identify it, while the other strings only describe
 * it. TrackType turns the type names in the playlist data into constants and says which kinds
 * stream live or expand into more tracks. AudioItem uses it to decide downloads and sharing. Items
 * are compared with matches and areSame rather than equals, and they travel between components as
 * Parcelables.
 */
package com.quavalin.blckpnklyric;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's asset folder)
 * for asset tracks, otherwise a web URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entries the track-type arrays name. */
    public enum TrackType {
        /**
         * Each constant carries the lower-case key that parse looks for.
         */
        ASSET("asset"), REMOTE_FILE("file"), LIVE_STREAM("stream"), PODCAST("podcast");

        private final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A podcast entry is a feed that is fetched and turned into one track per item. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Unknown or empty names give ASSET, never null. */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Matching ignores case and surrounding spaces, so " Stream " gives LIVE_STREAM.
                if (type.key.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * With a null uri this placeholder fails every matches test, even against itself; only
     * areSame's identity check pairs it with itself.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * Unlike uri, title and description, artist, album and year are not set by the constructor and
     * stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real item. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // Example: a podcast item with an https uri is downloadable; an asset or a live stream
        // never is, whatever its uri.
        return !isAsset() && !type.isLiveStream() && hasSharableUri();
    }

    public boolean hasSharableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        // Equal uri, type and title make two items match, and description and the tags are
        // ignored; a null uri never matches.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read in the order written here; the type goes as its constant
        // name, not its key, so valueOf can read it back.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type starts as null and is filled in from the last string, after the tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
