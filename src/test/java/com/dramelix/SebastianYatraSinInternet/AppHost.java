package com.dramelix.SebastianYatraSinInternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * The device side of the app under Robolectric, which runs no service by itself: each service the
 * app starts or binds is created once and receives its intents and bindings, AsyncTasks and
 * IntentService threads run, and the main looper runs until all is quiet. External storage is
 * mounted, as on a device. It also stands in for
 * the device's audio decoder: the media shadows learn the length of the app's PCM WAV audio from
 * its header, and audio that can't be decoded fails as it would on a device.
 */
public final class AppHost
{
    private final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, Service> services = new HashMap<>();

    /**
     * Keyed by the names describeDescriptor gives; a value of -1 marks audio that is not PCM WAV.
     */
    private final Map<String, Integer> decodedLengths = new HashMap<>();

    private final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Daemon threads, so a task that never ends cannot keep the test JVM alive.
     */
    private final ExecutorService taskThreads = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Increases with every delivered intent, as the system's start ids do.
     */
    private int startId;

    /**
     * Static so the shadow classes, which Robolectric instantiates, can reach the host. The most
     * recently built host wins.
     */
    private static AppHost current;

    public ActivityController<? extends Activity> controller;

    public AppHost()
    {
        // Descriptor sources are named by their content so that decode() can find the length
        // recorded for them.
        DataSource.setFileDescriptorTransform(this::describeDescriptor);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(this::decode);
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            // Counted before the task is queued, so idle() never sees 0 while a task is still
            // waiting to run.
            this.runningTasks.incrementAndGet();
            this.taskThreads.execute(() ->
            {
                try
                {
                    task.run();
                }
                finally
                {
                    this.runningTasks.decrementAndGet();
                }
            });
        });

        current = this;
    }

    /** The one instance of a service class, created on first use. */
    public <T extends Service> T service(Class<T> type)
    {
        Service service = this.services.get(type.getName());

        if (service == null)
        {
            service = Robolectric.buildService(type, new Intent(this.app, type)).create().get();
            this.services.put(type.getName(), service);
        }

        return type.cast(service);
    }

    /** Launches the app's launcher activity, with extras for its intent, and runs until quiet. */
    public Activity launch(Map<String, ?> extras)
    {
        // Integer extras keep their type. Every other value is put as its String.valueOf text.
        Intent launch = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());

        for (Map.Entry<String, ?> extra : extras.entrySet())
        {
            if (extra.getValue() instanceof Integer)
            {
                launch.putExtra(extra.getKey(), (Integer)extra.getValue());
            }
            else
            {
                launch.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
            }
        }

        try
        {
            Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            this.controller = Robolectric.buildActivity(type, launch).setup();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }

        this.idle();
        return this.controller.get();
    }

    public Audio544287 launch()
    {
        // The cast holds only while Audio544287 is the launcher activity.
        return (Audio544287)this.launch(new HashMap<String, Object>());
    }

    /** Finishes the launched activity, as leaving it does, and runs until quiet. */
    public void end()
    {
        // Runs the lifecycle in the order a device does when the activity is left.
        this.controller.pause().stop().destroy();
        this.idle();
    }

    /** Finishes the launched activity and launches the app anew. */
    public Audio544287 relaunch()
    {
        this.end();
        return this.launch();
    }

    /** Saves these items as the screen's kept playlist, which the manager's LOAD delivers at launch. */
    public void keep(AudioItem... items) throws IOException
    {
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.id = Audio544287.class.getName();
        builder.items = new ArrayList<>(Arrays.asList(items));
        builder.timestamp = System.currentTimeMillis();

        // The manager loads this file name. Mode 0 is private and replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(this.app.openFileOutput("Audio544287_playlist.json", 0)))
        {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }

    /** Runs started services, background work and due main-thread tasks until nothing is left. */
    public void idle()
    {
        Looper main = Looper.getMainLooper();

        // The round cap turns work that keeps rescheduling itself into a failure instead of a
        // hang.
        for (int round = 0; round < 10000; round++)
        {
            boolean busy = false;
            shadowOf(main).idle();
            Intent intent;

            while ((intent = shadowOf(this.app).getNextStartedService()) != null)
            {
                this.deliver(intent);
                busy = true;
            }

            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // Other loopers include IntentService worker threads, whose handlers run only when
                // idled here.
                if ((looper != main) && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }

            // While background tasks run, the loop sleeps 5 ms per round and counts the round as
            // busy.
            if (this.runningTasks.get() > 0)
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                busy = true;
            }

            // Quiet only when a whole round did nothing and the main looper is still idle, because
            // delivered work may have posted to it.
            if (!busy && shadowOf(main).isIdle())
            {
                return;
            }
        }

        throw new IllegalStateException("the app does not come to rest");
    }

    /** Lets the given time pass on the device clock, running what falls due on the way. */
    public void advance(long millis)
    {
        for (long passed = 0; passed < millis; passed += 100)
        {
            // Steps of 100 ms let work that falls due in between run near its time; advance(250)
            // idles for 100, 100 and 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            this.idle();
        }
    }

    private void deliver(Intent intent)
    {
        try
        {
            Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are always 0. startId grows with each delivery.
            this.service(type).onStartCommand(intent, 0, ++this.startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's part of bindService: the service is created once and its binder handed to the
     * connection on the main thread. Unbinding leaves the service running, as started services do.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceBinding extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            if (current == null)
            {
                // Without a host, Robolectric's own binding applies.
                return super.bindService(intent, connection, flags);
            }

            try
            {
                Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                IBinder binder = current.service(type).onBind(intent);
                // Posted rather than called, because Android delivers onServiceConnected later on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(
                    () -> connection.onServiceConnected(intent.getComponent(), binder));
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection)
        {
            if (current == null)
            {
                // With a host, unbinding does nothing, and the service stays created.
                super.unbindService(connection);
            }
        }
    }

    /** Android's showDialog prepares a managed dialog each time it shows, not only when it is made. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity
    {
        @Implementation
        @Override
        protected boolean showDialog(int id, android.os.Bundle args)
        {
            android.app.Dialog dialog = this.getDialogById(id);

            if (dialog != null)
            {
                // Calls the real onPrepareDialog by reflection before the shadow shows the dialog.
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, this.realActivity, "onPrepareDialog",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.app.Dialog.class, dialog),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args));
            }

            return super.showDialog(id, args);
        }
    }

    /** Names a descriptor's audio by its content, and remembers the length decoded from it. */
    private String describeDescriptor(FileDescriptor descriptor, long offset)
    {
        try
        {
            // Only the first 64 KiB are read, so the header and the start of the data chunk must
            // fall within them.
            ByteBuffer head = ByteBuffer.allocate(64 * 1024);
            // The positional read leaves the descriptor's position unchanged. Closing this stream
            // would close the app's descriptor.
            new FileInputStream(descriptor).getChannel().read(head, offset);
            byte[] bytes = new byte[head.position()];
            head.flip();
            head.get(bytes);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            // Identical content gets the same name and so the same recorded length.
            String name = "audio:" + Long.toHexString(crc.getValue());
            this.decodedLengths.put(name, wavLength(bytes));
            return name;
        }
        catch (IOException e)
        {
            return "unreadable:" + descriptor;
        }
    }

    private ShadowMediaPlayer.MediaInfo decode(DataSource source)
    {
        String name = nameOf(source);
        Integer length = this.decodedLengths.get(name);

        if ((length == null) && !name.startsWith("audio:"))
        {
            // Stays -1 when the source cannot be opened, so playback fails.
            length = -1;

            try (InputStream in = open(name))
            {
                length = wavLength(in.readNBytes(64 * 1024));
            }
            catch (IOException e)
            {
                // Unreadable audio fails when played, as on a device.
            }
        }

        // Failed sources report a duration of 0, not a negative one.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Math.max(length == null ? -1 : length, 0), 0);

        if ((length == null) || (length < 0))
        {
            // The shadow runs only events after the start position; one at 0 would lose to completion.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }

        return info;
    }

    private static InputStream open(String name) throws IOException
    {
        if (name.startsWith("http://") || name.startsWith("https://"))
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(name).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            return connection.getInputStream();
        }

        return new FileInputStream(new File(name.startsWith("file://") ? name.substring(7) : name));
    }

    /** The play time in ms of a PCM WAV file from its header, or -1 when it is not one. */
    static int wavLength(byte[] bytes)
    {
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // The length check comes first, since reading at offset 8 needs 12 bytes.
        if ((bytes.length < 12) || (wav.getInt(0) != 0x46464952) || (wav.getInt(8) != 0x45564157))
        {
            return -1;
        }

        int byteRate = 0;

        // Only chunks whose 8-byte header lies within the bytes read are examined.
        for (int chunk = 12; chunk + 8 <= bytes.length; )
        {
            int id = wav.getInt(chunk);
            int size = wav.getInt(chunk + 4);

            if (id == 0x20746d66)
            {
                // The byte rate must come from an earlier chunk; a data chunk seen before it is
                // skipped.
                byteRate = wav.getInt(chunk + 16);
            }
            else if ((id == 0x61746164) && (byteRate > 0))
            {
                // The size is read as unsigned and multiplied in long to avoid overflow; 176400
                // bytes at 44100 bytes/s gives 4000 ms.
                return (int)((size & 0xffffffffL) * 1000L / byteRate);
            }

            // Chunks are padded to an even size, so a 3-byte chunk advances 12 bytes.
            chunk += 8 + size + (size & 1);
        }

        return -1;
    }

    private static String nameOf(DataSource source)
    {
        try
        {
            // Reads Robolectric's private field by name, so renaming that field breaks every
            // decode.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
