package com.dramelix.SebastianYatraSinInternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes; null when the
 * asset has none or cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem>
{
    private final Listener listener;

    AssetInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The offset and length limit reading to this asset inside the packed file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            // An unreadable source throws IllegalArgumentException, a RuntimeException, and gives
            // null.
            return null;
        }
        finally
        {
            // Runs after the result is computed, so the retriever and descriptor are released on
            // every path.
            release(retriever);

            try
            {
                descriptor.close();
            }
            catch(IOException e)
            {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result)
    {
        this.listener.onFinished(result);
    }
}
