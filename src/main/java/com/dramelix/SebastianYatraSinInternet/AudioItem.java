package com.dramelix.SebastianYatraSinInternet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public final class AudioItem implements Parcelable
{
    /**
     * The empty item's type is AUDIO_FILE, not null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.AUDIO_FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR =
        new Parcelable.Creator<AudioItem>()
        {
            @Override
            public AudioItem createFromParcel(Parcel in)
            {
                // The read order must match writeToParcel.
                String uri = in.readString();
                String title = in.readString();
                String description = in.readString();
                String artist = in.readString();
                String album = in.readString();
                String year = in.readString();
                String type = in.readString();
                return new AudioItem(uri, title, description, artist, album, year,
                    type != null ? TrackType.valueOf(type) : null);
            }

            @Override
            public AudioItem[] newArray(int size)
            {
                return new AudioItem[size];
            }
        };

    public final String uri;

    public final String title;

    public final String description;

    public final String artist;

    public final String album;

    public final String year;

    public final TrackType type;

    private AudioItem(String uri, String title, String description, String artist, String album,
        String year, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The shared item with every text empty.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both items are equal or share a URI ignoring case; false when either is null.
     */
    public static boolean matches(AudioItem a, AudioItem b)
    {
        if((a == null) || (b == null))
        {
            return false;
        }

        return a.equals(b) || ((a.uri != null) && a.uri.equalsIgnoreCase(b.uri));
    }

    /**
     * The last path segment without query and extension: "http://h/x/Song.mp3?a=1" gives "Song".
     */
    public static String baseName(String uri)
    {
        String name = fileName(uri);
        // Earlier dots stay: "a.b.mp3" gives "a.b", and ".mp3" gives "".
        int end = name.lastIndexOf('.');

        return (end >= 0) ? name.substring(0, end) : name;
    }

    /**
     * The last path segment without query and fragment: "http://h/x/Song.mp3?a=1" gives "Song.mp3".
     */
    static String fileName(String uri)
    {
        String name = uri;
        int end = name.indexOf('?');

        if(end >= 0)
        {
            name = name.substring(0, end);
        }

        // The query is cut first, so "a.mp3#x?y" gives "a.mp3".
        end = name.indexOf('#');

        if(end >= 0)
        {
            name = name.substring(0, end);
        }

        // Without a '/' the whole string is kept; a trailing '/' gives "".
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * The path of a bundled track in the assets, under the playlist's folder when it has one.
     */
    String assetPath(String folder)
    {
        // A null or empty folder gives the bare uri; folder "music" with "a.mp3" gives
        // "music/a.mp3".
        return (folder != null) && !"".equals(folder) ? folder + "/" + this.uri : this.uri;
    }

    /**
     * True for http and https URIs.
     */
    public boolean isRemote()
    {
        if(this.uri == null)
        {
            return false;
        }

        // Locale.US keeps the check independent of the device locale; in Turkish, "HTTP" would
        // lower-case to a dotless ı.
        String lower = this.uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return this.isRemote();
    }

    /**
     * A URI without a scheme is a path in the app's assets.
     */
    public boolean isAsset()
    {
        return (this.uri != null) && (this.uri.length() > 0) && (Uri.parse(this.uri).getScheme() == null);
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }

        if(!(other instanceof AudioItem))
        {
            return false;
        }

        AudioItem item = (AudioItem)other;
        // Every field counts here; matches() is looser.
        return Objects.equals(this.uri, item.uri) &&
            Objects.equals(this.title, item.title) &&
            Objects.equals(this.description, item.description) &&
            Objects.equals(this.artist, item.artist) &&
            Objects.equals(this.album, item.album) &&
            Objects.equals(this.year, item.year) &&
            (this.type == item.type);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, as hash-based collections require.
        return Objects.hash(this.uri, this.title, this.description, this.artist, this.album, this.year, this.type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.type != null ? this.type.name() : null);
    }

    /**
     * The names in the track types array.
     */
    public enum TrackType
    {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public static final class Builder
    {
        public String uri;

        public String title;

        public String description;

        public String artist;

        public String album;

        public String year;

        public TrackType type;

        public AudioItem build()
        {
            // Unset fields stay null; nothing is checked.
            return new AudioItem(this.uri, this.title, this.description, this.artist, this.album, this.year, this.type);
        }
    }
}
