package com.dramelix.SebastianYatraSinInternet;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URI; null when it has none or cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, AudioItem>
{
    private final Listener listener;

    RemoteInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // An unreadable or unreachable source throws here as a RuntimeException, which the
            // catch below turns into null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            // A source that cannot be opened gives the listener null, the same as a file without
            // tags.
            return null;
        }
        finally
        {
            // Runs on both paths, so the retriever is released even when reading fails.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem result)
    {
        // Runs on the main thread, and only when the task was not cancelled.
        this.listener.onFinished(result);
    }
}
