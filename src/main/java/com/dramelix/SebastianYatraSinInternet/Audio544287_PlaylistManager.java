/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome as a LocalBroadcastManager intent and writes a PlaylistStatus into SharedPreferences,
 * which other components poll through readStatus and the isX helpers. The last loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is caught in onStartCommand on the main thread, flags the running loader or
 * expander, and stops the service. onDestroy cancels unfinished work as well.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dramelix.SebastianYatraSinInternet.Playlist.PlaylistExpander.ExpandState;
import com.dramelix.SebastianYatraSinInternet.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544287_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by broadcastError; it holds the value last passed to
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never reset in this class; later checks in onHandleIntent
	 * read it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Audio544287_PlaylistManager() {
		super("Audio544287_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so an in-progress write is not marked CANCELLED;
		// the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING)) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME");
			// The default max age is one day; createLoadIntent passes 0, which turns the staleness
			// check in loadPlaylist off.
			long maxAge = intent.getLongExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked after the load returns, so a cancel during loading reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				onPlaylistLoaded(playlist, filename);
			} else {
				onPlaylistNotLoaded(filename);
			}
		} else if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A null here means no LOAD or setCurrentPlaylist has stored a playlist yet.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = source.id;
			Playlist expanded = null;
			int filesResId = intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, because "".equals(null) is false, and savePlaylist
			// later rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the source's id, name, catalog and URL roots,
					// and takes its tracks from four parallel resource string arrays.
					this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
					if (this.playlistExpander != null) {
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						this.playlistExpander.catalogId = source.catalogId;
						this.playlistExpander.urlRoot = source.urlRoot;
						this.playlistExpander.imageUrlRoot = source.imageUrlRoot;
						this.playlistExpander.defaultImage = source.defaultImage;
						expanded = this.playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
					}
				}
			}
			// Rechecked after addTracks so that a cancel arriving mid-expansion wins over a built
			// result.
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			} else if (expanded != null) {
				onPlaylistExpanded(expanded, filename, saveAfterExpanding);
			} else {
				onPlaylistNotExpanded(sourceId, intent);
			}
		} else if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist is current; a null one ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME"));
		} else if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can flag
		// work that onHandleIntent is still running. The queued CANCEL intent itself then does
		// nothing.
		if (intent != null) {
			if ("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) {
			return playlist;
		}
		try {
			// The time is taken before load, so the time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != LoadState.FAILED) {
				long age = now - this.playlistLoader.timestamp;
				// A negative age, meaning a timestamp later than now, also counts as stale. For
				// example, with maxAge one day and a file saved two days ago, the status is STALE,
				// null is returned, and onHandleIntent sends PLAYLIST_NOT_LOADED.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(this.playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, kept apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader to reuse its write method. Its state moves RUNNING,
		// then FINISHED or FAILED, and onDestroy reads that state.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		DataOutputStream out = null;
		try {
			this.playlistLoader.state = LoadState.RUNNING;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				this.playlistLoader.write(out);
				this.playlistLoader.state = LoadState.FINISHED;
			} catch (IOException e) {
				this.playlistLoader.state = LoadState.FAILED;
				// The rethrown error reaches the outer catch, which falls through to the
				// ERROR_SAVING broadcast below.
				throw e;
			} finally {
				if (out != null) {
					// Flush and close both run even if flush throws.
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Returning here keeps a successful save from falling into the error path below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name goes out with the error, so receivers can tell which failure
		// occurred; setStatus must therefore run before this.
		broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPref = getSharedPreferences("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void onPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before broadcasting, so receivers calling getCurrentPlaylist
			// get the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	private void onPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void onPlaylistExpanded(Playlist expanded, String filename, boolean saveAfterExpanding) {
		// The status and the AudioService notice happen before the null check. When saving
		// follows, PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED.
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(expanded);
		if (expanded != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expanded;
			broadcastIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		if (saveAfterExpanding) {
			savePlaylist(expanded, filename);
		}
	}
	private void onPlaylistNotExpanded(String sourceId, Intent intent) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, sourceId);
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				// The names here come from setStatus, which stores PlaylistStatus.name(), so
				// valueOf maps them back.
				rc = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rc;
	}
	
	public static String getActionPrefix() {
		return "com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.";
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.dramelix.SebastianYatraSinInternet.Audio544287.PlaylistManager.action.LOAD", null, context, Audio544287_PlaylistManager.class);
		loadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the staleness check, so a saved file of any age is loaded.
		loadIntent.putExtra("com.dramelix.SebastianYatraSinInternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

}
