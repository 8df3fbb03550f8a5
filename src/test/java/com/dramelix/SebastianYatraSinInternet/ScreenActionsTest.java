/*
 * Tests the screen's options menu, its shuffle and repeat indicator buttons, sharing, and the
 * playlist the screen keeps in the app's files directory as JSON with an id, a timestamp and
 * items. The stored shuffle and repeat modes live in the shared preferences returned by modes(),
 * and the tests check them there and on the running AudioService. keep writes a fresh file before
 * launch; edit renames the file's first item "Kept" and moves its timestamp back; relaunch ends
 * the screen, edits the file and launches again. Whether row 0 then shows "Kept" or "Track One"
 * tells which playlist was loaded.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The options menu, the shuffle and repeat buttons, the row share and the kept playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest
{
    @Test
    public void shuffleTogglesByStoredModeAndServiceTakesTheOrder()
    {
        AppHost host = new AppHost();
        // Stored before launch, so the screen starts in shuffle with the matching menu item
        // checked.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio544287 activity = host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        assertTrue(menu(host, activity).findItem(R.id.shuffle_mode_on).isChecked());
        // A row is played first so that the service's playlist exists to compare against below.
        Start.row(activity, 0).performClick();
        // Each indicator click flips the mode, stores it under PLAYLIST_MODE and shows the
        // returned toast.
        assertEquals("Shuffle is off", click(host, activity, R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertTrue(menu(host, activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("Shuffle is on", click(host, activity, R.id.indicator_shuffle));
        Playlist list = playlist(activity);
        // The shuffle order is checked as a permutation: sorted, it must read 0, 1, 2 for the
        // three bundled tracks.
        ArrayList<Integer> order = new ArrayList<>(list.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // The service's playlist must hold an order equal to the screen's.
        assertEquals(list.shuffleOrder, host.service(AudioService.class).getPlaylist().shuffleOrder);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void repeatCyclesWithToastsAndIsReadBackOnTheNextStart()
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        Start.row(activity, 0).performClick();
        host.idle();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // The first two steps draw the indicator in white; the third, with repeat off, expects the
        // given ARGB tint.
        int[] colors = {Color.WHITE, Color.WHITE, 0xFFFFC107};

        for (int step = 0; step < 3; step++)
        {
            // Each click steps to the next enum constant, wrapping: step 0 expects values()[1],
            // step 1 values()[2], step 2 values()[0].
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(step + 1) % 3];
            assertEquals(toasts[step], click(host, activity, R.id.indicator_repeat));
            assertEquals(mode, host.service(AudioService.class).getRepeatMode());
            // The mode is stored by its enum name under REPEAT_MODE.
            assertEquals(mode.name(), modes().getString("REPEAT_MODE", null));
            ImageView indicator = activity.findViewById(R.id.indicator_repeat);
            assertEquals(icons[step], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(new PorterDuffColorFilter(colors[step], PorterDuff.Mode.SRC_IN), indicator.getColorFilter());
        }

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(menu(host, activity).findItem(R.id.repeat_mode_single).isChecked());
        // The relaunched screen reads ONE_TRACK back from the stored mode, and its next click
        // moves on to repeat all.
        activity = host.relaunch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
        assertEquals("Repeating all songs", click(host, activity, R.id.indicator_repeat));
    }

    @Test
    public void menuShareTellsWhatPlaysElseTheCurrentRowElseTheApp() throws Exception
    {
        AppHost host = new AppHost();
        // org.json's parser accepts the single quotes and unquoted keys in this text.
        keep("[{uri:'track_two.wav',title:'Song',artist:'Band',type:'AUDIO_FILE'}]");
        Audio544287 activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played, the text names the app; after a row plays, it names the title;
        // after stop, it also gives the artist.
        assertEquals("Listening to Audio Player", shared(activity));
        Start.row(activity, 0).performClick();
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Song", shared(activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Song (Band)", shared(activity));
    }

    @Test
    public void rowShareBuildsTheListeningText() throws Exception
    {
        AppHost host = new AppHost();
        keep("[{uri:'track_one.wav',title:'Solo',type:'AUDIO_FILE'},"
            + "{uri:'a.wav',title:'All',artist:'Ar',album:'Al',year:'1999',type:'AUDIO_FILE'},"
            + "{uri:'b.wav',title:'AlbumYear',album:'Al',year:'2001',type:'AUDIO_FILE'},"
            + "{uri:'c.wav',title:'Year',year:'2002',type:'AUDIO_FILE'},"
            + "{uri:'http://localhost/r.mp3',title:'Far',artist:'Ar',type:'AUDIO_FILE'},"
            + "{uri:'http://localhost/n.mp3',type:'AUDIO_FILE'}]");
        Audio544287 activity = host.launch();
        // Artist, album and year follow the title in parentheses, and missing ones are left out.
        // An http item adds its URL, and an item with no title is shown by its URL alone.
        String[] texts = {"Solo", "All (Ar, Al, 1999)", "AlbumYear (Al, 2001)", "Year (2002)",
            "Far (Ar) http://localhost/r.mp3", "http://localhost/n.mp3"};

        for (int row = 0; row < texts.length; row++)
        {
            // Item 4 of each row's context menu shares that row.
            Start.contextItem(activity, row, 4);
            assertEquals("Listening to " + texts[row], shared(activity));
        }
    }

    @Test
    public void refreshOnlyWhenExpandableAndSpinsUntilExpandedOrError()
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        Playlist before = playlist(activity);
        MenuItem refresh = menu(host, activity).findItem(R.id.refresh);
        // With the kept file deleted, refresh expands its action view until idle, then the screen
        // holds a new playlist object and the file is written again.
        assertTrue(kept().delete());
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, playlist(activity));
        assertTrue(kept().exists());
        activity.onOptionsItemSelected(refresh);
        // Clearing the manager's current playlist while the second refresh runs makes it end in
        // ERROR_EXPANDING, and the action view still collapses.
        Audio544287_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio544287_PlaylistManager.readStatus(activity));
        assertFalse(refresh.isActionViewExpanded());
        // Offline, the relaunched screen has no refresh item at all.
        Start.offline();
        activity = host.relaunch();
        assertNull(menu(host, activity).findItem(R.id.refresh));
    }

    @Test
    public void keptPlaylistIsSavedOnStopAndLoadedOnlyWhileFresh() throws Exception
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        // Row 1 is played and repeat and shuffle are each clicked once, so the file saved on stop
        // must bring back index 1, ONE_TRACK and SHUFFLE.
        Start.row(activity, 1).performClick();
        click(host, activity, R.id.indicator_repeat);
        click(host, activity, R.id.indicator_shuffle);
        // The file is deleted first, so its existence after stop shows that the stop wrote it.
        assertTrue(kept().delete());
        host.controller.pause().stop();
        host.idle();
        assertTrue(kept().exists());
        // Age 0 keeps the file fresh, so it is loaded and row 0 shows "Kept".
        activity = relaunch(host, 0);
        assertEquals("Kept", title(activity, 0));
        assertTrue(playlist(activity).isCurrentIndex(1));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        // 2 * 86400000 ms is two days; a file that old is not loaded, and row 0 shows the bundled
        // "Track One" again.
        activity = relaunch(host, 2 * 86400000L);
        assertEquals("Track One", title(activity, 0));
    }

    @Test
    public void restartReloadsWhenSavedAndExpandsWhenExpanded() throws Exception
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        host.controller.pause().stop();
        host.idle();
        // Stopping the screen leaves the manager's status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio544287_PlaylistManager.readStatus(activity));
        // Only the title changes, so a restart that reloads the file shows "Kept".
        edit(0);
        Start.perform(host, activity, new String[] {"restart"});
        host.idle();
        assertEquals("Kept", title(activity, 0));
        host.controller.pause().stop();
        host.idle();
        // With the status forced to EXPANDED, restart builds the playlist again instead of reading
        // the file, so row 0 is back to "Track One".
        activity.getSharedPreferences("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager", 0)
            .edit().putString("STATUS", "EXPANDED").commit();
        Start.perform(host, activity, new String[] {"restart"});
        host.idle();
        assertEquals("Track One", title(activity, 0));
    }

    @Test
    public void menuGoesToCurrentTrackAndStops()
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, the go-to item only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        Start.row(activity, 2).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void upOnlyWhenAnotherParentIsReachable()
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();
        // The screen's own action bar shows no up button.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Activity child = Robolectric.buildActivity(Child.class).get();
        assertTrue(new AndromoActivity.ParentNavigation().isReachable(child, "material"));
    }

    /** A screen whose parent is the app's audio screen. */
    public static class Child extends Audio544287
    {
        @Override
        public String[] getParentClassNamesArray()
        {
            // The first name is the child itself and the second names no class; the third, the
            // audio screen, is what isReachable is expected to find.
            return new String[] {Child.class.getName(), "com.example.Missing", Audio544287.class.getName()};
        }
    }

    private static File kept()
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio544287_playlist.json");
    }

    private static SharedPreferences modes()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dramelix.SebastianYatraSinInternet.AudioActivity", 0);
    }

    private static Playlist playlist(Activity activity)
    {
        return ((AudioItemAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static String title(Activity activity, int row)
    {
        return ((TextView)Start.row(activity, row).findViewById(R.id.item_title)).getText().toString();
    }

    private static Menu menu(AppHost host, Activity activity)
    {
        // Invalidating and idling rebuilds the menu, so check states reflect the latest clicks.
        activity.invalidateOptionsMenu();
        host.idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /** Clicks a button and returns the toast it shows. */
    private static String click(AppHost host, Activity activity, int id)
    {
        // Reset first so a toast left over from an earlier action is not returned.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String shared(Activity activity)
    {
        // Each call takes the next started activity, which must be an ACTION_SEND; its text extra
        // is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Ends the screen, marks the kept playlist's first title and ages it, and starts anew. */
    private static Audio544287 relaunch(AppHost host, long age) throws Exception
    {
        host.end();
        edit(age);
        return host.launch();
    }

    private static void edit(long age) throws Exception
    {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(kept().toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", "Kept");
        // Subtracting age from the stored timestamp makes the file look that much older; with age
        // 0 only the title changes.
        write(json.put("timestamp", json.getLong("timestamp") - age));
    }

    private static void keep(String items) throws Exception
    {
        // Same id as the file the screen keeps and a timestamp of now, so launch loads these
        // items.
        write(new JSONObject().put("id", Audio544287.class.getName()).put("timestamp", System.currentTimeMillis())
            .put("items", new JSONArray(items)));
    }

    private static void write(JSONObject json) throws Exception
    {
        // Overwrites the kept file in full.
        try (FileOutputStream out = new FileOutputStream(kept()))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
