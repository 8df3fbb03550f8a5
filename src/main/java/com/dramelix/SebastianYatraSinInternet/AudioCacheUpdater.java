/*
 * Only SET_DOWNLOADED is handled; any other action returns before going to the foreground and
 * sends no broadcast. The map registered with AudioCacheService under the name is preferred and
 * changed in place. Without one, the file is read, or an empty map is started when the file does
 * not exist. In each case the whole map is then written back with AudioCacheSaver.write.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. SET_DOWNLOADED marks KEY
 * downloaded and cached at PATH in the cache named by AUDIO_CACHE_FILENAME (the registered map,
 * else the file's), saves that file and broadcasts SAVED, or ERROR, with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dramelix.SebastianYatraSinInternet.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dramelix.SebastianYatraSinInternet.extra.KEY";
    private static final String EXTRA_PATH = "com.dramelix.SebastianYatraSinInternet.extra.PATH";
    /**
     * Differs from the loader's and saver's ids, so the foreground notifications do not collide.
     */
    private static final int NOTIFICATION_ID = 0x5ca3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Unknown actions go no further, so they cause no notification and no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // Filename and key must be non-empty; path need only be non-null.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null)
        {
            try
            {
                // A registered map is updated in place, so whatever holds it sees the change
                // without reloading.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null)
                {
                    File file = getFileStreamPath(filename);
                    // A missing file gives an empty map, so the first download recorded creates
                    // the file.
                    cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
                }
                // Only the name is stored: "/x/audio_cache/Song-2.mp3" stores "Song-2.mp3", and
                // getPath later joins it to getFolder.
                cache.setFilename(key, new File(path).getName());
                cache.setCached(key, true);
                // Set last, so a status listener that reads the item already sees the file name
                // and the cached flag.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is rewritten even when the map was just read from it.
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e)
            {
            }
        }
        Intent resultIntent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every incoming extra, including AUDIO_CACHE_FILENAME, so receivers can match the
        // reply to its request.
        resultIntent.putExtras(intent);
        resultIntent.putExtra(EXTRA_KEY, key);
        resultIntent.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
