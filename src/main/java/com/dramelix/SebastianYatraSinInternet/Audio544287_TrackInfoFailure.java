/*
 * A Runnable that dismisses dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.widget.Toast;

final class Audio544287_TrackInfoFailure
    implements Runnable
{

    final Audio544287 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio544287_TrackInfoFailure(Audio544287 activity)
    {
        outer = activity;
    }
}
