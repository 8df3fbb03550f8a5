/*
 * Passes one track's item into a TrackInfoLoader callback for the Audio544287 screen: stream info
 * is shown with that item, and the text from result codes -3 or -1 goes into lastBadHtml.
 */
package com.dramelix.SebastianYatraSinInternet;

final class Audio544287_StreamInfoCallback
    implements TrackInfoLoader.PlaybackCallback
{

    final Audio544287 outer;
    final AudioItem audioItem;

    @Override
    public final void onAudioInfo(StreamInfo streamInfo)
    {
        outer.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onResult(String text, int resultCode)
    {
        if (resultCode == -3 || resultCode == -1)
        {
            outer.lastBadHtml = text;
        }
    }

    Audio544287_StreamInfoCallback(Audio544287 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
