package com.dramelix.SebastianYatraSinInternet;

/**
 * Receives track info for one item; a result code of -3 or -1 keeps the returned text in
 * lastBadHtml.
 */
final class Audio544287$16
    implements TrackInfoLoader.PlaybackCallback
{

    final Audio544287 outer;
    final AudioItem audioItem;

    @Override
    public final void onAudioInfo(StreamInfo trackinfo)
    {
        outer.showTrackInfo(audioItem, trackinfo);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Any other code is ignored here.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    Audio544287$16(Audio544287 audio544287, AudioItem audioitem)
    {
        outer = audio544287;
        audioItem = audioitem;
    }
}
