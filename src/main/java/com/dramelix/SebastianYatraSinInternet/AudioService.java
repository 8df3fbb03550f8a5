package com.dramelix.SebastianYatraSinInternet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background player of a playlist on one MediaPlayer. Controlled by the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents; every change goes out as a local broadcast.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * prepared, so position and duration read -1 in the other two states.
     */
    public enum State
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.dramelix.SebastianYatraSinInternet.audio.action.";

    private static final String BROADCAST_PREFIX = "com.dramelix.SebastianYatraSinInternet.broadcast.";

    private static final String EXTRA_PREFIX = "com.dramelix.SebastianYatraSinInternet.extra.";

    // The running service, for the playlist manager's static calls.
    private static volatile AudioService instance;

    /**
     * Where a newly started track begins, in milliseconds; used once, by the next prepared track.
     */
    public int startPosition;

    // Kept for the callers, which always set it off; nothing resumes by itself.
    private boolean autoResume;

    /**
     * Null until a PLAY brings one. PREVIOUS, NEXT and playTrack do nothing without it.
     */
    private Playlist playlist;

    private MediaPlayer player;

    private State state = State.Stopped;

    // The item loaded into the player, null when none.
    private AudioItem currentItem;

    /**
     * Sent with every STATE_CHANGED. A PLAY without the extra keeps the last value.
     */
    private int playerType;

    // A PLAY for a playlist not held yet waits here until onPlaylistLoaded brings it.
    private String pendingPlaylistId;

    /**
     * The track index the waiting PLAY asked for; -1 means the first track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Main-thread handler, so playlists delivered from the manager's worker thread are taken on
     * the thread that runs the intents and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // Set last, once the player and its listeners exist, so the static calls never reach a
        // half-built service.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared only while it still points at this service, so a newer instance is kept.
        if (instance == this)
        {
            instance = null;
        }

        // Drops queued playlist deliveries first, so none runs after the player is gone.
        this.handler.removeCallbacksAndMessages(null);
        this.player.release();
        this.player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (this.getPlayAction().equals(action))
        {
            this.onPlayIntent(intent);
        }
        else if (this.getPauseAction().equals(action))
        {
            this.pause();
        }
        else if (this.getStopAction().equals(action))
        {
            this.stop();
        }
        else if (this.getPreviousAction().equals(action))
        {
            // PREVIOUS always wraps, so it gives a track whenever the playlist has items. An empty
            // one gives -1, which startTrack ignores.
            if (this.playlist != null)
            {
                this.startTrack(this.playlist.previous());
            }
        }
        else if (this.getNextAction().equals(action))
        {
            if (this.playlist != null)
            {
                // MANUAL wraps past the last track and ignores ONE_TRACK, so this is -1 only for
                // an empty playlist.
                int next = this.playlist.next(Playlist.AdvanceMode.MANUAL);

                if (next >= 0)
                {
                    this.startTrack(next);
                }
            }
        }

        // START only keeps the service running.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    /**
     * Holds the playlist; it takes the player's state so its rows show it.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        if (playlist != null)
        {
            playlist.playerState = this.state;
        }
    }

    public State getState()
    {
        return this.state;
    }

    public boolean isPrepared()
    {
        return (this.state == State.Playing) || (this.state == State.Paused);
    }

    public boolean isPlaying()
    {
        return this.state == State.Playing;
    }

    public boolean isPaused()
    {
        return this.state == State.Paused;
    }

    public boolean isStopped()
    {
        return this.state == State.Stopped;
    }

    public boolean isStreaming()
    {
        return (this.currentItem != null) && this.currentItem.type.isStream();
    }

    /**
     * The playback position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition()
    {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The track length in milliseconds, -1 when no track is prepared.
     */
    public int getDuration()
    {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Moves a prepared track to the position and reports it; does nothing otherwise.
     */
    public void seekTo(int position)
    {
        if (this.isPrepared())
        {
            // The broadcast carries the requested position, not where the player lands.
            this.player.seekTo(position);
            Intent intent = this.newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The loaded track's title, or its URI when it has none; the no_track text without a track.
     */
    public String getNowPlayingText()
    {
        AudioItem item = this.currentItem;

        if (item == null)
        {
            return this.getString(R.string.no_track);
        }

        // An empty title counts as none.
        return (item.title != null) && (item.title.length() > 0) ? item.title : item.uri;
    }

    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads. The
     * running service takes it when a PLAY is waiting for that playlist, and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = instance;

        if ((service != null) && (playlist != null))
        {
            // The pending fields are read and written only on the main thread, so the check runs
            // there rather than on the worker thread.
            service.handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A playlist other than the awaited one is dropped, as is any playlist
                        // when no PLAY is waiting.
                        if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(playlist.id))
                        {
                            int index = service.pendingTrackIndex;
                            // Cleared before playing, so a second delivery of the same playlist
                            // starts nothing more.
                            service.pendingPlaylistId = null;
                            service.pendingTrackIndex = -1;
                            service.setPlaylist(playlist);
                            service.playTrack(index);
                        }
                    }
                });
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it expands; a PLAY
     * waiting for that playlist takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Zero or less plays from the start. The value is reset so later tracks do not inherit it.
        if (this.startPosition > 0)
        {
            mediaPlayer.seekTo(this.startPosition);
        }

        this.startPosition = 0;
        mediaPlayer.start();
        this.setState(State.Playing);
    }

    /**
     * A finished track moves on as the playlist's repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // AUTOMATIC follows the repeat mode. ONE_TRACK gives the same index again, and OFF gives
        // -1 after the last track, which stops the player.
        int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;

        if (next >= 0)
        {
            this.startTrack(next);
        }
        else
        {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        this.fail();
        // True marks the error handled, so MediaPlayer does not also call onCompletion and advance
        // to the next track.
        return true;
    }

    /**
     * PLAY for a playlist the service does not hold sends the load intent and waits for it;
     * otherwise it plays the track index of the held playlist.
     */
    private void onPlayIntent(Intent intent)
    {
        // A PLAY without a player type keeps the previous one.
        this.playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

        // Only a named playlist that differs from the held one waits. Without an id, the held
        // playlist is played.
        if ((playlistId != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id)))
        {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            // Without a load intent, the PLAY stays pending until onPlaylistLoaded brings that
            // playlist.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent drops the wait, so no later delivery starts the
                    // track.
                    this.pendingPlaylistId = null;
                }
            }

            // Nothing plays yet, and any current track goes on until the playlist arrives.
            return;
        }

        // A direct PLAY replaces any play still waiting for its playlist.
        this.pendingPlaylistId = null;
        this.playTrack(index);
    }

    /**
     * Resumes the paused track when the index names it, keeps a playing or preparing one going,
     * and starts any other. No index (-1) means the first track.
     */
    private void playTrack(int index)
    {
        if (this.playlist == null)
        {
            return;
        }

        if (index < 0)
        {
            index = 0;
        }

        AudioItem item = this.playlist.get(index);

        // For the same item in a state other than Stopped, only the index is updated. Preparing
        // goes on to onPrepared and Playing continues.
        if ((item != null) && (this.state != State.Stopped) && AudioItem.matches(item, this.currentItem))
        {
            this.playlist.setCurrentIndex(index);

            if (this.state == State.Paused)
            {
                // Resumes from where it paused instead of restarting.
                this.player.start();
                this.setState(State.Playing);
            }

            return;
        }

        this.startTrack(index);
    }

    /**
     * Loads the playlist's item into the player and prepares it: a bundled track from the
     * assets, a downloaded one from its cache file, any other from its URI.
     */
    private void startTrack(int index)
    {
        // The playlist must be held. An invalid index, such as -1 from an empty playlist, leaves
        // everything as it is.
        AudioItem item = this.playlist.get(index);

        if (item == null)
        {
            return;
        }

        // The index and item are set before the broadcasts, so receivers that read the service see
        // the new track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // reset returns the player to idle, the only state in which setDataSource is allowed.
        this.player.reset();

        Intent trackIntent = this.newBroadcast("TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        this.broadcastManager.sendBroadcast(trackIntent);

        Intent textIntent = this.newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", this.getNowPlayingText());
        this.broadcastManager.sendBroadcast(textIntent);

        try
        {
            if (item.isAsset())
            {
                // Assets are opened by descriptor with offset and length, since a bundled file
                // sits inside the APK at an offset.
                AssetFileDescriptor descriptor = this.getAssets().openFd(item.assetPath(this.playlist.folder));

                try
                {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                }
                finally
                {
                    // MediaPlayer keeps its own copy of the descriptor once setDataSource returns,
                    // so it is closed here, also when setting the source fails.
                    descriptor.close();
                }
            }
            else
            {
                // A downloaded copy is used before the URI; null means none is on disk.
                String downloaded = AudioCacheService.getDownloadedPath(item.uri);
                this.player.setDataSource((downloaded != null) ? downloaded : item.uri);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // An unreadable source stops the player and sends ERROR, and the state never becomes
            // Preparing.
            this.fail();
            return;
        }

        // Preparing is set before prepareAsync, so a state check before onPrepared sees a track on
        // its way.
        this.setState(State.Preparing);
        this.player.prepareAsync();
    }

    private void pause()
    {
        // Only a playing track pauses. A preparing one still starts when it is prepared.
        if (this.state == State.Playing)
        {
            this.player.pause();
            this.setState(State.Paused);
        }
    }

    private void stop()
    {
        this.player.reset();
        this.currentItem = null;
        this.setState(State.Stopped);
    }

    /**
     * The current track could not be opened or played: the player stops and ERROR names it.
     */
    private void fail()
    {
        // The name is read before stop clears the current item; afterwards it would be the
        // no_track text.
        String name = this.getNowPlayingText();
        this.stop();

        Intent intent = this.newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.unable_to_play_track, name));
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only place the state changes. It keeps the playlist's copy in step and broadcasts each
     * change.
     */
    private void setState(State state)
    {
        this.state = state;

        if (this.playlist != null)
        {
            this.playlist.playerState = state;
        }

        Intent intent = this.newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
