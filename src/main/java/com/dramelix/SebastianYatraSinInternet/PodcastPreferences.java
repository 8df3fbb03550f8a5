/*
 * Reports how remote tracks are played: always StreamMode.STREAM, whatever the context.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
