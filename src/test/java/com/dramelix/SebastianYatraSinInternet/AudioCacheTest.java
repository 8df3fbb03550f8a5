/*
 * Robolectric tests of the download cache against a loopback HTTP server. Some tests launch the
 * app and pick cache actions from the first row's groups. They then check the cache service's item
 * status, the files in the cache folder, the download notification and the player. Other tests
 * write cache files with AudioCacheSaver, read them back with AudioCacheLoader, and drive the
 * cache service's LOAD_CACHE and SAVE_CACHE intents, including the order a save and a load must
 * keep. The last tests start FileDownloader on its own to check its Accept header, progress
 * thresholds and errors. The server's handler thread shares a counter, two latches and the last
 * Accept header with the test thread, so those fields are atomic, latches or volatile.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The download cache from the row's cache groups, the cache files, and FileDownloader on its own. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the extra keys that the services here read and broadcast; the cache service's
     * actions use CACHE instead.
     */
    private static final String X = "com.dramelix.SebastianYatraSinInternet.extra.";

    private static final String CACHE = "com.dramelix.SebastianYatraSinInternet.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every request the server receives, so a test can show that a cached file or a bad
     * parameter led to no fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Opens on the first request, so a test can wait until a download has really reached the
     * server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    /**
     * Holds back the rest of /held.wav until counted down; the handler waits on it for at most 10
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * The download notification as it stood at each recorded broadcast, or null, index for index
     * with broadcasts.
     */
    private final List<Notification> shown = new ArrayList<>();

    /**
     * Written on the server thread and read on the test thread, hence volatile; it holds the
     * Accept header of the latest request.
     */
    private volatile String accept;

    private HttpServer server;

    @Before
    public void forgetCaches()
    {
        // The registry of caches is static, so it outlives each test's application.
        for (String name : new String[] {"audio_cache.dat", "Audio544287_cache.dat", "other.dat"})
        {
            AudioCacheService.registerCache(name, null);
        }
    }

    @After
    public void stopServer()
    {
        // Released first so a handler still holding /held.wav finishes at once instead of blocking
        // for up to 10 seconds while the server stops.
        this.release.countDown();

        if (this.server != null)
        {
            this.server.stop(0);
        }
    }

    /** A WAV file of 8 kHz 8-bit mono with this many sample bytes. */
    private static byte[] wav(int samples)
    {
        // The header takes 44 bytes before the samples, so wav(8000) is 8044 bytes: one second at
        // 8000 samples a second.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + samples, the file length less its first 8 bytes; with one byte per
        // sample the byte rate equals the 8000 sample rate, and each block is 1 byte of 8 bits.
        wav.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short)1).putShort((short)1).putInt(8000).putInt(8000).putShort((short)1).putShort((short)8)
            .putInt(0x61746164).putInt(samples);
        return wav.array();
    }

    /**
     * A loopback server: /song.wav (1 s), /big.wav (5 MiB), /held.wav (5 MiB, held after 1 MiB until
     * released), /page (text/html), anything else 404. Returns its root.
     */
    private String serve() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            this.accept = exchange.getRequestHeaders().getFirst("Accept");
            // The count and the latch change before the response is sent, so a waiting test wakes
            // as soon as the request arrives.
            this.requests.incrementAndGet();
            this.requested.countDown();
            // Every path except /page gets a WAV body; any path other than /song.wav gets the
            // large one, whose 44-byte header brings it to exactly 5 MiB, 5242880 bytes.
            byte[] body = path.equals("/page") ? "<html></html>".getBytes() : wav(path.equals("/song.wav") ? 8000 : (5 << 20) - 44);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            boolean known = path.matches("/(song|big|held)\\.wav|/page");
            // A length of -1 sends the 404 with no body, and the final write then writes zero
            // bytes.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);

            try (OutputStream out = exchange.getResponseBody())
            {
                // Only /held.wav writes and flushes its first 1 MiB here, so the client sees
                // progress before the pause; the other paths write nothing at this step.
                int held = path.equals("/held.wav") ? 1 << 20 : 0;
                out.write(body, 0, held);
                out.flush();

                if (held > 0)
                {
                    this.release.await(10, TimeUnit.SECONDS);
                }

                // Writes whatever the first part left, which is the whole body when nothing was
                // held.
                out.write(body, held, known ? body.length - held : 0);
            }
            catch (IOException | InterruptedException e)
            {
                // The client stopped reading.
            }
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** Launches with these remote items saved as the playlist, so the manager's LOAD delivers them. */
    private Audio544287 launch(AppHost host, String... uris) throws IOException
    {
        AudioItem[] items = new AudioItem[uris.length];

        for (int index = 0; index < uris.length; index++)
        {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uris[index];
            item.title = "Remote";
            item.type = AudioItem.TrackType.AUDIO_FILE;
            items[index] = item.build();
        }

        host.keep(items);
        return host.launch();
    }

    /** Records these local broadcasts, and the download notification showing at each. */
    private void record(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        // Listing the default category lets broadcasts that carry it match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                AudioCacheTest.this.broadcasts.add(intent);
                // The notification is taken at the moment of the broadcast, because it is gone
                // once a download has ended.
                AudioCacheTest.this.shown.add(notification());
            }
        }, filter);
    }

    private Notification notification()
    {
        // Null when no notification with the download id is showing.
        return shadowOf((NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
    }

    /**
     * Builds one entry that the cache treats as already downloaded: a file name, the cached flag
     * and the DOWNLOADED status.
     */
    private static AudioCacheMap downloaded(String key, String fileName)
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(key, fileName);
        map.setCached(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        return map;
    }

    private Intent download(String uri, String path)
    {
        Intent intent = new Intent(this.app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", path)
            .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "TIMESTAMP", 1000L);
        return intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private static void select(AppHost host, Audio544287 activity, int group)
    {
        Start.perform(host, activity, new String[] {"select", "0", String.valueOf(group)});
    }

    @Test
    public void cacheAndPlayDownloadsAndPlaysTheFileThenResetAndDeleteIt() throws IOException
    {
        AppHost host = new AppHost();
        String uri = serve() + "/song.wav";
        Audio544287 activity = launch(host, uri);
        record(FileDownloader.BROADCAST_PROGRESS, CACHE + "broadcast.DELETED");
        AudioCacheService cache = host.service(AudioCacheService.class);

        // This one selection leads to every effect checked below: the item is DOWNLOADED, its file
        // holds the served bytes, and the player runs that file.
        select(host, activity, 11);
        host.idle();

        File file = new File(AudioCacheMap.getFolder(), "song.wav");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.isItemCached(uri));
        assertArrayEquals(wav(8000), Files.readAllBytes(file.toPath()));
        // The first recorded notification already shows 8044, the whole file, because this small
        // download reports progress only at its end.
        assertEquals(8044, this.shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(notification());
        // After the download the cache service is out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()),
            shadowOf((MediaPlayer)ReflectionHelpers.getField(audio, "player")).getDataSource());
        assertEquals(1, this.requests.get());

        // A file already in the cache is not fetched again and puts up no download notification.
        select(host, activity, 11);
        host.idle();
        assertNull(notification());
        assertEquals(1, this.requests.get());

        // Playback moves 500 ms on and progress 500 is recorded, so the next group's reset has
        // something to undo.
        host.advance(500);
        cache.setItemProgress(uri, 500);
        select(host, activity, 18);
        host.idle();
        // After group 18 the stored progress is back at 0, and playback has restarted under 100 ms
        // from the start.
        assertEquals(0, cache.getItem(uri).progress);
        assertTrue(audio.getPosition() < 100);

        // This group removes the file and the cached mark, then broadcasts DELETED with the file's
        // path.
        select(host, activity, 19);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
        // Index 1, because the one-second download sent a single progress broadcast before this
        // DELETED one.
        assertEquals(file.getPath(), this.broadcasts.get(1).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void cancelFromTheRowStopsTheRunningDownloadAndIgnoresAStaleCancel() throws Exception
    {
        AppHost host = new AppHost();
        String uri = serve() + "/held.wav";
        Audio544287 activity = launch(host, uri);
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);

        // The intents go to the downloader by hand: the host's idle waits for the held download.
        select(host, activity, 12);
        // Runs the downloader on the intent the selection started, so the test can act while the
        // server holds the body back.
        downloader.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 0);
        // Waits until the request has reached the server, so the download is really running when
        // the cancel arrives.
        assertTrue(this.requested.await(10, TimeUnit.SECONDS));
        // A stale cancel with timestamp 1 must be ignored, leaving the item DOWNLOADING.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1L), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);

        // The cancel this group sends is delivered the same way by hand, and it does stop the
        // download.
        select(host, activity, 13);
        downloader.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        // Releasing the server lets the rest of the body arrive; the item must stay CANCELLED and
        // no partial file may remain.
        this.release.countDown();
        host.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(AudioCacheMap.getFolder(), "held.wav").exists());
        assertNull(notification());

        // A cancel of all carries no extras.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 0);
        host.idle();
        // With nothing running, a cancel of all changes nothing.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
    }

    @Test
    public void cacheFileIsLoadedMergedOnceAndSavedThroughIntents() throws IOException
    {
        AppHost host = new AppHost();
        // y goes into the main cache file with progress 1234; x goes into the second file, which a
        // launch merges in.
        AudioCacheMap current = downloaded("y", "y.wav");
        current.setProgress("y", 1234);
        AudioCacheSaver.write(this.app, "audio_cache.dat", current);
        AudioCacheSaver.write(this.app, "Audio544287_cache.dat", downloaded("x", "x.wav"));
        Audio544287 activity = host.launch();
        record(CACHE + "broadcast.SAVED");
        AudioCacheService cache = host.service(AudioCacheService.class);

        assertEquals(1234, cache.getItem("y").progress);
        assertTrue(cache.hasItem("x"));
        // The merged file is deleted once its items are in the cache.
        assertFalse(this.app.getFileStreamPath("Audio544287_cache.dat").exists());

        // New contents are written while the app runs: w into the main file, which LOAD_CACHE then
        // reads, and z into the second file after the earlier one was deleted.
        AudioCacheSaver.write(this.app, "audio_cache.dat", downloaded("w", "w.wav"));
        this.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, this.app, AudioCacheService.class));
        AudioCacheSaver.write(this.app, "Audio544287_cache.dat", downloaded("z", "z.wav"));
        Start.perform(host, activity, new String[] {"restart"});
        host.idle();
        assertTrue(cache.hasItem("w"));
        // w arrives through the load, but z does not, because the restart merges nothing a second
        // time; the second file is left in place.
        assertFalse(cache.hasItem("z"));
        assertTrue(this.app.getFileStreamPath("Audio544287_cache.dat").exists());

        // SAVE_CACHE writes the cache to the main file, which is read back below.
        this.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, this.app, AudioCacheService.class));
        host.idle();
        AudioCacheMap saved = AudioCacheLoader.read(this.app.getFileStreamPath("audio_cache.dat"));
        // The SAVED broadcast names the file that was written.
        assertEquals("audio_cache.dat", this.broadcasts.get(0).getStringExtra(X + "FILENAME"));

        // All three entries survive: y from the first load, x from the merge, w from the later
        // load.
        for (String key : new String[] {"w", "x", "y"})
        {
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(key));
        }
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereAndAutoplays() throws IOException
    {
        AppHost host = new AppHost();
        String uri = serve() + "/song.wav";
        host.launch();
        record(CACHE + "broadcast.DOWNLOADED");
        // The downloader writes to the given path, so the folder has to exist first.
        new File(AudioCacheMap.getFolder()).mkdirs();
        String path = new File(AudioCacheMap.getFolder(), "song.wav").getPath();
        // An immutable pending intent whose broadcast shows that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // The AUDIO_CACHE_FILENAME extra points the result at other.dat, which is not the cache
        // the app has loaded.
        this.app.startService(download(uri, path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.idle();

        CacheItem item = AudioCacheLoader.read(this.app.getFileStreamPath("other.dat")).getItem(uri);
        // The entry in other.dat is local, downloaded, and names only the file, not the whole
        // path.
        assertTrue(item.local);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("song.wav", item.fileName);
        // The loaded cache does not learn of a download that was recorded in another file.
        assertFalse(host.service(AudioCacheService.class).hasItem(uri));
        assertEquals(path, this.broadcasts.get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(this.app).getBroadcastIntents().stream().anyMatch(sent -> "autoplay".equals(sent.getAction())));
        // AudioCacheUpdater has left the foreground once the download is done.
        assertTrue(shadowOf(host.service(AudioCacheUpdater.class)).isForegroundStopped());

        // A URL the current cache also holds autoplays and is reported downloaded once.
        host.service(AudioCacheService.class).setItemStatus(uri, CacheItem.Status.QUEUED);
        this.app.startService(download(uri, path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.idle();
        // Two DOWNLOADED broadcasts in all, one per download, so the second download is reported
        // once even though two caches hold its URL.
        assertEquals(2, this.broadcasts.size());
        assertEquals(2, shadowOf(this.app).getBroadcastIntents().stream().filter(sent -> "autoplay".equals(sent.getAction())).count());
        // The current cache marks its own entry as cached too.
        assertTrue(host.service(AudioCacheService.class).isItemCached(uri));
    }

    @Test
    public void aSaveInProgressKeepsLaterChangesUnsavedAndHoldsBackALoadOfItsFile() throws IOException
    {
        AppHost host = new AppHost();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE");

        // A change made after the saver wrote the file, before its SAVED arrives, is saved next.
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        cache.onStartCommand(save, 0, 0);
        // The cache service started the saver; running the saver's work by hand lets the test act
        // between the write and the SAVED reply.
        saver.onHandleIntent(shadowOf(this.app).getNextStartedService());
        // Moves the clock on, so the change below comes later than the write.
        SystemClock.sleep(10);
        cache.setItemStatus("k", CacheItem.Status.DOWNLOADING);
        // Idling delivers the saver's SAVED; the change made after the write must still count as
        // unsaved.
        host.idle();
        // With ONLY_IF_CHANGED this save runs only because of that pending change, and the file
        // then shows DOWNLOADING.
        cache.onStartCommand(new Intent(save).putExtra(X + "ONLY_IF_CHANGED", true), 0, 0);
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADING,
            AudioCacheLoader.read(this.app.getFileStreamPath("audio_cache.dat")).getStatus("k"));

        // A load of the file being saved starts once the save has ended.
        cache.onStartCommand(save, 0, 0);
        // The saver intent is taken but not run, so the save is still in progress.
        Intent saving = shadowOf(this.app).getNextStartedService();
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 0);
        // No loader starts while its file is being saved.
        assertNull(shadowOf(this.app).getNextStartedService());
        saver.onHandleIntent(saving);
        // Idling the main looper delivers SAVED, and only then does the held load start
        // AudioCacheLoader.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(this.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncTurnsAVanishedFileOfADownloadBackToNone() throws IOException
    {
        AppHost host = new AppHost();
        String root = serve();
        AudioCacheMap map = downloaded(root + "/gone.wav", "gone.wav");
        // Both downloaded entries are merged into one map, which is saved as the main cache file.
        map.merge(downloaded(root + "/kept.wav", "kept.wav"));
        AudioCacheSaver.write(this.app, "audio_cache.dat", map);
        new File(AudioCacheMap.getFolder()).mkdirs();
        // Only kept.wav exists on disk; the file for gone.wav has vanished.
        Files.write(new File(AudioCacheMap.getFolder(), "kept.wav").toPath(), wav(8));
        Audio544287 activity = launch(host, root + "/gone.wav", root + "/kept.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Each start binds the cache service and runs one sync; the first clears the local flag.
        Start.perform(host, activity, new String[] {"restart"});
        host.idle();
        assertFalse(cache.isItemCached(root + "/gone.wav"));
        Start.perform(host, activity, new String[] {"restart"});
        host.idle();
        // The second sync then turns the entry with no file back to NONE.
        assertEquals(CacheItem.Status.NONE, cache.getItem(root + "/gone.wav").status);
        assertTrue(cache.isItemCached(root + "/kept.wav"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(root + "/kept.wav").status);
        // Sync only checks files and never contacts the server.
        assertEquals(0, this.requests.get());
    }

    @Test
    public void downloaderSendsItsAcceptHeaderAndReportsProgressEachThreshold() throws IOException
    {
        AppHost host = new AppHost();
        String uri = serve() + "/big.wav";
        record(FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED);
        new File(AudioCacheMap.getFolder()).mkdirs();
        File file = new File(AudioCacheMap.getFolder(), "big.wav");

        // The app is never launched here, so FileDownloader runs on its own.
        this.app.startService(download(uri, file.getPath()));
        host.idle();

        assertEquals("audio/*", this.accept);
        // Three progress broadcasts, then DOWNLOADED.
        assertEquals(4, this.broadcasts.size());
        long last = 0;

        for (Intent progress : this.broadcasts.subList(0, 3))
        {
            assertEquals(5L << 20, progress.getLongExtra(X + "TOTAL_BYTES", 0));
            long bytes = progress.getLongExtra(X + "PROGRESS_BYTES", 0);
            // Each progress step is at least 2 MiB past the previous one unless it is the final
            // total, for example 2 MiB, 4 MiB, then 5 MiB.
            assertTrue(bytes - last >= 2 << 20 || bytes == 5L << 20);
            last = bytes;
        }

        assertEquals(5L << 20, last);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, this.broadcasts.get(3).getAction());
        // The file on disk holds all 5242880 bytes.
        assertEquals(5L << 20, file.length());
    }

    @Test
    public void downloaderReportsErrorsForRefusedTypeHttpErrorAndMissingPath() throws IOException
    {
        AppHost host = new AppHost();
        String root = serve();
        record(FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_DOWNLOADED);
        File folder = new File(AudioCacheMap.getFolder());
        folder.mkdirs();

        // The three downloads are started in this order, and their errors are expected in the same
        // order.
        this.app.startService(download(root + "/page", new File(folder, "page").getPath()));
        this.app.startService(download(root + "/missing.wav", new File(folder, "missing.wav").getPath()));
        // A null target path is refused before any request is sent, which is why the server counts
        // only 2.
        this.app.startService(download(root + "/song.wav", null));
        host.idle();

        assertEquals(3, this.broadcasts.size());
        // /page answers with text/html, which is on the refused list.
        assertTrue(this.broadcasts.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(this.broadcasts.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(this.app.getString(R.string.error_invalid_parameters), this.broadcasts.get(2).getStringExtra(X + "ERROR_MESSAGE"));
        // Neither failed download leaves a file in the folder.
        assertEquals(0, folder.list().length);
        assertEquals(2, this.requests.get());
    }
}
