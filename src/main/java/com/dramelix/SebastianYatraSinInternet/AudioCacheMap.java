package com.dramelix.SebastianYatraSinInternet;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of downloaded audio, keyed by URL. The files live in one folder on external
 * storage; the map is written to and read from its cache file by write and read.
 */
public class AudioCacheMap
{
    // Told the outcome of deleting a cached file.
    public interface DeleteResultListener
    {
        void onDeleteResult(String from, String to, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteResultListener deleteListener;

    /**
     * Insertion order is kept, so write stores and read restores items in the order they were
     * first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    // The folder on external storage that holds the cached files.
    public static String getFolder()
    {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    // Adds the other map's items that this map lacks.
    public synchronized void merge(AudioCacheMap other)
    {
        // A self-merge returns early; it would add nothing.
        if (other == null || other == this)
        {
            return;
        }
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // A key already here keeps its own item; on a duplicate key, the other map's entry
                // loses.
                if (!this.items.containsKey(entry.getKey()))
                {
                    CacheItem item = entry.getValue();
                    // The item is copied, so later changes in either map don't reach the other.
                    CacheItem copy = new CacheItem();
                    copy.local = item.local;
                    copy.status = item.status;
                    copy.fileName = item.fileName;
                    copy.progress = item.progress;
                    this.items.put(entry.getKey(), copy);
                }
            }
        }
    }

    public synchronized boolean contains(String key)
    {
        return this.items.containsKey(key);
    }

    // The key's item, or a blank one when the key has none.
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = this.items.get(key);
        // The blank item is not stored, so reading a key never adds it.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    // Changing a status tells the status listener.
    public void setStatus(String key, CacheItem.Status status)
    {
        StatusListener listener;
        synchronized (this)
        {
            // Creates the item when the key has none.
            CacheItem item = obtain(key);
            if (item.status == status)
            {
                // An unchanged status returns without telling the listener.
                return;
            }
            item.status = status;
            listener = this.statusListener;
        }
        // The listener runs after the lock is released, so a slow listener doesn't block other
        // threads using the map.
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).local;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        obtain(key).local = cached;
    }

    // The path of the key's file, or "" when it has none.
    public synchronized String getPath(String key)
    {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() <= 0)
        {
            return "";
        }
        // E.g. "Song.mp3" gives "<external storage>/audio_cache/Song.mp3".
        return getFolder() + "/" + fileName;
    }

    /**
     * A name for the URL's file that no file in the folder and no item has yet: the URL's last
     * path segment, with "-2", "-3"... put before its extension when taken.
     */
    public synchronized String makeFilename(String url)
    {
        String name = AudioItem.fileName(url);
        if (name.length() <= 0)
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" becomes ".mp3-2".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String folder = getFolder();
        String candidate = name;
        // With Song.mp3 and Song-2.mp3 taken, this returns Song-3.mp3. The name is not reserved
        // until setFilename stores it.
        for (int number = 2; isTaken(folder, candidate); number++)
        {
            candidate = base + "-" + number + extension;
        }
        return candidate;
    }

    private boolean isTaken(String folder, String fileName)
    {
        // Both the disk and the items are checked, so a name already given to an item whose file
        // doesn't exist yet isn't handed out again.
        if (new File(folder, fileName).exists())
        {
            return true;
        }
        for (CacheItem item : this.items.values())
        {
            if (fileName.equals(item.fileName))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFilename(String key, String fileName)
    {
        obtain(key).fileName = fileName;
    }

    // Only an item that exists keeps a progress.
    public synchronized void setProgress(String key, int progress)
    {
        // No obtain here, so progress for an unknown key is dropped.
        CacheItem item = this.items.get(key);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    // Writes the items as a count followed by key, local flag, status, file name and progress.
    public synchronized void write(DataOutputStream out) throws IOException
    {
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.local);
            // The status is saved by name, so renaming a constant makes older files fail to read.
            out.writeUTF(item.status.name());
            // A null file name is written as "" and read back as "", which getPath treats the same
            // way.
            out.writeUTF((item.fileName != null) ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    // Adds the items written by write; an unknown status throws IllegalArgumentException.
    public synchronized void read(DataInputStream in) throws IOException
    {
        // A negative count reads nothing.
        int count = in.readInt();
        for (int index = 0; index < count; index++)
        {
            // Merges into existing items: a key already present takes the file's values, and for a
            // key repeated in the file the last entry wins.
            CacheItem item = obtain(in.readUTF());
            item.local = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
    }
}
