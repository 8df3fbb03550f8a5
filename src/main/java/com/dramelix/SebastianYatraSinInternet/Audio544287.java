/*
 * Runs a screen that lists audio tracks and controls playback through a bound AudioService, with
 * an AudioCacheService for downloads and a playlist manager service that loads, expands and saves
 * the list as JSON. onStart binds both services and registers three local broadcast receivers;
 * onStop unbinds and unregisters them. The playlist field is built from string-array resources or
 * taken from manager broadcasts, then pushed into the service and the list adapter. Clicks and
 * context menu entries become service intents, while service broadcasts update the seek bar, time
 * labels and title.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the transport and indicator buttons plus the adapter's
 * item-click and context-menu listener interfaces, which is why refreshAdapter passes this same
 * instance to AudioItemAdapter three times.
 */
public class Audio544287 extends AndromoActivity implements View.OnClickListener,
        AudioItemAdapter.ItemClickListener, AudioItemAdapter.ItemContextMenuListener
{
    /**
     * Request codes 1 to 3 also select the ringtone type: handleRingtonePermission and
     * onRequestPermissionsResult each map them to the matching RingtoneManager type, and
     * onContextItemSelected picks the code from menu groups 1, 2 and 3.
     */
    private static final int GRAB_PERMISSION_RINGTONE = 1;

    private static final int GRAB_PERMISSION_NOTIFICATION = 2;

    private static final int GRAB_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings page opened through startActivityForResult;
     * onActivityResult matches on it to retry the stored ringtone request.
     */
    private static final int GRAB_PERMISSION_WRITE_SETTINGS = 50;

    private static boolean enabledFlag = true;

    /**
     * Static, so one instance is shared by every Audio544287; isParentReachable asks it whether
     * the parent screen is reachable under the "material" key.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

    /**
     * Last swatch colour other than -1 received by onToolbarSwatchReady, used as the music
     * controls background.
     */
    private int toolbarColor;

    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing. It
     * is saved as "StatusText", and several places compare it with the no_track string to tell the
     * placeholder from a real title.
     */
    private String statusText;

    // Connection to AudioService so we can call APIs to play audio
    private AudioService audioService;

    /**
     * Responds to broadcast messages sent by the audio service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Is the AudioCacheService bound to the activity?
     */
    private boolean cacheServiceBound;

    /**
     * A bound connection to the Audio Cache Service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Responds to broadcast messages sent by the ringtone service
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Responds to broadcast messages sent by the playlist Manager service
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and unregistered
     * in onStop, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created each time the cache service connects and cancelled in onStop; its activity field
     * must be set before execute.
     */
    private Audio544287.CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Scroll offset for the info dialog's scroll view; zeroed for each new track, saved in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings form the info dialog's model. applyTrackInfo or a TrackInfoTask
     * listener fills them, onPrepareDialog renders them, and the instance state bundle carries
     * them over recreation. A null or empty value hides that field's heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to pick a task, saved as a parcelable so onCreate treats track info as
     * pending after recreation, and cleared when results arrive or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running detail fetch, whichever subclass was chosen; kept so the progress dialog's
     * cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose metadata fetch returned null or StreamInfo.empty().
     * isNewBadHtml compares against it, so reopening the details of that same stream skips the
     * network fetch and shows only the item's own data. Written by the StreamInfoTask listener and
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the list goes through the playlist manager. The
     * list then arrives by broadcast, onStop saves it and onRestart checks the manager's stored
     * status.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both a playlist and the service exist. onCreate sets it false;
     * refreshAdapter or onServiceConnected clears it when it is handled.
     */
    private boolean autoPlayPending;

    /** Flags whether the activity is going through a configuration change. */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate and used without null checks by playTrack, updatePlayerUi, onClick and
     * the receivers, so those paths rely on the layout containing R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The Refresh MenuItem. Note that this can be null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a refresh animation was requested while refreshMenuItem was null.
     * startRefreshAnimation sets it false once it can expand the item, onCreateOptionsMenu starts
     * the animation when it finds it true, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;

    /**
     * Whether the options menu keeps its refresh item; set for expandable lists. When false,
     * onCreateOptionsMenu removes the item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be on screen; its OK and cancel handlers clear it.
     * onCreate reads the saved value to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. Broadcast handlers replace it as a whole, and the service may
     * hold a different Playlist object for the same list, which is why comparisons go through
     * isSameAs.
     */
    private Playlist playlist;

    private CacheMonitor cacheMonitor;

    /** Status bar indicating progress of current track */
    private SeekBar seekBar;

    /** Time elapsed in current clip */
    private TextView currentTimeView;

    /** Length of current clip */
    private TextView totalTimeView;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next call
     * finds the view again, and updatePlayerUi treats null as a reason to fetch the title from the
     * service.
     */
    private TextView trackTitleView;

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen; onCreate fills it from AppTitle.getDefaultIndex, and the share
     * fallbacks pass it to AppTitle.getTitle.
     */
    int themeIndex = -1;

    // The request code of the permission request we have sent out.
    private int pendingPermissionRequestCode = -1;

    /** Item index for the pending permission request */
    private int pendingPermissionItem = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Created on first use and reused, so showToast updates one Toast through setText instead of
     * building a new one for each message.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons and the title and time text; applyThemeColors overwrites this
     * initial value.
     */
    private int themeColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors copies
     * themeColor into it and then replaces it with the toolbar theme's secondary text colour when
     * that theme exists.
     */
    private int themeAccentColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService in onStart and playTrack. onStart binds only when this and
     * serviceBound are both false, and onStop unbinds when either is true, so a binding that has
     * not connected yet is still released.
     */
    private boolean bindingInProgress = false;

    // Context menu options.
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Governs the share action in the options menu; shareMenuEnabled separately governs the share
     * entry in each track's context menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Applied by each blink tick and then flipped, so the time label alternates between visible
     * and invisible; true makes the next tick show it.
     */
    private boolean blinkState = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread building
     * the activity, the UI thread; fetch callbacks post their view changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and the service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the audio service binding. It is passed to bindService in onStart and playTrack
     * and to unbindService in onStop.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection()
        {
            // Stores the service, refreshes the transport, then reconciles playlists: a non-empty
            // service list for the same playlist replaces ours so its index and state drive this
            // screen, an empty or missing one receives ours, and a different playlist is left
            // untouched. Pending autoplay runs last, once the service holds the list.
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service)
            {
                // Save the connection to the background music service
                Audio544287.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio544287.this.serviceBound = true;

                // Refresh the transport and track label, in case something is already playing
                Audio544287.this.updatePlayerUi();

                // A paused session for this screen's list makes the current-time label blink
                // again.
                if((Audio544287.this.audioService != null) &&
                    (Audio544287.this.isCurrentPlaylistPlaying()) &&
                    (Audio544287.this.audioService.getState() == AudioService.State.Paused))
                {
                    Audio544287.this.startBlink();
                }

                if((Audio544287.this.playlist != null) && (Audio544287.this.audioService != null))
                {
                    Playlist compare = Audio544287.this.audioService.getPlaylist();

                    if ((compare != null) && (compare.size() != 0))
                    {
                        if(Audio544287.this.playlist.isSameAs(compare))
                        {
                            Audio544287.this.playlist = compare;
                            // The start position is reset and auto-resume turned off before this
                            // screen sends any play request.
                            Audio544287.this.audioService.startPosition = 0;
                            Audio544287.this.audioService.setAutoResume(false);

                            AudioItemAdapter adapter = (AudioItemAdapter)Audio544287.this.recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.setPlaylist(compare);
                            }
                        }
                    }
                    else
                    {
                        // The service had no list or an empty one, so this screen's list becomes
                        // its list.
                        Audio544287.this.audioService.setPlaylist(Audio544287.this.playlist);
                        Audio544287.this.audioService.startPosition = 0;
                        Audio544287.this.audioService.setAutoResume(false);
                    }

                    // Handle autoplay concerns.
                    if(Audio544287.this.autoPlayTrack >= 0)
                    {
                        // A specific autoplay track takes priority over the generic start at track
                        // 0; either request is cleared once used.
                        Audio544287.this.playTrack(Audio544287.this.autoPlayTrack);
                        Audio544287.this.autoPlayTrack = -1;
                        Audio544287.this.autoPlayPending = false;
                    }
                    else if(Audio544287.this.autoPlayPending)
                    {
                        Audio544287.this.playTrack(0);
                        Audio544287.this.autoPlayPending = false;
                    }
                }

                // Update the Repeat and Shuffle indicators.
                Audio544287.this.updateIndicators();
            }

            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            @Override
            public final void onServiceDisconnected(ComponentName component)
            {
                Audio544287.this.serviceBound = false;
            }
        };

    /**
     * Completes the cache service binding; onServiceDisconnected clears the flag and drops the
     * cache monitor.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
        {
            // Makes "audio_cache.dat" the service's current cache file, hands this screen's own
            // cache file to AudioCacheLoader for merging, then starts a CacheSyncTask to correct
            // item statuses.
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service)
            {
                Audio544287.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio544287.this.cacheServiceBound = true;

                // Make the shared cache file the current one.
                AudioCacheService cacheService = Audio544287.this.audioCacheService;
                String cacheFilename = "audio_cache.dat";

                // The name is a non-empty literal, so this check passes. Without a loaded cache,
                // setCurrentFile is called with false. A loaded cache with no filename gets
                // setCurrentFile with true. A cache loaded under another name is registered and
                // saved under that name before setCurrentFile with false; a cache already under
                // this name is left as it is.
                if(cacheFilename.length() > 0)
                {
                    if(cacheService.currentCache != null)
                    {
                        if(!cacheFilename.equals(cacheService.currentFilename))
                        {
                            if((cacheService.currentFilename == null) ||
                                (cacheService.currentFilename.length() <= 0))
                            {
                                cacheService.setCurrentFile(cacheFilename, true);
                            }
                            else
                            {
                                // Save the current cache away to its filename, then switch files.
                                AudioCacheService.registerCache(cacheService.currentFilename, cacheService.currentCache);
                                cacheService.saveCache(cacheService.currentFilename);
                                cacheService.setCurrentFile(cacheFilename, false);
                            }
                        }
                    }
                    else
                    {
                        cacheService.setCurrentFile(cacheFilename, false);
                    }
                }

                // Merge (and delete) this activity's own cache file into the shared one.
                String activityCacheFilename = "Audio544287_cache.dat";

                // The per-activity cache is merged into the shared one only once. wasNotFound guards
                // against merging twice, and the name check keeps the service from merging and
                // deleting its own current file.
                if((activityCacheFilename.length() > 0) &&
                    (!AudioCacheService.wasNotFound(cacheService, activityCacheFilename)) &&
                    (!activityCacheFilename.equals(cacheService.currentFilename)))
                {
                    // AudioCacheLoader runs as its own service, started from the cache service's
                    // context with the filename and the merge-and-delete flag.
                    Intent loadMapIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loadMapIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FILENAME", activityCacheFilename);
                    loadMapIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loadMapIntent);
                }

                // Correct the cache statuses of the playlist's items once the cache is bound.
                Audio544287.this.cacheSyncTask = new CacheSyncTask();
                // The activity field is assigned before execute because doInBackground reads the
                // playlist and both services through it.
                Audio544287.this.cacheSyncTask.activity = Audio544287.this;
                Audio544287.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName component)
            {
                // audioCacheService keeps its last reference, so code that checks it for null
                // still sees the old service.
                Audio544287.this.cacheServiceBound = false;
                Audio544287.this.cacheMonitor = null;
            }
        };

    // Makes the current time label blink while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(
        new Runnable()
        {
            // Applies blinkState to the label and then flips it. startBlink posts this runnable
            // through BlinkTimer's handler at its interval, and stopProgressUpdates removes it and
            // restores the label.
            @Override
            public final void run()
            {
                if(Audio544287.this.currentTimeView != null)
                {
                    if(Audio544287.this.blinkState)
                    {
                        Audio544287.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Audio544287.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio544287.this.blinkState = !Audio544287.this.blinkState;
                }
            }
        });

    // Callback for updating the progress bar
    private Runnable progressUpdater =
        new Runnable()
        {
            // Copies the service position into the seek bar and current-time label and, while the
            // service reports playing, reposts itself on the seek bar one second later. Once
            // playback stops it is not reposted, which ends the loop.
            @Override
            public final void run()
            {
                if (Audio544287.this.audioService != null)
                {
                    if (Audio544287.this.seekBar != null)
                    {
                        int position = Audio544287.this.audioService.getPosition();

                        // -1 means the service has no position; the bar is given -1 and the label
                        // shows 0:00.
                        if (position != -1)
                        {
                            Audio544287.this.seekBar.setProgress(position);
                            Audio544287.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            Audio544287.this.seekBar.setProgress(position);
                            Audio544287.this.setCurrentTime("0:00");
                        }

                        if (Audio544287.this.audioService.isPlaying())
                        {
                            Audio544287.this.seekBar.postDelayed(Audio544287.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Builds the share sentence for one item through the listening_to format. With a title it adds
     * whatever of artist, album and year exist in parentheses: artist "A", album "B" and year
     * "2001" give "Song (A, B, 2001)", while album alone gives "Song (B)". Remote items then get a
     * space and their URI. Without a title the URI alone is used, and a null item or empty URI
     * passes an empty string to the format.
     */
    private String buildListeningText(AudioItem selectedItem)
    {
        String listeningText = "";

        if(selectedItem != null)
        {
            String title = selectedItem.title;

            if((title != null) && (title.length() > 0))
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // With no artist, album or year the title stays as it is, without empty
                // parentheses.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if(hasArtist)
                    {
                        details = details + artist;

                        if(hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;

                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty at this point, so a remote item's text is the title, a
                // space and the URI.
                if(selectedItem.isRemote())
                {
                    listeningText = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
                }
                else
                {
                    listeningText = title;
                }
            }
            else
            {
                String uri = selectedItem.uri;

                if((uri != null) && (uri.length() > 0))
                {
                    listeningText = selectedItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Stores the request code and row first, since both the explanation dialog and
     * onRequestPermissionsResult read them later. If WRITE_EXTERNAL_STORAGE is missing it shows an
     * explanation or asks directly and returns; if granted it calls setRingtone with the type
     * matching the code and clears the stored fields.
     */
    private void handleRingtonePermission(int requestCode, int viewItem)
    {
        // Save the needed stuff for later.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionItem = viewItem;

        // Check to make sure we have WRITE_EXTERNAL_STORAGE permission.
        if(ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // We do NOT have permission. See if we should explain why.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Only the OK button continues to the system request, using the stored request
                // code; Cancel, other buttons and dismissal clear both stored fields.
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio544287.this.pendingPermissionRequestCode = -1;
                                    Audio544287.this.pendingPermissionItem = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The user wants to give us permission. Show the system
                                    // permission dialog.
                                    ActivityCompat.requestPermissions(Audio544287.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio544287.this.pendingPermissionRequestCode);
                                    return;

                                default:
                                    // Any other button is handled as if cancel had been clicked.
                                    Audio544287.this.pendingPermissionRequestCode = -1;
                                    Audio544287.this.pendingPermissionItem = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio544287.this.pendingPermissionRequestCode = -1;
                            Audio544287.this.pendingPermissionItem = -1;
                        }
                    });
                return;
            }

            // The stored fields stay set, because onRequestPermissionsResult reads
            // pendingPermissionItem to call setRingtone.
            ActivityCompat.requestPermissions(this,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
            return;
        }

        // We have the permission we need to write the ringtone file. Do so.
        switch(requestCode)
        {
            case Audio544287.GRAB_PERMISSION_RINGTONE:
                this.setRingtone(viewItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case Audio544287.GRAB_PERMISSION_NOTIFICATION:
                this.setRingtone(viewItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case Audio544287.GRAB_PERMISSION_ALARM:
                this.setRingtone(viewItem, RingtoneManager.TYPE_ALARM);
                break;

            // Any other code does nothing here but still clears the stored state below.
            default:
                break;
        }

        // Clear the pending state variables.
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio544287_playlist.json", passing
     * cacheExpiration as the maximum age in milliseconds. The reply arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long cacheExpiration)
    {
        Intent loadIntent =
            new Intent(
                "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.LOAD",
                null,
                this,
                Audio544287_PlaylistManager.class);
        loadIntent.putExtra(
            "com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", "Audio544287_playlist.json");
        loadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiration);
        this.startService(loadIntent);
    }

    /**
     * Fills the dialog model from stream metadata. Real metadata extends the title with two line
     * separators and the current song, and builds a status text of online or offline, current and
     * unique listeners, peak, maximum and bitrate, one per line. Null or StreamInfo.empty() leaves
     * just the item title and an empty status text. Artist, album and year are cleared in every
     * case, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcastText;

        // The comparison with StreamInfo.empty() is by reference, not by content.
        if((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            if(streamInfo.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status selects the online label, zero the offline one.
            shoutcastText = new StringBuilder()
                .append(getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    streamInfo.bitrate)).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item itself, not from the stream.
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the StreamInfoTask listener with the fetch result. It clears the fetch fields at
     * once, then posts the dialog swap to the UI handler: removeDialog(3) discards the progress
     * dialog so a fresh one is built next time, and showDialog(2) shows the info dialog that
     * onPrepareDialog fills from the fields applyTrackInfo has just set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if(this.handler != null)
        {
            this.handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio544287.this.removeDialog(3);
                        Audio544287.this.applyTrackInfo(item, streamInfo);
                        // The scroll offset is reset so a new track's details open at the top.
                        Audio544287.this.trackInfoScrollY = 0;
                        Audio544287.this.showingTrackInfo = true;
                        Audio544287.this.showDialog(2);
                        Audio544287.this.isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the accent tint; SHUFFLE keeps
     * the current icon and uses themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null)
        {
            int color;

            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.themeAccentColor;
                    break;

                case SHUFFLE:
                    color = this.themeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, redraws the indicator,
     * stores the mode name as PLAYLIST_MODE in app preferences and shows a non-empty message. When
     * switching to SHUFFLE both lists are shuffled, but the service reuses our order when it fits,
     * so the two lists play in the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Our order is copied when the service list is empty or has the same length: 10
                // service items and a 10-entry order are copied, while 9 items get a separate
                // shuffle in the service. The copy is a new ArrayList, so later changes to either
                // order stay separate.
                boolean copiedOrder = false;

                // Reuse our shuffle order if it fits the service's playlist.
                if((this.playlist != null) && (this.playlist.shuffleOrder != null) &&
                    ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                        (this.playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copiedOrder = true;
                }

                if(!copiedOrder)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = this.getAppPreferences();

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value on the next
                // click of the indicator.
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the accent tint; ONE_TRACK swaps in the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with a themeColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if(repeatView != null)
        {
            int color;

            switch(repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.themeAccentColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to the local list separately, since they may be different
     * objects, then stores REPEAT_MODE in app preferences, which getRepeatMode reads for the
     * indicator, the menu and the next toggle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = this.getAppPreferences();

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    /**
     * The same click listener receives both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String confirmText,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(confirmText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .show();
    }

    /**
     * Handles setting the visibility of the Play and Pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause appears only when the service is playing and holds this screen's list; while
        // another list plays, this screen shows Play.
        boolean showPause = (isPlaying && this.isCurrentPlaylistPlaying());

        if(this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null)
        {
            if(showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
        {
            if(showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachePath
     * exists on disk; CacheSyncTask uses it to check that downloaded files are still present.
     */
    private boolean isCachedFile(String filename)
    {
        return (this.audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
            new File(this.audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and row, then asks for confirmation before opening the system
     * write-settings page for this package. The page's result comes back in onActivityResult under
     * GRAB_PERMISSION_WRITE_SETTINGS, which resumes through handleRingtonePermission if writing is
     * now allowed.
     */
    private void handleWriteSettingsPermission(int requestCode, int viewItem)
    {
        // Save the needed stuff for later.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionItem = viewItem;

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio544287.this.pendingPermissionRequestCode = -1;
                            Audio544287.this.pendingPermissionItem = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The user wants to give us permission. Show the system
                            // settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dramelix.SebastianYatraSinInternet"));
                            Audio544287.this.startActivityForResult(intent, Audio544287.GRAB_PERMISSION_WRITE_SETTINGS);
                            return;

                        default:
                            // Any other button is handled as if cancel had been clicked.
                            Audio544287.this.pendingPermissionRequestCode = -1;
                            Audio544287.this.pendingPermissionItem = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio544287.this.pendingPermissionRequestCode = -1;
                    Audio544287.this.pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If this screen's list
     * differs from the service's, the new list must still be the same playlist by isSameAs, or the
     * method returns without touching the service. The service's current index is kept when it
     * still matches the playing item; otherwise that item is searched by equals and then by URI
     * ignoring case, so a track that moved from index 2 to 5 yields setCurrentIndex(5).
     */
    private void syncPlaylistToService(Playlist newPlaylist)
    {
        if((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.checkState();

                boolean playlistsAreTheSame = true;
                Playlist current = this.playlist;

                // The same object counts as equal; otherwise the lists are compared field by field
                // with ObjectUtils.areEqual, and a null current list counts as different.
                if(current != servicePlaylist)
                {
                    if(current instanceof Playlist)
                    {
                        if(!ObjectUtils.areEqual(servicePlaylist.name, current.name) ||
                            !ObjectUtils.areEqual(servicePlaylist.id, current.id) ||
                            !ObjectUtils.areEqual(servicePlaylist.refreshMode, current.refreshMode) ||
                            !ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
                            !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
                            !ObjectUtils.areEqual(servicePlaylist.createdAt, current.createdAt) ||
                            !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.areEqual(servicePlaylist.source, current.source) ||
                            !ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
                            !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            playlistsAreTheSame = false;
                        }
                    }
                    else
                    {
                        playlistsAreTheSame = false;
                    }
                }

                if(!playlistsAreTheSame)
                {
                    // A service list that is another playlist is kept, so this screen's reload
                    // does not replace what the service is playing.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find where the currently playing track is in the new list.
                    int updatedIndex = servicePlaylist.getCurrentIndex();

                    // -1, or an index whose item no longer matches the service's current item,
                    // starts a search in the new list.
                    if((updatedIndex == -1) ||
                        !AudioItem.matches(servicePlaylist.get(updatedIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        updatedIndex = -1;

                        if(audioItem != null)
                        {
                            // Look for this object in the new list.
                            if(newPlaylist.items != null)
                            {
                                int itemCount = newPlaylist.items.size();

                                for(int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                                {
                                    if(audioItem.equals(newPlaylist.items.get(itemIndex)))
                                    {
                                        updatedIndex = itemIndex;
                                        break;
                                    }
                                }
                            }

                            if(updatedIndex == -1)
                            {
                                // Look for the currently playing file in the new list.
                                String mediaFile = audioItem.uri;

                                if((newPlaylist.items != null) && (mediaFile != null))
                                {
                                    int itemCount = newPlaylist.items.size();

                                    for(int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                                    {
                                        // The URI fallback finds the track when the item object
                                        // differs but names the same file, ignoring letter case.
                                        if(mediaFile.equalsIgnoreCase(newPlaylist.items.get(itemIndex).uri))
                                        {
                                            updatedIndex = itemIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A -1 from a failed search is rejected here, leaving the new list's own
                    // current index.
                    if(newPlaylist.isValidIndex(updatedIndex))
                    {
                        newPlaylist.setCurrentIndex(updatedIndex);
                    }
                }

                // The new list takes the service's player state before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Now give the audio service the updated playlist.
            this.audioService.setPlaylist(newPlaylist);
            // The new list is handed over even when the service had no list at all.
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            // Created once with empty text and reused afterwards.
            if(this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * accentColor -1 means take colours from the toolbar theme: its primary text colour becomes
     * themeColor, and without a toolbar_theme attribute themeColor keeps its old value.
     * themeAccentColor starts as themeColor and becomes the theme's secondary text colour, with
     * themeColor as the fallback argument. The play, pause, prev and next buttons and the title
     * and time labels then get themeColor, the shuffle and repeat indicators the accent.
     */
    private void applyThemeColors(int accentColor)
    {
        if(accentColor == -1)
        {
            // Look for a toolbar_theme; if we have one, take its text color.
            int themeResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if(themeResourceId != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResourceId));
                this.themeColor = accentColor;
            }
        }
        else
        {
            this.themeColor = accentColor;
        }

        this.themeAccentColor = this.themeColor;

        int themeResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if(themeResourceId != 0)
        {
            this.themeAccentColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.resolveTheme(this, themeResourceId), this.themeColor);
        }

        // Change the play/pause button colors.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Adjust status line.
        TextView statusLine = (TextView)this.findViewById(R.id.track_title);

        if(statusLine != null)
        {
            statusLine.setTextColor(this.themeColor);
        }

        statusLine = (TextView)this.findViewById(R.id.time_current);

        if(statusLine != null)
        {
            statusLine.setTextColor(this.themeColor);
        }

        // Adjust Prev / Next buttons color.
        imageView = (ImageView)this.findViewById(R.id.prev);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Adjust shuffle / repeat mode color.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            imageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        statusLine = (TextView)this.findViewById(R.id.time_total);

        if(statusLine != null)
        {
            statusLine.setTextColor(this.themeColor);
        }
    }

    /**
     * Validates the request and hands it to SetRingtoneService. The checks run in order: storage
     * mounted, playlist present, valid row, not a live stream, and a phone present when setting a
     * ringtone; each failure shows a long toast and stops. The service receives the item, the
     * playlist folder and the RingtoneManager type, and replies by broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int selectedItem, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                // An out-of-range row yields null and the could-not-get-item toast.
                AudioItem selectedAudioItem =
                    this.playlist.isValidIndex(selectedItem) ? this.playlist.get(selectedItem) : null;

                if (selectedAudioItem != null)
                {
                    // A live stream can't be set as a ringtone.
                    if(selectedAudioItem.type.isStream())
                    {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeLabel(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone, there is no ringtone to set.
                    if(!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dramelix.SebastianYatraSinInternet.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.dramelix.SebastianYatraSinInternet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dramelix.SebastianYatraSinInternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                this.getString(
                        R.string.unable_to_set_no_external_storage,
                        this.getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG)
                        .show();
    }

    /**
     * Looked up lazily; with no view in the layout the call changes nothing.
     */
    private void setTotalTime(String text)
    {
        if(this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current in our list, reads the item from the adapter's list, and if both the
     * item and the service exist, gives the service our list and sends its play action with the
     * row index. Without the item or the service nothing is sent.
     */
    private void playTrack(int selectedTrack)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(selectedTrack);
        }

        // The item is read from the adapter's list, which is the list refreshAdapter last handed
        // it.
        AudioItemAdapter adapter = (AudioItemAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if((adapter != null) && (adapter.playlist != null))
        {
            selectedItem = adapter.playlist.get(selectedTrack);
        }

        if ((selectedItem != null) && (this.audioService != null))
        {
            // Send this playlist to the service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // The same intent starts the service with the play action and, when not bound, is also
            // used for bindService.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TRACK_INDEX", selectedTrack);
            startService(serviceIntent);

            // Dropping the cached title view makes updatePlayerUi treat the title as missing and
            // fetch the now-playing text.
            this.trackTitleView = null;

            // While unbound, the UI refresh is left to onServiceConnected.
            if(!this.serviceBound)
            {
                this.bindingInProgress = true;
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerUi();
        }
    }

    /**
     * Looked up lazily like the other labels; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String text)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event" as the analytics event name.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and setRingtone's callers pass only the three types.
     */
    private String getRingtoneTypeLabel(int desiredRingtoneType)
    {
        int resourceId;

        switch(desiredRingtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + desiredRingtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Sets the value in the trackTitleView
     */
    private void setTrackTitle(String text)
    {
        // statusText changes even when the view is missing, so it can be saved and compared later.
        this.statusText = text;

        if(this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist description (source path, automatic refresh, stored shuffle and
     * repeat modes, class name as id), places it in the manager's static current-playlist slot,
     * and asks the manager to fill it from the four track string arrays and save it to the JSON
     * file. PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
            new Intent(
                "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio544287_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.source = "Audio544287/playlist_985622_683406_544287";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio544287_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio544287_track_files);
        expandIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio544287_track_titles);
        expandIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio544287_track_descriptions);
        expandIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio544287_track_types);
        expandIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME",
                "Audio544287_playlist.json");
        expandIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call or hands it the current list, then scrolls to the row
     * stored as "listIndex". Autoplay runs next if a playlist and the service exist: an explicit
     * track plays only when the service is stopped, or paused on another list, and is discarded
     * either way; otherwise a pending generic request starts track 0 under the same test. With
     * nothing pending it returns early.
     */
    private void refreshAdapter()
    {
        if(this.recyclerView == null)
        {
            return;
        }

        if(this.recyclerView.getAdapter() == null)
        {
            // Create the RecyclerView Adapter
            this.recyclerView.setAdapter(new AudioItemAdapter(this, this, this, this.playlist));
        }
        else
        {
            // The adapter exists. Replace the data.
            AudioItemAdapter adapter = (AudioItemAdapter)this.recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the previous scroll position.
        SharedPreferences activityPreferences = this.getPreferences(MODE_PRIVATE);

        if(activityPreferences != null)
        {
            // savePlaybackState writes this key; 0 is used when it is absent.
            int itemIndex = activityPreferences.getInt("listIndex", 0);

            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(itemIndex);
            }
        }

        if((this.playlist != null) && (this.audioService != null))
        {
            if(this.autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                // A paused service that already holds this list is not restarted.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isThisPlaylist))
                {
                    this.playTrack(this.autoPlayTrack);
                }

                // The autoplay track has been consumed.
                this.autoPlayTrack = -1;
            }
            else
            {
                if(!this.autoPlayPending)
                {
                    return;
                }

                boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isThisPlaylist))
                {
                    this.playTrack(0);
                }
            }

            // The generic request is cleared whether or not it played.
            this.autoPlayPending = false;
        }
    }

    /**
     * An app-wide preferences file shared by name, unlike getPreferences, which is private to this
     * activity; it holds the repeat and shuffle modes.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(
                "com.dramelix.SebastianYatraSinInternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored REPEAT_MODE, or OFF when unset. valueOf throws IllegalArgumentException
     * for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if(this.playlist != null)
            {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL; the same valueOf rule applies to
     * unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records in this activity's preferences the first fully visible row and, with a playlist, its
     * player state name and current index. Runs in onPause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if(this.layoutManager != null)
        {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; 0 is
            // stored instead.
            if(itemIndex == -1)
            {
                itemIndex = 0;
            }

            SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);

            if (activityPreferences != null)
            {
                SharedPreferences.Editor e = activityPreferences.edit();

                if (e != null)
                {
                    e.putInt("listIndex", itemIndex);

                    if(this.playlist != null)
                    {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen by isSameAs, whether or not
     * audio is actually playing. Buttons, the seek bar and service broadcasts are applied only
     * while it holds.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null) &&
            (this.playlist != null) &&
            this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API level 23 (M); on earlier releases the method
     * returns true and no settings page is shown.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without telephony, where the ringtone entry is hidden and
     * setRingtone refuses the ringtone type.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        // Without a telephonyManager object, assume the phone is available.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request in
     * refreshAnimating, which onCreateOptionsMenu checks once the item is found.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.expandActionView();
            pending = false;
        }
        else
        {
            // Start once the menu item exists.
            pending = true;
        }

        this.refreshAnimating = pending;
    }

    /**
     * Looks the seek bar up if needed, zeroes it and shows 0:00.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh item if present and clears any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.collapseActionView();
        }

        this.refreshAnimating = false;
    }

    /**
     * Refreshes the transport. With our list in the service the bar is enabled; when prepared its
     * maximum becomes the duration, progress and labels follow the position, a placeholder title
     * is replaced with the now-playing text, and the per-second updater starts while playing.
     * Otherwise the bar is disabled, labels show 0:00 and no_track, the blink stops and the list
     * redraws its icons. A new seek listener is installed on every enabled call.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if((this.audioService != null) && this.isCurrentPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // If there is no track title yet, or we still have the placeholder text,
                    // get the current track title from the audio service
                    if((this.trackTitleView == null) ||
                        (this.statusText == null) ||
                        (this.statusText.equals(getString(R.string.no_track))))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String labelToDisplay;

                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        labelToDisplay = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        labelToDisplay = "0:00";
                    }

                    this.setCurrentTime(labelToDisplay);

                    int duration = this.audioService.getDuration();
                    // -1 means the duration is unknown, shown as 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // fromUser excludes the updater's own setProgress calls. Seeking
                            // happens only while our list is in the service, but the label follows
                            // the drag either way.
                            if (fromUser && (Audio544287.this.audioService != null))
                            {
                                // This is a change from user input. Set the playback location
                                if(Audio544287.this.isCurrentPlaylistPlaying())
                                {
                                    Audio544287.this.audioService.seekTo(progress);
                                }

                                Audio544287.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopProgressUpdates();

            // Update the track list so that the icons on the list items show the correct state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends an intent to the Playlist Manager service to save the Playlist object.
     */
    private void savePlaylist()
    {
        // The intent carries only the filename; the manager reads the list itself from its static
        // current-playlist slot.
        Intent saveIntent =
            new Intent(
                "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.SAVE",
                null,
                this,
                Audio544287_PlaylistManager.class);
        saveIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME",
            "Audio544287_playlist.json");

        // Make sure the static playlist object is set.
        Audio544287_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Posts the blink runnable only when the timer is not running, so repeated calls from the
     * connection, broadcasts and reloads do not stack.
     */
    private void startBlink()
    {
        if(this.blinkHelper != null)
        {
            BlinkTimer blinkTimer = this.blinkHelper;

            if(!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops the blink timer, separate from the seek bar updater, and leaves the label visible. The
     * check covers both fields, so nothing is removed while currentTimeView is still null.
     */
    private void stopProgressUpdates()
    {
        if((this.blinkHelper != null) && (this.currentTimeView != null))
        {
            BlinkTimer blinkTimer = this.blinkHelper;
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;

            // Make sure the time label is left visible.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes through the preference getters, so the indicators show what was last
     * stored.
     */
    private void updateIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // When a list item is clicked, play that track
    @Override
    public final void onItemClick(int position)
    {
        // A negative position is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
        {
            AudioItem contextItem = this.playlist.get(position);

            if(contextItem != null)
            {
                menu.setHeaderTitle(contextItem.title);

                // Add the track info menu option.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isPhoneAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio544287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs when the write-settings page closes. If writing is now allowed, the stored code and row
     * go back through handleRingtonePermission, which may still request storage permission;
     * otherwise the stored fields are cleared. Every request code then passes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This happens when returning from the system settings activity for Write Settings.
        if (requestCode == GRAB_PERMISSION_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                // We have permission. Try the ringtone/alarm operation again.
                if ((this.pendingPermissionRequestCode != -1)
                        && (this.pendingPermissionItem != -1))
                {
                    this.handleRingtonePermission(
                            this.pendingPermissionRequestCode,
                            this.pendingPermissionItem);
                }
            }
            else
            {
                // No permission; clear out the pending states.
                this.pendingPermissionRequestCode = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes button clicks by view id. Play gives the service our list and sends play with the
     * list's current index, 0 without a list. Prev and next go to the service only while it holds
     * our list; otherwise they move our list's index and redraw. Shuffle toggles between its two
     * modes, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play replaces whatever list the service held with this screen's list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    // Send PLAY intent to the service.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying has already checked audioService for null.
                if (this.isCurrentPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    // The index moves without playback; the redraw marks the new current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if(this.isCurrentPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turn on shuffle mode.
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turn off shuffle mode.
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();

                switch(currentRepeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id the action. Groups 1 to 3 make sure
     * write-settings and then storage access are granted before setRingtone; 4 shares a sentence;
     * 6 starts the detail fetch; 11 and 12 download for caching with or without playback
     * afterwards; 13 cancels a queued or running download; 14 and 15 play; 16 and 17 pause or stop
     * the current track; 18 resets progress; 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // -1 is not a row, so such items go to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
                if (this.ringtoneMenuEnabled)
                {
                    // canWriteSettings is checked first; handleRingtonePermission then deals with
                    // storage access.
                    if(this.canWriteSettings())
                    {
                        this.handleRingtonePermission(Audio544287.GRAB_PERMISSION_RINGTONE, position);
                    }
                    else
                    {
                        this.handleWriteSettingsPermission(Audio544287.GRAB_PERMISSION_RINGTONE, position);
                    }
                }

                return true;

            case 2:
                if (this.notificationMenuEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.handleRingtonePermission(Audio544287.GRAB_PERMISSION_NOTIFICATION, position);
                    }
                    else
                    {
                        this.handleWriteSettingsPermission(Audio544287.GRAB_PERMISSION_NOTIFICATION, position);
                    }
                }

                return true;

            case 3:
                if (this.alarmMenuEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.handleRingtonePermission(Audio544287.GRAB_PERMISSION_ALARM, position);
                    }
                    else
                    {
                        this.handleWriteSettingsPermission(Audio544287.GRAB_PERMISSION_ALARM, position);
                    }
                }

                return true;

            case 4:
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    // Share what we're listening to
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.get(position);

                        if (selectedItem != null)
                        {
                            String shareText = buildListeningText(selectedItem);

                            // An empty sentence falls back to the app title chosen by themeIndex.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppTitle.getTitle(this, this.themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                return true;

            case 6:
                // Show the Track Info Dialog, which will fetch the data and display it.
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.get(position);

                    if (selectedItem != null)
                    {
                        selectedItem.type.isStream();
                        this.pendingTrackInfoItem = selectedItem;
                        // showDialog(3) leads to onPrepareDialog(3), which starts the fetch for
                        // pendingTrackInfoItem.
                        this.showDialog(3);
                    }
                }

                return true;

            case 11:
                // Cache (and play) the item.
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.get(position);

                    // Only cacheable, non-stream items are downloaded here; anything else returns
                    // true without action.
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // and load intents are kept as separate pending intents.
                        int pendingIntentId = RequestCodes.next();
                        Playlist playlistReference = this.playlist;
                        String title = selectedItem.title;

                        // Intent that plays the track once it has been downloaded.
                        Intent playIntent = new Intent("com.dramelix.SebastianYatraSinInternet.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names AudioService directly and carries the row, the
                        // playlist id, the manager's action prefix, the title and a pending load
                        // intent for the JSON file, so the service gets what it needs to load and
                        // play this list after the download.
                        playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYER_TYPE", 0);

                        if(playlistReference != null)
                        {
                            playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYLIST_ID", playlistReference.id);
                        }

                        playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio544287_PlaylistManager.getActionPrefix());

                        if((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TITLE", title);
                        }

                        Intent loadPlaylist = Audio544287_PlaylistManager.createLoadIntent(this, "Audio544287_playlist.json");
                        playIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                        PendingIntent pi = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if(pi != null)
                        {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the URI, the autoplay flag
                            // and the same pending intent.
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", true);
                                intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;

            case 12:
                // Cache the item (won't auto-play when downloaded)
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.get(position);

                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
                    {
                        // Same routing as group 11, without a play intent and with autoplay false.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case 13:
                // Cancel downloading the item
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem selectedItem = this.playlist.get(position);

                    if (selectedItem != null)
                    {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = selectedItem.uri;

                        // Only a QUEUED or DOWNLOADING entry is cancelled; other states leave the
                        // item alone.
                        if((cacheService.currentCache != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.Status status = cacheService.currentCache.getStatus(uri);

                            if((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                            {
                                // The cancel goes to FileDownloader with the URI, the current time
                                // and the cache filename, started from the cache service's
                                // context.
                                Intent cancelIntent = new Intent("com.dramelix.SebastianYatraSinInternet.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }

                return true;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the item if it is the current track of the playing playlist.
                if ((this.audioService != null) && (this.playlist != null) &&
                    (this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                    (this.playlist.isCurrentIndex(position)))
                {
                    // The start position and auto-resume are reset before the pause is sent, as in
                    // the other playback paths.
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }

                return true;

            case 17:
                // Stop the item if it is the current track of the playing playlist.
                if ((this.audioService != null) && (this.playlist != null) &&
                    (this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                    (this.playlist.isCurrentIndex(position)))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }

                return true;

            case 18:
                // Reset the item's progress
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean updated = false;

                    // For the service's current track the service also seeks to 0 besides clearing
                    // the cached progress; for other rows only the cached progress is cleared.
                    // Without a cache service another row is left unchanged and the list is not
                    // redrawn.
                    if((this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(position)))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }

                        updated = true;
                    }
                    else if(this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }

                    if(updated)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19:
                // Delete the cached item
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.get(position);

                    if (selectedItem != null)
                    {
                        // With a bound service the item is deleted directly; otherwise a DELETE
                        // intent starts the cache service with the URI.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.dramelix.SebastianYatraSinInternet.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state from the bundle, then obtains
     * the playlist. When the manager is already loading, its coming broadcast supplies the list
     * and only the refresh flags are set; an expandable list is requested from the manager; any
     * other list is built here from four parallel string arrays and shown at once. Theme colours
     * are applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544287_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id in place. R.id.music_controls from the layout
            // is then looked up again in onToolbarSwatchReady.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            // A null inflated view hides the stub.
            if(musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to play/pause button
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Add button listeners - prev, next, shuffle and repeat
        ImageButton button = (ImageButton)this.findViewById(R.id.prev);

        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);

        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if(button != null)
        {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter the view's
        // own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Filled once here while it is still unset.
        if(this.themeIndex == -1)
        {
            this.themeIndex = AppTitle.getDefaultIndex(this);
        }

        boolean trackInfoPending;

        if(savedInstanceState != null)
        {
            // Reconnect to a pending track info retrieval.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was cut off; it counts as pending track info even
            // when the dialog flag was false.
            if(this.pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            if(this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            // The refresh flags come back so a deferred animation and the refresh item survive
            // recreation.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent startingIntent = this.getIntent();

        if (startingIntent != null)
        {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // While the manager is loading, its broadcast will deliver the list, so no new request
        // starts.
        if (!Audio544287_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);

            if(this.playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // lists.
                this.needRefreshAction = true;
                // The cache age limit is one day. When track info was showing or pending before a
                // restart, the limit is 0 instead.
                this.loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist directly from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.source = "Audio544287/playlist_985622_683406_544287";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio544287_track_files);
                String[] titles = resources.getStringArray(R.array.Audio544287_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio544287_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio544287_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;

                // The labelled block lets a CANCELLED builder state skip the timestamp and LOADED
                // marking. Items are filled only when all four arrays exist and share one length;
                // 12 files with 11 titles leave items null, yet the builder is still marked
                // LOADED.
                loadItems:
                {
                    if((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                        (files.length == titles.length) && (files.length == descriptions.length) &&
                        (files.length == types.length))
                    {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;

                        for(int index = 0; index < length; index++)
                        {
                            if(builder.state == Playlist.Builder.State.CANCELLED)
                            {
                                break loadItems;
                            }

                            String file = files[index];
                            // valueOf throws IllegalArgumentException when a types entry is not a
                            // TrackType name.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = trackType;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }

                builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The class name as id matches expandPlaylist, so a list built here and one from
                // the manager carry the same id.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();

                // If the service is already bound, refreshAdapter runs any pending autoplay now;
                // otherwise onServiceConnected handles it.
                this.refreshAdapter();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // stay.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }

            // If the playlist is being expanded, animate the refresh icon.
            if(Audio544287_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        // Make the volume controls control media player volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with its accent colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details around a freshly inflated audio_track_info view stored in
     * trackInfoView; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog. Managed dialogs are built once and reused until removeDialog, so their
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            Audio544287.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            Audio544287.this.showingTrackInfo = false;
                        }
                    }).create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and discards the dialog so the next request builds a
                // fresh one; with no task running it does nothing.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            if(Audio544287.this.trackInfoTask != null)
                            {
                                Audio544287.this.trackInfoTask.cancel(true);
                                Audio544287.this.trackInfoTask = null;
                                Audio544287.this.pendingTrackInfoItem = null;
                                Audio544287.this.removeDialog(3);
                            }
                        }
                    });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an icon action when shareMenuVisible, otherwise removed. The refresh item
     * stays only while needRefreshAction holds: keeping it records refreshMenuItem and starts a
     * deferred animation, while removing it nulls the reference so startRefreshAnimation defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Handle the Refresh button
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshAnimating)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        // The blink timer posts itself again while running, which would hold this activity.
        this.stopProgressUpdates();

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise go to the base class. Share prefers the service's
     * now-playing text plus a remote URI, then our list's current item, then the app title. The
     * shuffle items change the mode yet report unhandled, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the visible row before the list is replaced, so refreshAdapter can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.share:
            {
                // Share what is playing
                String shareText = "";

                // Only a prepared service supplies now-playing text, and the no_track placeholder
                // is not shared.
                if ((this.audioService != null) && this.audioService.isPrepared())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();

                    if((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    // A remote item adds its URI after a space, or on its own when there was no
                    // text.
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    shareText = this.buildListeningText(this.playlist.current());
                }

                // Final fallback: the app title chosen by themeIndex.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppTitle.getTitle(this, this.themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop playback
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets it again when a configuration change
        // follows.
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 gets its title (or track_has_no_title) and, for each of artist, album, year, stream
     * status and description, a heading, divider and text shown when non-empty or all hidden.
     * Dialog 3 picks the fetch: streams use StreamInfoTask unless the URI already failed, assets
     * read a file descriptor, others use RemoteInfoTask; without a pending item the progress
     * dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Runs each time dialog 2 is shown, and fills it only while the model says it should
            // be visible.
            if(this.showingTrackInfo && (this.trackInfoView != null))
            {
                // Populate the Title field.
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if(textView != null)
                {
                    textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                        ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide the Artist field.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                // Show or hide the Album field.
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                // Show or hide the Year field.
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                // Show or hide the Shoutcast field.
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                // Show or hide the Description field.
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            // The scroll is posted, so it runs after the current dialog setup has
                            // finished.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio544287.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            final AudioItem finalItem = this.pendingTrackInfoItem;

            if(finalItem != null)
            {
                if(finalItem.type.isStream())
                {
                    // A stream that already failed skips the fetch and shows its own data through
                    // StreamInfo.empty().
                    if(this.isNewBadHtml(finalItem.uri))
                    {
                        // Fetch the stream's metadata.
                        this.pendingTrackInfoItem = finalItem;
                        // The listener records a failed stream before showing results, so the next
                        // request for it skips the fetch.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                            new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onFinished(StreamInfo result)
                                {
                                    // Remember streams that gave no metadata.
                                    if((result == null) || (result == StreamInfo.empty()))
                                    {
                                        Audio544287.this.lastBadHtml = finalItem.uri;
                                    }

                                    Audio544287.this.showTrackInfo(finalItem, result);
                                }
                            });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {finalItem.uri});
                        return;
                    }

                    // This stream gave no metadata before; show what we have.
                    this.showTrackInfo(finalItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = finalItem;
                // Shared by the asset and remote tasks. It clears the fetch fields, then on the UI
                // handler swaps dialog 3 for dialog 2 filled from the result, or from the original
                // item when the result is null; the stream status text is blank here.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onFinished(final AudioItem result)
                    {
                        Audio544287.this.trackInfoTask = null;
                        Audio544287.this.pendingTrackInfoItem = null;

                        if(Audio544287.this.handler != null)
                        {
                            Audio544287.this.handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AudioItem info = (result != null) ? result : finalItem;
                                        Audio544287.this.removeDialog(3);
                                        Audio544287.this.trackInfoTitle = info.title;
                                        Audio544287.this.trackInfoArtist = info.artist;
                                        Audio544287.this.trackInfoAlbum = info.album;
                                        Audio544287.this.trackInfoYear = info.year;
                                        Audio544287.this.trackInfoShoutcast = "";
                                        Audio544287.this.trackInfoDescription = info.description;
                                        Audio544287.this.trackInfoScrollY = 0;
                                        Audio544287.this.showingTrackInfo = true;
                                        Audio544287.this.showDialog(2);
                                    }
                                });
                        }
                    }
                };

                if(finalItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;

                    try
                    {
                        String audioFileUrl = finalItem.uri;
                        // Asset paths get the playlist folder in front when one is set. Example:
                        // folder "a" and uri "b.mp3" give "a/b.mp3". A playlist still loading
                        // after recreation has no folder yet.
                        String audioFileDirectory = (this.playlist != null) ? this.playlist.folder : null;
                        String assetPath = (audioFileDirectory != null) && !"".equals(audioFileDirectory)
                            ? audioFileDirectory + "/" + audioFileUrl : audioFileUrl;
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor; the catch below then shows the item's own title and
                        // description.
                        assetInfoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if(this.handler != null)
                        {
                            this.handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Audio544287.this.removeDialog(3);
                                        Audio544287.this.applyTrackInfo(finalItem, null);
                                        Audio544287.this.trackInfoScrollY = 0;
                                        Audio544287.this.showingTrackInfo = true;
                                        Audio544287.this.showDialog(2);
                                    }
                                });
                        }

                        return;
                    }
                }

                // Any other item is fetched by URI with RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {finalItem.uri});
                return;
            }

            // Nothing to fetch. Remove the waiting dialog.
            if(this.handler != null)
            {
                this.handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio544287.this.removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Handle the shuffle mode options.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if(shuffleModeMenu != null)
        {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();

            if(subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem =
                    subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Handle repeat mode
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if(repeatModeMenu != null)
        {
            SubMenu subMenu = repeatModeMenu.getSubMenu();

            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own entry, checks the off item.
                int resourceId = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resourceId);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 call setRingtone with the stored row when the first result is granted; a denial
     * shows nothing. The stored fields are cleared after every code, including those passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case GRAB_PERMISSION_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GRAB_PERMISSION_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GRAB_PERMISSION_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * For expandable lists, resets AdHelper and reads the manager's saved status: EXPANDED
     * triggers a new expansion and SAVED a load accepting files up to one day old; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Our saved playlist might have expired while we were in the background.
        if(this.playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio544287_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the detail dialog model, the pending item, the last failed stream URI, the refresh
     * flags, expandability and the title text under the keys onCreate reads back. The scroll
     * offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Get the current scroll position
        if((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the stream mode, binds the audio service when it is neither bound nor binding,
     * binds the cache service when its flag is clear, registers the three receivers once, and
     * refreshes the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.streamMode = PodcastPreferences.getStreamMode(this);

        // Connect to the audio service if we aren't already connected or connecting.
        if (!this.serviceBound && !this.bindingInProgress)
        {
            // Marked before bindService so a second onStart during binding does not bind again.
            this.bindingInProgress = true;

            Intent serviceIntent = new Intent("com.dramelix.SebastianYatraSinInternet.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service beside the audio service; onStop undoes the bind even
        // before it connects.
        if (!this.cacheServiceBound)
        {
            // bindService returns whether the binding started, so a failed bind leaves the flag
            // false and onStop does not unbind.
            this.cacheServiceBound = this.bindService(new Intent("com.dramelix.SebastianYatraSinInternet.AudioCache.action.START", null, this,
                AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so each start and stop cycle registers each receiver once.
        if (this.audioServiceReceiver == null)
        {
            // Register a listener for broadcasts sent by the audio service
            IntentFilter broadcastFilter =
                new IntentFilter("com.dramelix.SebastianYatraSinInternet.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.audioServiceReceiver, broadcastFilter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter("com.dramelix.SebastianYatraSinInternet.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.setRingtoneReceiver, broadcastFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter(
                    "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.playlistManagerReceiver, broadcastFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
     * the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is already saving it
        if (this.playlistExpandable && (!Audio544287_PlaylistManager.isSaving(this)))
        {
            this.savePlaylist();
        }

        // Stop the cache sync task if it is running
        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // An established binding or one still in progress is undone, so none outlives the screen.
        if (this.serviceBound || this.bindingInProgress)
        {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.cacheServiceBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                    this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Later calls look these views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // -1 means no swatch, leaving the controls background unchanged; theme colours are still
        // applied from accentColor.
        if(swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);

            if(musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /** Forgets the finished track info fetch, as showTrackInfo does. */
    static void updateCurrent(Audio544287 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** The track info fields are read by onPrepareDialog(2) when the dialog shows. */
    static void updateTrackInfo(Audio544287 activity)
    {
    }

    /** Starts the track info dialog at its top. */
    static void slideDownTrackInfo(Audio544287 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Listens for broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.dramelix.SebastianYatraSinInternet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens for information and error broadcasts from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
         * list, reapply the stored repeat and shuffle modes, sync the service and rebuild the
         * adapter and indicators; LOADED also resaves and refreshes the player, EXPANDED stops the
         * refresh animation. NOT_LOADED falls back to expansion, and an ERROR with status
         * ERROR_EXPANDING stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the service is playing this playlist (or none), hand it the updated one.
                boolean updateService =
                    (Audio544287.this.audioService != null) &&
                    ((Audio544287.this.audioService.getPlaylist() == null) ||
                        Audio544287.this.audioService.getPlaylist().isSameAs(Audio544287.this.playlist));
                // The modes are read before the list is replaced, so the stored preferences win
                // over whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = Audio544287.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio544287.this.getShuffleMode();

                Playlist updateList = Audio544287_PlaylistManager.getCurrentPlaylist();

                if(updateList != null)
                {
                    Audio544287.this.playlist = updateList;
                    Audio544287.this.playlist.repeatMode = repeatMode;
                    Audio544287.this.playlist.shuffleMode = shuffleMode;
                    Audio544287.this.syncPlaylistToService(Audio544287.this.playlist);
                    Audio544287.this.refreshAdapter();
                    Audio544287.this.updateIndicators();

                    // Save this updated playlist so it's fresh for the next launch.
                    Audio544287.this.savePlaylist();

                    // A service that held the previous list, or none, also receives the new list
                    // directly.
                    if(updateService)
                    {
                        Audio544287.this.audioService.setPlaylist(Audio544287.this.playlist);
                        Audio544287.this.audioService.startPosition = 0;
                    }

                    Audio544287.this.updatePlayerUi();

                    // Restarts the blink for a paused session of this list after the reload.
                    if((Audio544287.this.audioService != null) &&
                        (Audio544287.this.isCurrentPlaylistPlaying()) &&
                        (Audio544287.this.audioService.getState() == AudioService.State.Paused))
                    {
                        Audio544287.this.startBlink();
                    }
                }
            }
            else if("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available; expand a new one.
                Audio544287.this.expandPlaylist();
            }
            else if("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // As in the loaded branch, this test runs before the list is replaced, comparing
                // the service with the previous list; a service with no list also counts.
                boolean updateService =
                    (Audio544287.this.audioService != null) &&
                    ((Audio544287.this.audioService.getPlaylist() == null) ||
                        Audio544287.this.audioService.getPlaylist().isSameAs(Audio544287.this.playlist));
                Playlist.RepeatMode repeatMode = Audio544287.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio544287.this.getShuffleMode();

                Playlist updateList = Audio544287_PlaylistManager.getCurrentPlaylist();

                if(updateList != null)
                {
                    Audio544287.this.playlist = updateList;
                    Audio544287.this.playlist.repeatMode = repeatMode;
                    Audio544287.this.playlist.shuffleMode = shuffleMode;
                    Audio544287.this.syncPlaylistToService(Audio544287.this.playlist);
                    Audio544287.this.refreshAdapter();
                    Audio544287.this.updateIndicators();

                    if(updateService)
                    {
                        Audio544287.this.audioService.setPlaylist(Audio544287.this.playlist);
                        Audio544287.this.audioService.startPosition = 0;
                    }
                }

                Audio544287.this.stopRefreshAnimation();
            }
            else if("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.STATUS");

                if(statusText != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            Audio544287.this.stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the broadcasts sent by the Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds this screen's list. STATE_CHANGED
         * updates buttons, labels and blinking, then redraws the list; POSITION_CHANGED moves the
         * bar; NOW_PLAYING_TEXT_CHANGED sets the title, with no_track for empty text and a blank
         * while stopped; ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio544287.this.isCurrentPlaylistPlaying())
            {
                return;
            }

            // player state changed
            if ("com.dramelix.SebastianYatraSinInternet.broadcast.STATE_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.STATE");
                intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.State.valueOf(text))
                {
                    case Preparing:
                        if(Audio544287.this.audioService != null)
                        {
                            Audio544287.this.setTrackTitle(Audio544287.this.audioService.getNowPlayingText());
                        }

                        // Preparing already shows Pause, and the bar and label start from zero.
                        Audio544287.this.updatePlayPauseButtons(true);
                        Audio544287.this.stopProgressUpdates();

                        if(Audio544287.this.seekBar != null)
                        {
                            Audio544287.this.seekBar.setProgress(0);
                        }

                        Audio544287.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        Audio544287.this.resetProgress();
                        Audio544287.this.updatePlayPauseButtons(false);
                        Audio544287.this.stopProgressUpdates();

                        // reset the track title also
                        if((Audio544287.this.statusText != null) &&
                            (!Audio544287.this.statusText.equals(Audio544287.this.getString(R.string.no_track))))
                        {
                            // A stopped player clears a real title but leaves the no_track
                            // placeholder.
                            Audio544287.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi starts the per-second updater; the blink left from a
                        // pause is then stopped.
                        Audio544287.this.updatePlayerUi();
                        Audio544287.this.updatePlayPauseButtons(true);
                        Audio544287.this.stopProgressUpdates();
                        break;

                    case Paused:
                        Audio544287.this.updatePlayPauseButtons(false);
                        // Paused shows Play and blinks the time label.
                        Audio544287.this.startBlink();
                        break;

                    default:
                        break;
                }

                // Update the track list so that the icons on the list items show the correct state.
                RecyclerView.Adapter adapter = Audio544287.this.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // player position event
            if ("com.dramelix.SebastianYatraSinInternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Audio544287.this.seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.extra.SEEK_POSITION", 0);
                    Audio544287.this.seekBar.setProgress(seekPosition);
                    Audio544287.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            // text changed
            if ("com.dramelix.SebastianYatraSinInternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.NOW_PLAYING_TEXT");

                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = Audio544287.this.getString(R.string.no_track);
                }
                else if((Audio544287.this.audioService != null) &&
                    (Audio544287.this.audioService.getState() == AudioService.State.Stopped) &&
                    (Audio544287.this.statusText != null) &&
                    (!Audio544287.this.statusText.equals(Audio544287.this.getString(R.string.no_track))))
                {
                    // While stopped, keep the title cleared.
                    nowPlayingText = "";
                }

                Audio544287.this.setTrackTitle(nowPlayingText);
                return;
            }

            // Error
            if ("com.dramelix.SebastianYatraSinInternet.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    Audio544287.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the cache entries of the playlist against the files that exist and
     * the audio service's playback state, and corrects their status.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by the creator before execute; the task reads the playlist and both services
         * through it.
         */
        Audio544287 activity;

        /**
         * Walks the playlist items the cache knows and corrects their records: a local entry whose
         * file vanished loses its local flag, a DOWNLOADED entry becomes local if its file exists
         * or NONE if not, a QUEUED cacheable entry is enqueued again when online, and a PLAYING or
         * STREAMING entry other than the current track becomes STOPPED. The current track then
         * takes PLAYING, STREAMING or PAUSED from the service. Returns whether anything changed;
         * cancellation ends the walk between items.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean updateNeeded = false;

            if((playlist != null) && (this.activity.audioCacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since only file existence is
                // checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isOnline = ConnectivityChecker.isAvailable();

                if(this.activity.audioService != null)
                {
                    boolean playlistsAreTheSame =
                        this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem selectedAudioItem;

                    if(playlistsAreTheSame)
                    {
                        selectedAudioItem = this.activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // With another list in the service, selectedAudioItem is
                        // AudioItem.empty(), and no row here is treated as current because
                        // playlistsAreTheSame is false.
                        selectedAudioItem = AudioItem.empty();
                    }

                    int itemCount = this.activity.playlist.size();

                    for(int track = 0; (track < itemCount) && (!this.isCancelled()); track++)
                    {
                        AudioItem audioItem = this.activity.playlist.get(track);

                        if(audioItem != null)
                        {
                            String mediaFile = audioItem.uri;
                            boolean looksLikeCurrentAudioItem;

                            if((selectedAudioItem != null) &&
                                (audioItem.uri != null) &&
                                (selectedAudioItem.uri != null))
                            {
                                // A row matches the current item when AudioItem.baseName of both
                                // URIs is equal, ignoring case.
                                looksLikeCurrentAudioItem = AudioItem.baseName(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.baseName(selectedAudioItem.uri));
                            }
                            else
                            {
                                looksLikeCurrentAudioItem = false;
                            }

                            if(this.activity.audioCacheService.hasItem(mediaFile))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(mediaFile);

                                if(cacheItem.local)
                                {
                                    // Marked local, but the file is gone.
                                    if(!(storageAvailable && this.activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        this.activity.audioCacheService.setItemFlag(mediaFile, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setItemFlag(mediaFile, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Requeuing needs a connection; offline QUEUED entries stay as
                                // they are.
                                if(isOnline && (status == CacheItem.Status.QUEUED))
                                {
                                    if(audioItem.isCacheable() && !audioItem.type.isStream())
                                    {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if(((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                                    (!playlistsAreTheSame || !looksLikeCurrentAudioItem))
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // Reflect the service's playback state on the current item.
                            if(playlistsAreTheSame && looksLikeCurrentAudioItem)
                            {
                                if(this.activity.audioService.isPlaying())
                                {
                                    if(this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as an update.
                                    if(!this.activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.PAUSED);
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // No AudioService; only the local flags are checked.
                    int itemCount = this.activity.playlist.size();

                    for(int track = 0; (track < itemCount) && (!this.isCancelled()); track++)
                    {
                        AudioItem audioItem = this.activity.playlist.get(track);

                        if(audioItem != null)
                        {
                            String mediaFile = audioItem.uri;

                            if(this.activity.audioCacheService.hasItem(mediaFile))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(mediaFile);

                                if(cacheItem.local)
                                {
                                    // A local entry whose file still exists needs no change.
                                    if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(mediaFile, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries are checked here; other states are
                                    // left alone.
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setItemFlag(mediaFile, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(mediaFile, CacheItem.Status.NONE);
                                    }
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateNeeded = (Boolean)result;

            if((!this.isCancelled()) && updateNeeded && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
