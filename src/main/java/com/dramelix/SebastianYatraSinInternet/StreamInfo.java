package com.dramelix.SebastianYatraSinInternet;

/**
 * A Shoutcast stream's status line: listeners, status (0 offline), peak, max, unique listeners,
 * bitrate and the song playing. empty() is the one instance meaning "no status".
 */
final class StreamInfo
{
    /**
     * Every empty() call returns this one instance, so it can be compared by identity.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The numbers are stored as given, with no range checks.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
        int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song playing, "" when none. */
    String getSongTitle()
    {
        return this.songTitle;
    }
}
