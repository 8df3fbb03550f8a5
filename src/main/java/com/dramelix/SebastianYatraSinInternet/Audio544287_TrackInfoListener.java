/*
 * A TrackInfoTask callback that dismisses dialog 3 and fills the activity's track-info fields.
 * Title and description come from the item, while artist, album and year come from the fetched
 * result. It then refreshes the view, marks it as showing, slides the panel down and opens dialog
 * 2. Unlike the basic track-info Runnable, it slides the panel only after the fields are updated.
 */
package com.dramelix.SebastianYatraSinInternet;

final class Audio544287_TrackInfoListener
    implements TrackInfoTask.Listener
{

    final Audio544287 outer;
    final AudioItem audioItem;

    @Override
    public final void onFinished(AudioItem result)
    {
        outer.removeDialog(3);
        Audio544287.updateCurrent(outer);
        outer.trackInfoTitle = audioItem.title;
        // A null result means nothing was fetched; the three fields are then blanked, as in the
        // basic track-info path.
        if (result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio544287.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio544287.slideDownTrackInfo(outer);
        outer.showDialog(2);
    }

    Audio544287_TrackInfoListener(Audio544287 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
