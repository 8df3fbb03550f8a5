/*
 * Tests open the track info dialog the way Start does, by selecting the group 6 item of a row's
 * context menu, then read the dialog's visible lines with Start.trackInfo. Playlists come from
 * items saved through AppHost before launch. A loopback HttpServer on an ephemeral port answers
 * the status page requests for stream items and counts every request in statusRequests. A handler
 * can be held on the release latch to keep a fetch in flight, and stopServer counts the latch down
 * after each test before stopping the server.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog from a row's context menu, for bundled tracks, remote files and streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts requests to either context, so a test can prove a lookup was not repeated.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    private final CountDownLatch release = new CountDownLatch(1);

    private HttpServer server;

    @After
    public void stopServer()
    {
        // Releasing first lets a handler still held in await return instead of waiting out its 5
        // seconds.
        this.release.countDown();

        if (this.server != null)
        {
            this.server.stop(0);
        }
    }

    /** A loopback Shoutcast host whose 7.html has this body (none when null); its address. */
    private String serve(String statusPage, boolean hold) throws IOException
    {
        // Port 0 asks for any free port; the chosen one is read back from getAddress().
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        if (statusPage != null)
        {
            this.server.createContext("/7.html", exchange ->
            {
                this.statusRequests.incrementAndGet();

                try
                {
                    // A wait of 0 seconds returns at once; with hold the handler keeps the request
                    // open until release is counted down or 5 seconds pass.
                    this.release.await(hold ? 5 : 0, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
                // The Content-Length is the UTF-8 byte count, which can differ from the string
                // length for non-ASCII text.
                exchange.sendResponseHeaders(200, body.length);

                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            });
        }
        else
        {
            this.server.createContext("/", exchange ->
            {
                this.statusRequests.incrementAndGet();
                // Every path answers 404, and the length -1 means no body follows; the request is
                // still counted.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
        }

        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    private static AudioItem item(String uri, String title, AudioItem.TrackType type)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Launches with these items saved as the playlist, so the manager's LOAD delivers them. */
    private Audio544287 launch(AppHost host, AudioItem... items) throws IOException
    {
        // The items are saved before the launch so they are the playlist the activity starts with.
        host.keep(items);
        return host.launch();
    }

    /** Selects "track info" on a row and returns the text of the dialog then showing. */
    private static String info(AppHost host, Audio544287 activity, int row)
    {
        // Idling lets the fetch complete before the latest dialog is read.
        Start.contextItem(activity, row, 6);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = Start.trackInfo(dialog);
        // Cancelling and idling leaves no dialog open, so a second call on the same activity
        // starts afresh.
        dialog.cancel();
        host.idle();
        return text;
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesEmptyFields() throws IOException
    {
        AppHost host = new AppHost();
        AssetFileDescriptor fd = this.context.getAssets().openFd("track_one.wav");
        // The shadow retriever matches metadata by data source, so the source is built from the
        // asset's descriptor, offset and length.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio544287 activity = host.launch();

        // The title line comes first, then each field as a heading line and a value line; with no
        // album tag, nothing appears between Singer and Year.
        assertTrue(info(host, activity, 0).startsWith("Tagged\nArtist\nSinger\nYear\n2001"));
    }

    @Test
    public void recreatingWhileABundledTrackIsFetchedFetchesItAgainBeforeThePlaylistIsBack()
    {
        AppHost host = new AppHost();
        Audio544287 activity = host.launch();

        // Android makes and prepares the managed progress dialog 3 again as the new screen
        // restores its state, before the manager brings the playlist back.
        Start.contextItem(activity, 0, 6);
        host.controller.recreate();
        host.controller.get().showDialog(3);
        host.idle();

        // The dialog checked is the info dialog shown once the playlist is back, holding the
        // bundled track's title and description.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One\nDescription\nA one second tone.", Start.trackInfo(dialog));
    }

    @Test
    public void remoteFileShowsItsTagsOrFallsBackToItsTitle() throws IOException
    {
        AppHost host = new AppHost();
        String uri = serve(null, false);
        // Tags are matched by the full URI, so only a.mp3 has them; b.mp3 falls back to its title
        // and c.mp3, whose title is empty, to "Untitled track". The server only supplies the
        // address and answers 404.
        ShadowMediaMetadataRetriever.addMetadata(uri + "a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri + "a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
        Audio544287 activity = launch(host, item(uri + "a.mp3", "Tagged", AudioItem.TrackType.AUDIO_FILE),
            item(uri + "b.mp3", "Plain", AudioItem.TrackType.AUDIO_FILE), item(uri + "c.mp3", "", AudioItem.TrackType.AUDIO_FILE));

        assertTrue(info(host, activity, 0).startsWith("Song\nAlbum\nDisc"));
        assertEquals("Plain", info(host, activity, 1));
        assertEquals("Untitled track", info(host, activity, 2));
    }

    @Test
    public void liveStreamShowsStatusLinesAndSongTitle() throws IOException
    {
        AppHost host = new AppHost();
        // The expected text reads this body as 3 listeners, 1 for online, 9 peak, 100 max, 2
        // unique and 128 kbps, with everything after the sixth comma kept as the song title, comma
        // included.
        String uri = serve("<html><body>3,1,9,100,2,128,Band - Song, Live</body></html>", false) + "stream";
        Audio544287 activity = launch(host, item(uri, "Radio", AudioItem.TrackType.LIVE_STREAM));

        assertEquals("Radio\n\nBand - Song, Live\nStream status\nStream is online\nListeners: 3 (2 unique)\n"
            + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", info(host, activity, 0));
    }

    @Test
    public void streamWithoutStatusPageShowsTitleAndIsNotAskedAgain() throws IOException
    {
        AppHost host = new AppHost();
        String uri = serve(null, false) + "stream";
        Audio544287 activity = launch(host, item(uri, "Radio", AudioItem.TrackType.LIVE_STREAM));

        assertEquals("Radio", info(host, activity, 0));
        // The failed status page is recorded under the stream URI, and the second lookup makes no
        // request, so the count stays at 1.
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Radio", info(host, activity, 0));
        assertEquals(1, this.statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws IOException
    {
        AppHost host = new AppHost();
        // Holding the request keeps the progress dialog up long enough to cancel it.
        String uri = serve("0,1,0,0,0,64,Song", true) + "stream";
        Audio544287 activity = launch(host, item(uri, "Radio", AudioItem.TrackType.LIVE_STREAM));

        Start.contextItem(activity, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The cancel is handled on the main looper while the request is still held; only then is
        // the latch counted down so the server can answer.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        this.release.countDown();
        host.idle();

        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled progress dialog, so the late answer brought up
        // no info dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }
}
