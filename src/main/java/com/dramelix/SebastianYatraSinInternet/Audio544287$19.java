package com.dramelix.SebastianYatraSinInternet;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched: closes dialog 3 and shows a long toast.
 */
final class Audio544287$19
    implements Runnable
{

    final Audio544287 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio544287$19(Audio544287 audio544287)
    {
        outer = audio544287;
    }
}
