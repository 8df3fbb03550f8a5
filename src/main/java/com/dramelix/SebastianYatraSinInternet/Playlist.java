package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen with their modes, play order and current index.
 */
public class Playlist
{
    public String name;

    public String id;

    public String source;

    /** Asset folder of the bundled tracks; null for the assets root. */
    public String folder;

    public String catalogId;

    public String urlRoot;

    public String imageUrlRoot;

    public String defaultImage;

    public RefreshMode refreshMode;

    public ShuffleMode shuffleMode;

    public RepeatMode repeatMode;

    public long createdAt;

    public ArrayList<AudioItem> items;

    public ArrayList<Integer> shuffleOrder;

    /**
     * Kept in step by AudioService.setState and setPlaylist, for rows that show the player's
     * state.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /** -1 until a track is chosen. */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Takes over the playlist the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // The loader's lists are taken over, not copied, so changes to items or shuffleOrder show
        // in both.
        Playlist loaded = loader.playlist;
        this.name = loaded.name;
        this.id = loaded.id;
        this.source = loaded.source;
        this.folder = loaded.folder;
        this.catalogId = loaded.catalogId;
        this.urlRoot = loaded.urlRoot;
        this.imageUrlRoot = loaded.imageUrlRoot;
        this.defaultImage = loaded.defaultImage;
        this.refreshMode = loaded.refreshMode;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.createdAt = loaded.createdAt;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        // The current index comes along, so a loaded playlist resumes at its saved track.
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * Nothing is shared between playlists, so there is no state to check.
     */
    public static void checkState()
    {
    }

    /**
     * True while a network is active, which an expansion may need.
     */
    public static boolean isExpandable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no default network is active. A missing connectivity service also counts as
        // not expandable.
        return (manager != null) && (manager.getActiveNetwork() != null);
    }

    public int size()
    {
        return (this.items != null) ? this.items.size() : 0;
    }

    /**
     * The item at index, or null when the index is not valid.
     */
    public AudioItem get(int index)
    {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < this.size());
    }

    public boolean isCurrentIndex(int index)
    {
        // -1, or an index past a shortened list, never counts as current.
        return (index == this.currentIndex) && this.isValidIndex(index);
    }

    public int getCurrentIndex()
    {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Not checked. An out-of-range index makes current() return null, next() start at the
        // first entry in play order and previous() go to the last.
        this.currentIndex = index;
    }

    public AudioItem current()
    {
        return this.get(this.currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = this.get(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Playlists are the same when they have the same id.
     */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists that both have no id count as the same.
        return (other != null) && ObjectUtils.areEqual(this.id, other.id);
    }

    /**
     * Makes a new random play order over all items.
     */
    public void shuffle()
    {
        ArrayList<Integer> order = this.itemOrder();
        // Collections.shuffle uses its own random source, so each call gives a new order.
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track
     * (AUTOMATIC) ONE_TRACK stays, ALL_TRACKS wraps and OFF returns -1 after the last track,
     * leaving the index unchanged. MANUAL always wraps.
     */
    public int next(AdvanceMode mode)
    {
        int count = this.size();

        if(count == 0)
        {
            return -1;
        }

        // ONE_TRACK repeats only when a track is current. With none, it advances as in the other
        // modes.
        if((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) &&
            this.isValidIndex(this.currentIndex))
        {
            return this.currentIndex;
        }

        ArrayList<Integer> order = this.playOrder();
        // A current index missing from the order gives indexOf -1, so play starts at position 0.
        // Example: order [2, 0, 1] with current 0 gives position 2, which is track 1.
        int position = order.indexOf(this.currentIndex) + 1;

        // Past the last entry, AUTOMATIC stops unless the mode is ALL_TRACKS, and MANUAL wraps to
        // the first entry.
        if(position >= count)
        {
            if((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode != RepeatMode.ALL_TRACKS))
            {
                // The current index is left as it was.
                return -1;
            }

            position = 0;
        }

        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping, and returns its index.
     */
    public int previous()
    {
        int count = this.size();

        if(count == 0)
        {
            return -1;
        }

        ArrayList<Integer> order = this.playOrder();
        int position = order.indexOf(this.currentIndex);
        // Position 0, or -1 when not found, wraps to the last entry. With 3 items, position 0
        // gives position 2.
        position = ((position <= 0) ? count : position) - 1;

        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * The shuffle order in SHUFFLE mode (made anew when it does not fit the items), else the
     * items' own order.
     */
    private ArrayList<Integer> playOrder()
    {
        int count = this.size();

        if(this.shuffleMode == ShuffleMode.SHUFFLE)
        {
            // A missing order, or one sized for a different item count, is remade, so its size
            // always equals the item count.
            if((this.shuffleOrder == null) || (this.shuffleOrder.size() != count))
            {
                this.shuffle();
            }

            // The stored shuffle order itself is returned; callers only read it.
            return this.shuffleOrder;
        }

        // Any mode other than SHUFFLE, null included, plays in item order.
        return this.itemOrder();
    }

    /** The indexes of all items in their own order. */
    private ArrayList<Integer> itemOrder()
    {
        int count = this.size();
        ArrayList<Integer> order = new ArrayList<>(count);

        for(int index = 0; index < count; index++)
        {
            order.add(index);
        }

        return order;
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum RefreshMode
    {
        AUTOMATIC
    }

    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Collects the parts of a playlist built from the resource arrays.
     */
    public static class Builder
    {
        public String source;

        public String id;

        public RefreshMode refreshMode;

        public ShuffleMode shuffleMode;

        public RepeatMode repeatMode;

        public ArrayList<AudioItem> items;

        public long timestamp;

        public volatile State state = State.LOADING;

        public Builder(Context context)
        {
        }

        /**
         * Only source, id, modes, items and timestamp carry over. Name, folder and the URL roots
         * stay null, and the current index stays -1.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.source = this.source;
            playlist.id = this.id;
            playlist.refreshMode = this.refreshMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items = this.items;
            playlist.createdAt = this.timestamp;
            return playlist;
        }

        public enum State
        {
            LOADING,
            LOADED,
            CANCELLED
        }
    }

    /**
     * Reads and writes a playlist as a UTF-8 JSON file in the app's files folder.
     */
    public static class PlaylistLoader
    {
        /**
         * Volatile, so a CANCELLED state set from another thread is seen by load, which then keeps
         * it.
         */
        public volatile LoadState state = LoadState.PENDING;

        /** When the loaded playlist was made. */
        public long timestamp;

        Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent; a file that is not a playlist in
         * JSON leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // This overwrites a CANCELLED state set before load starts; only a cancel during the
            // load is kept.
            this.state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                while((count = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, count);
                }
            }
            finally
            {
                // Closed even when a read fails, and the IOException then leaves the state
                // RUNNING.
                in.close();
            }

            try
            {
                // The whole file is read before parsing. Text that is not one JSON object ends in
                // FAILED.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = text(json, "id");
                loaded.name = text(json, "name");
                loaded.source = text(json, "source");
                loaded.folder = text(json, "folder");
                loaded.catalogId = text(json, "catalogId");
                loaded.urlRoot = text(json, "urlRoot");
                loaded.imageUrlRoot = text(json, "imageUrlRoot");
                loaded.defaultImage = text(json, "defaultImage");
                loaded.refreshMode = mode(json, "refreshMode", RefreshMode.class);
                loaded.shuffleMode = mode(json, "shuffleMode", ShuffleMode.class);
                loaded.repeatMode = mode(json, "repeatMode", RepeatMode.class);
                // A missing index reads as -1, meaning no track is chosen.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // timestamp is the one required key. Without it, getLong throws and the load
                // fails.
                loaded.createdAt = json.getLong("timestamp");

                JSONArray order = json.optJSONArray("shuffleOrder");

                if(order != null)
                {
                    loaded.shuffleOrder = new ArrayList<>(order.length());

                    for(int index = 0; index < order.length(); index++)
                    {
                        loaded.shuffleOrder.add(order.getInt(index));
                    }
                }

                JSONArray items = json.optJSONArray("items");

                if(items != null)
                {
                    loaded.items = new ArrayList<>(items.length());

                    for(int index = 0; index < items.length(); index++)
                    {
                        JSONObject item = items.getJSONObject(index);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = text(item, "uri");
                        builder.title = text(item, "title");
                        builder.description = text(item, "description");
                        builder.artist = text(item, "artist");
                        builder.album = text(item, "album");
                        builder.year = text(item, "year");
                        builder.type = mode(item, "type", AudioItem.TrackType.class);
                        loaded.items.add(builder.build());
                    }
                }

                // The playlist is set only when all of it parsed, so a failed load leaves the
                // previous one in place.
                this.playlist = loaded;
                this.timestamp = loaded.createdAt;
            }
            catch(JSONException | IllegalArgumentException e)
            {
                // A cancel during the load wins over both FAILED and FINISHED.
                if(!this.isCancelled())
                {
                    this.state = LoadState.FAILED;
                }

                return;
            }

            if(!this.isCancelled())
            {
                this.state = LoadState.FINISHED;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time the playlist was made.
         */
        public void write(DataOutputStream out) throws IOException
        {
            // A loader made with the empty constructor has to load before it can write.
            Playlist playlist = this.playlist;

            try
            {
                JSONObject json = new JSONObject();
                // createdAt is stored under timestamp, which load reads back into both createdAt
                // and the loader's timestamp.
                json.put("timestamp", playlist.createdAt);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("catalogId", playlist.catalogId);
                json.put("urlRoot", playlist.urlRoot);
                json.put("imageUrlRoot", playlist.imageUrlRoot);
                json.put("defaultImage", playlist.defaultImage);
                json.put("refreshMode", name(playlist.refreshMode));
                json.put("shuffleMode", name(playlist.shuffleMode));
                json.put("repeatMode", name(playlist.repeatMode));
                // The current index is saved, so a reloaded playlist resumes at the same track.
                json.put("currentIndex", playlist.currentIndex);

                if(playlist.shuffleOrder != null)
                {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }

                if(playlist.items != null)
                {
                    JSONArray items = new JSONArray();

                    for(AudioItem audioItem : playlist.items)
                    {
                        JSONObject item = new JSONObject();
                        item.put("uri", audioItem.uri);
                        item.put("title", audioItem.title);
                        item.put("description", audioItem.description);
                        item.put("artist", audioItem.artist);
                        item.put("album", audioItem.album);
                        item.put("year", audioItem.year);
                        item.put("type", name(audioItem.type));
                        items.put(item);
                    }

                    json.put("items", items);
                }

                // Raw UTF-8 bytes with no length prefix, so load can read the file back as plain
                // text.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch(JSONException e)
            {
                // JSON errors are rethrown as IOException, so callers handle one kind of failure.
                throw new IOException(e);
            }
        }

        /** A missing key (null values are left out when writing) reads as null. */
        private static String text(JSONObject json, String key)
        {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E mode(JSONObject json, String key, Class<E> type)
        {
            // A value that names no constant of the enum throws IllegalArgumentException, which
            // load turns into FAILED.
            return json.isNull(key) ? null : Enum.valueOf(type, json.optString(key));
        }

        private static String name(Enum<?> value)
        {
            return (value != null) ? value.name() : null;
        }

        public enum LoadState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }
    }

    /**
     * Builds a fresh playlist of the given id and name from the resource arrays.
     */
    public static class PlaylistExpander
    {
        /**
         * Volatile, so a cancel from another thread stops addTracks between items.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        public String catalogId;

        public String urlRoot;

        public String imageUrlRoot;

        public String defaultImage;

        private final String id;

        private final String name;

        private ArrayList<AudioItem> items;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * Makes one item per entry, as the screen does for its direct list; arrays of unequal
         * length give no items. Each type must be a TrackType name, or valueOf throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if(this.isCancelled())
            {
                return this;
            }

            // A cancelled expander has returned above, so this only replaces PENDING or FINISHED.
            this.state = ExpandState.RUNNING;

            // All four arrays must be present and of one length. Otherwise the items keep their
            // earlier value, null at first, and the playlist has size 0.
            if((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                (files.length == titles.length) && (files.length == descriptions.length) &&
                (files.length == types.length))
            {
                // Each call replaces the items of any earlier call.
                this.items = new ArrayList<>(files.length);

                for(int index = 0; index < files.length; index++)
                {
                    // A cancel part-way returns with a partial list, which toPlaylist never hands
                    // out.
                    if(this.isCancelled())
                    {
                        return this;
                    }

                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[index]);
                    this.items.add(itemBuilder.build());
                }
            }

            if(!this.isCancelled())
            {
                this.state = ExpandState.FINISHED;
            }

            return this;
        }

        /**
         * The expanded playlist, made now; null when cancelled.
         */
        public Playlist toPlaylist()
        {
            if(this.isCancelled())
            {
                return null;
            }

            // Modes stay null, so play follows item order and an AUTOMATIC next stops after the
            // last track, as with OFF. The current index stays -1.
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.catalogId = this.catalogId;
            playlist.urlRoot = this.urlRoot;
            playlist.imageUrlRoot = this.imageUrlRoot;
            playlist.defaultImage = this.defaultImage;
            // The list is shared with the expander, not copied.
            playlist.items = this.items;
            // Stamped when the playlist is made here, not when the tracks were added.
            playlist.createdAt = System.currentTimeMillis();
            return playlist;
        }

        public enum ExpandState
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }
    }
}
