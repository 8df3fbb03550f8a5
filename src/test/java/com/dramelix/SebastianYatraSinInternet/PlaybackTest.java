/*
 * Exercises the audio screen and AudioService together. Each test builds an AppHost, launches the
 * screen, then taps rows, clicks buttons or menu items, or sends intents straight to the service,
 * and reads the outcome back from both the service and the screen's views. Every test fills the
 * shared host, activity and service fields through launch or autoPlay before any helper reads
 * them. Each action helper idles the host afterwards so its effects are in place before the
 * asserts. host.advance moves playback time forward, which is how the tests reach pauses, seeks
 * and track ends.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Playback through the real AudioService, driven by the screen's rows and buttons and the AutoPlayTrack extra.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Prefix of the service's intent extras; TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are
     * appended to it below.
     */
    private static final String EXTRA = "com.dramelix.SebastianYatraSinInternet.extra.";

    private AppHost host;

    private Audio544287 activity;

    private AudioService service;

    /**
     * Replaces all three fields, so from this call on a test works with a fresh host, screen and
     * service.
     */
    private void launch()
    {
        this.host = new AppHost();
        this.activity = this.host.launch();
        this.service = this.host.service(AudioService.class);
    }

    /**
     * Row numbers are zero-based: row 1 plays "Track Two" in the bundled list.
     */
    private void tap(int row)
    {
        Start.row(this.activity, row).performClick();
        this.host.idle();
    }

    private void click(int id)
    {
        this.activity.findViewById(id).performClick();
        this.host.idle();
    }

    private void menu(int id)
    {
        shadowOf(this.activity).clickMenuItem(id);
        this.host.idle();
    }

    private String text(int id)
    {
        return ((TextView)this.activity.findViewById(id)).getText().toString();
    }

    /**
     * Paused and stopped both read as "not playing" because only isPlaying is checked, so an
     * assert on a title also checks that the service is playing.
     */
    private String playing()
    {
        return this.service.isPlaying() ? this.service.getCurrentItem().title : "not playing";
    }

    /** The screen's playlist, as its list shows it. */
    private Playlist list()
    {
        return ((AudioItemAdapter)((android.support.v7.widget.RecyclerView)this.activity.findViewById(R.id.recycler))
            .getAdapter()).playlist;
    }

    private boolean pauseShown()
    {
        return this.activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    /** A playlist of another screen, holding the same bundled tracks. */
    private Playlist otherPlaylist()
    {
        // The items are copied into a new list under the id "other", so the two playlists hold the
        // same tracks but are distinct objects.
        Playlist.Builder builder = new Playlist.Builder(this.activity);
        builder.id = "other";
        builder.items = new ArrayList<>(list().items);
        return builder.build();
    }

    @Test
    public void tapRowPlaysThatTrack()
    {
        launch();
        tap(1);
        assertEquals("Track Two", playing());
        assertTrue(pauseShown());
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        // The playing row's state view turns visible.
        assertEquals(View.VISIBLE, Start.row(this.activity, 1).findViewById(R.id.item_state).getVisibility());
    }

    @Test
    public void buttonsPauseResumeStepAndStop()
    {
        launch();
        tap(2);
        // 1200 ms of playback gives a position of at least 1000 once paused, which the next assert
        // checks.
        this.host.advance(1200);
        click(R.id.pause);
        int paused = this.service.getPosition();
        assertTrue(this.service.isPaused() && !pauseShown() && (paused >= 1000));
        // While paused, another second of clock time must leave the position unchanged.
        this.host.advance(1000);
        assertEquals(paused, this.service.getPosition());
        click(R.id.play);
        assertEquals("Track Three", playing());
        assertTrue(this.service.getPosition() >= paused);

        // Next from Track Three, the last row, wraps to Track One, and prev then wraps back.
        click(R.id.next);
        assertEquals("Track One", playing());
        click(R.id.prev);
        assertEquals("Track Three", playing());
        assertEquals("Track Three", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(this.service.isStopped() && !pauseShown());

        // Play after stop starts the same track, Track Three, again.
        click(R.id.play);
        assertEquals("Track Three", playing());
        menu(R.id.stop);
        assertTrue(this.service.isStopped());
    }

    @Test
    public void prevAndNextMoveTheRowWhileAnotherPlaylistPlays()
    {
        launch();
        tap(0);
        Playlist other = otherPlaylist();
        // The service is handed a different playlist with the same tracks, and the PLAY with
        // TRACK_INDEX 1 makes it play from that list while the screen still shows its own.
        this.service.setPlaylist(other);
        Intent play = new Intent(this.service.getPlayAction(), null, this.activity, AudioService.class);
        this.activity.startService(play.putExtra(EXTRA + "TRACK_INDEX", 1));
        this.host.idle();

        // Row 0 was tapped, so two nexts move the screen's current index to 2 and prev moves it
        // back to 1. The service keeps playing from other, whose current index follows to 1.
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, list().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, list().getCurrentIndex());
        assertEquals(View.VISIBLE, Start.row(this.activity, 1).findViewById(R.id.item_state).getVisibility());
        assertEquals("Track Two", playing());
        assertTrue(other == this.service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        launch();
        tap(2);
        Start.drag((SeekBar)this.activity.findViewById(R.id.seekbar), 2500);
        this.host.idle();
        assertTrue(this.service.getPosition() >= 2500);
        // The 2500 ms drag shows as "0:02", so elapsed time is shown in whole seconds with the
        // fraction dropped.
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * Launches with the AutoPlayTrack extra holding a zero-based track index and checks that the
     * service plays that track from the same playlist the screen shows. Like launch, it replaces
     * all three fields.
     */
    private void autoPlay(int track, String title)
    {
        this.host = new AppHost();
        this.activity = (Audio544287)this.host.launch(Collections.singletonMap("AutoPlayTrack", track));
        this.service = this.host.service(AudioService.class);
        assertEquals(title, playing());
        assertEquals(title, text(R.id.track_title));
        assertTrue(list().isSameAs(this.service.getPlaylist()));
    }

    @Test
    public void autoPlayTrackOnTheManagerPath()
    {
        autoPlay(2, "Track Three");
    }

    @Test
    public void autoPlayTrackOnTheDirectPath()
    {
        // With Start.offline called first, autoPlay checks the same extra on the direct path, as
        // opposed to the manager path above.
        Start.offline();
        autoPlay(1, "Track Two");
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        launch();
        // With repeat off, 3200 ms carries playback past the end of Track Three, the last row, and
        // the service stops instead of wrapping.
        menu(R.id.repeat_mode_off);
        tap(2);
        this.host.advance(3200);
        assertTrue(this.service.isStopped());

        // Repeat single keeps Track One playing after 1300 ms; repeat all below wraps from Track
        // Three to Track One.
        menu(R.id.repeat_mode_single);
        tap(0);
        this.host.advance(1300);
        assertEquals("Track One", playing());

        menu(R.id.repeat_mode_all);
        tap(2);
        this.host.advance(3200);
        assertEquals("Track One", playing());
    }

    @Test
    public void nextFollowsTheShuffleOrder()
    {
        launch();
        click(R.id.indicator_shuffle);
        // The order is set by hand after shuffle is turned on. Next from Track One (index 0)
        // therefore goes to index 2, Track Three, and the end of that track goes to index 1, Track
        // Two.
        list().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        tap(0);
        click(R.id.next);
        assertEquals("Track Three", playing());
        this.host.advance(3200);
        assertEquals("Track Two", playing());
    }

    @Test
    public void trackThatCannotBeOpenedIsReported() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            byte[] body = "<html>not audio</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();

        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";
            // Neither item can be played: one names an asset that does not exist, the other an
            // .mp3 path that the server answers with HTML.
            JSONArray items = new JSONArray()
                .put(new JSONObject().put("uri", "missing.wav").put("title", "Missing").put("type", "AUDIO_FILE"))
                .put(new JSONObject().put("uri", url).put("title", "Page").put("type", "AUDIO_FILE"));
            // The id is the screen's class name and the timestamp is now, matching the playlist
            // file the screen keeps, so launch shows these two items instead of the bundled
            // tracks.
            JSONObject json = new JSONObject().put("id", Audio544287.class.getName())
                .put("timestamp", System.currentTimeMillis()).put("items", items);

            // Written before launch so that the screen reads it when it starts.
            try (OutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
                .openFileOutput("Audio544287_playlist.json", Context.MODE_PRIVATE))
            {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }

            launch();
            tap(0);
            // The failure message takes the place of the track title in the title view.
            assertEquals("Unable to play Missing.", text(R.id.track_title));
            tap(1);
            // The HTTP item gets 100 ms of clock time before its failure is checked; by then the
            // service is stopped and the pause button is hidden.
            this.host.advance(100);
            assertEquals("Unable to play Page.", text(R.id.track_title));
            assertTrue(this.service.isStopped() && !pauseShown());
        }
        finally
        {
            // stop(0) shuts the server down without a grace delay, and the finally block runs it
            // even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays()
    {
        launch();

        // Without its file the manager expands the playlist anew, and the waiting PLAY takes that.
        for (boolean kept : new boolean[] {true, false})
        {
            if (!kept)
            {
                // Only on the second pass, playback is stopped before the file goes.
                click(R.id.stop);
                this.activity.deleteFile("Audio544287_playlist.json");
            }

            // The service holds a playlist other than the screen's, so a PLAY that names the
            // screen's list by id has to bring that list in first.
            this.service.setPlaylist(otherPlaylist());
            Intent load = Audio544287_PlaylistManager.createLoadIntent(this.activity, "Audio544287_playlist.json");
            // The PLAY names the screen's playlist id and carries the manager's load intent as a
            // PendingIntent. The asserts check that the service then plays row 1 from a playlist
            // the same as the screen's.
            Intent play = new Intent(this.service.getPlayAction(), null, this.activity, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", list().id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.activity, 7, load, 0));
            this.activity.startService(play);
            this.host.idle();
            assertEquals("Track Two", playing());
            assertTrue(this.service.getPlaylist().isSameAs(list()));
            assertEquals("Track Two", text(R.id.track_title));
        }
    }
}
