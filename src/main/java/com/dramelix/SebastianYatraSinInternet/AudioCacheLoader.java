/*
 * Each request runs on the IntentService worker thread, one at a time, and stays in the foreground
 * throughout. It parses the file with read into a new AudioCacheMap, registers that map with
 * AudioCacheService, and answers with a local broadcast whose action ends in the outcome.
 * MERGE_AND_DELETE is only echoed back, not acted on here.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dramelix.SebastianYatraSinInternet.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dramelix.SebastianYatraSinInternet.extra.MERGE_AND_DELETE";
    /**
     * Differs from the saver's and updater's ids, so each of these services has its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5ca1;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // stopForeground(true) at the end of the request removes this notification again.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name never reaches getFileStreamPath and is reported as FILE_NOT_FOUND.
        File file = (filename != null && filename.length() > 0) ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // The map is registered only after the whole file has been read, so a file that
                // fails partway registers nothing.
                AudioCacheService.registerCache(filename, read(file));
                result = "LOADED";
            }
            catch (IOException | IllegalArgumentException e)
            {
                // A truncated file throws EOFException, an IOException; an unknown status name
                // makes Status.valueOf throw IllegalArgumentException.
                result = "ERROR";
            }
        }
        // For example, a good read broadcasts the action
        // "com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request did not set the flag.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }

    // Reads a cache file written by AudioCacheSaver.
    static AudioCacheMap read(File file) throws IOException
    {
        // There is no delete listener, since reading only fills the map.
        AudioCacheMap cache = new AudioCacheMap(null);
        // Try-with-resources closes the stream even when cache.read throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            cache.read(in);
        }
        return cache;
    }
}
