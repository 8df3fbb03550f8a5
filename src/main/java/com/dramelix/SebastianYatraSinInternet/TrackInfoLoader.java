package com.dramelix.SebastianYatraSinInternet;

/**
 * Holds the callback through which stream info for one item comes back.
 */
final class TrackInfoLoader
{
    /**
     * Only holds PlaybackCallback. The private constructor keeps the class from being
     * instantiated.
     */
    interface PlaybackCallback
    {
        void onAudioInfo(StreamInfo streamInfo);

        void onResult(String text, int resultCode);
    }

    private TrackInfoLoader()
    {
    }
}
