package com.dramelix.SebastianYatraSinInternet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Base of the tasks that fetch track info for the info dialog; the activity keeps any of them in
 * one field so it can cancel it. A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    interface Listener
    {
        void onFinished(AudioItem result);
    }

    /**
     * Title, artist, album and year of the retriever's source; null when none of them is set.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        // extractMetadata returns null for a missing key, and TextUtils.isEmpty treats null and ""
        // alike.
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if(TextUtils.isEmpty(builder.title) && TextUtils.isEmpty(builder.artist) &&
            TextUtils.isEmpty(builder.album) && TextUtils.isEmpty(builder.year))
        {
            return null;
        }

        return builder.build();
    }

    /**
     * Swallows the checked IOException that release declares, so it can be called from a finally
     * block.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch(IOException e)
        {
            // Nothing is left to free.
        }
    }
}
