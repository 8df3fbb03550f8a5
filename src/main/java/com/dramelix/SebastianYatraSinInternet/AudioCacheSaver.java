package com.dramelix.SebastianYatraSinInternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that file in the app's
 * files and broadcasts SAVED, or ERROR when there is no such cache or writing fails.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dramelix.SebastianYatraSinInternet.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5ca2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a cache registered under this name is saved; an unknown name gives ERROR and leaves
        // the file untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null)
        {
            try
            {
                write(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }
        Intent resultIntent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }

    // Writes the cache to the named file in the context's files.
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any existing file from the start.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            // Closing flushes the buffer; an error on close is also thrown as IOException.
            cache.write(out);
        }
    }
}
