/*
 * Robolectric tests that launch the main screen through AppHost and check what it shows, then
 * drive the playlist manager service directly with SAVE and LOAD intents. Before each launch or
 * service call, a local broadcast receiver is registered that collects the manager's broadcast
 * names in order. Each test compares that list and the manager's status with the expected outcome.
 * The offline start must leave the manager silent and write no playlist file. The online start
 * must run the manager through not-loaded, expanded and saved.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Opening the screen on both paths, and the playlist manager's rules that keeping the playlist rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest
{
    /**
     * Broadcast and action names are this prefix plus "broadcast." or "action." and a name; the
     * extra keys use the shorter EXTRA prefix instead.
     */
    private static final String PREFIX = "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.";

    private static final String EXTRA = "com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();

    private final List<String> broadcasts = new ArrayList<>();

    private void recordManagerBroadcasts()
    {
        IntentFilter filter = new IntentFilter();

        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }

        // A filter rejects any intent that carries a category the filter does not list, so adding
        // the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Adding 10 skips the "broadcast." segment after the prefix, so the list holds
                // bare names such as "PLAYLIST_SAVED".
                AppLaunchTest.this.broadcasts.add(intent.getAction().substring(PREFIX.length() + 10));
            }
        }, filter);
    }

    /**
     * Both start paths must give this same screen: three rows titled in order from the track-title
     * array, no fourth row, no track chosen, both times at 0:00 and only the play button visible.
     */
    private static void assertScreen(Audio544287 activity)
    {
        assertEquals("Audio", activity.getActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);

        for (int row = 0; row < 3; row++)
        {
            assertEquals(activity.getResources().getStringArray(R.array.Audio544287_track_titles)[row],
                ((TextView)Start.row(activity, row).findViewById(R.id.item_title)).getText().toString());
        }

        assertNull(Start.row(activity, 3));
        assertEquals(activity.getString(R.string.no_track), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void offlineStartBuildsTheListStraightFromTheArrays()
    {
        AppHost host = new AppHost();
        // Called before the launch, so this launch is the offline start under test.
        Start.offline();
        // Registered before the launch so broadcasts sent during the launch are caught.
        this.recordManagerBroadcasts();

        Audio544287 activity = host.launch();

        assertScreen(activity);
        assertTrue(this.broadcasts.isEmpty());
        assertFalse(this.context.getFileStreamPath("Audio544287_playlist.json").exists());
    }

    @Test
    public void onlineStartExpandsThroughTheManagerAndSaves()
    {
        AppHost host = new AppHost();
        this.recordManagerBroadcasts();

        Audio544287 activity = host.launch();

        assertScreen(activity);
        // The order matters: no saved list is found, the list is then expanded, and the expanded
        // list is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio544287_PlaylistManager.readStatus(activity));
        assertTrue(this.context.getFileStreamPath("Audio544287_playlist.json").exists());
    }

    /**
     * Starts the manager with an explicit intent that carries the file name and the maximum age,
     * then idles the host so the service has handled it before the caller checks the result.
     */
    private void managerDoes(AppHost host, String action, String filename, long maxAge)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, this.context, Audio544287_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        this.context.startService(intent);
        host.idle();
    }

    private static Playlist playlistMadeAgo(Context context, long age)
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "list";
        builder.source = "Audio544287/source";
        builder.items = new ArrayList<>();

        for (String title : new String[] {"One", "Two"})
        {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = title.toLowerCase() + ".wav";
            item.title = title;
            item.type = AudioItem.TrackType.AUDIO_FILE;
            builder.items.add(item.build());
        }

        // Backdating the timestamp by age makes the playlist look that old when a LOAD compares it
        // with its maximum age.
        builder.timestamp = System.currentTimeMillis() - age;
        return builder.build();
    }

    @Test
    public void savedPlaylistLoadsUnderMaxAgeAndIsStaleOverIt()
    {
        AppHost host = new AppHost();
        this.recordManagerBroadcasts();
        Playlist saved = playlistMadeAgo(this.context, 60000L);
        Audio544287_PlaylistManager.setCurrentPlaylist(saved);
        this.managerDoes(host, "SAVE", "kept.json", 0L);
        // With the current playlist cleared, a later match can only come from the file that LOAD
        // reads.
        Audio544287_PlaylistManager.setCurrentPlaylist(null);

        // The saved list is 60000 ms old; under a maximum age of 86400000 ms, one day, it counts
        // as FRESH.
        this.managerDoes(host, "LOAD", "kept.json", 86400000L);

        assertEquals(PlaylistStatus.FRESH, Audio544287_PlaylistManager.readStatus(host.service(Audio544287_PlaylistManager.class)));
        Playlist loaded = Audio544287_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.id, loaded.id);

        // The same 60000 ms now exceed the 30000 ms limit, so the status is STALE and the manager
        // broadcasts PLAYLIST_NOT_LOADED instead of PLAYLIST_LOADED.
        this.managerDoes(host, "LOAD", "kept.json", 30000L);

        assertEquals(PlaylistStatus.STALE, Audio544287_PlaylistManager.readStatus(host.service(Audio544287_PlaylistManager.class)));
        // One broadcast per call, in call order: the save, the fresh load, the stale load.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), this.broadcasts);
    }

    @Test
    public void missingPlaylistFileIsNotFound()
    {
        AppHost host = new AppHost();
        this.recordManagerBroadcasts();

        this.managerDoes(host, "LOAD", "absent.json", 86400000L);

        // A file that does not exist gives NOT_FOUND and the same PLAYLIST_NOT_LOADED broadcast as
        // a stale one.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio544287_PlaylistManager.readStatus(host.service(Audio544287_PlaylistManager.class)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), this.broadcasts);
    }
}
