/*
 * A Runnable that shows the track-info dialog for an item using only its own title and
 * description. It closes dialog 3, blanks the artist, album, year and shoutcast fields, refreshes
 * the track-info view, marks it as showing and opens dialog 2.
 */
package com.dramelix.SebastianYatraSinInternet;

final class Audio544287_BasicTrackInfo
    implements Runnable
{

    final Audio544287 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio544287.updateCurrent(outer);
        Audio544287.slideDownTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // The fields must be assigned before this refresh so that the view shows the new values.
        Audio544287.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio544287_BasicTrackInfo(Audio544287 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
