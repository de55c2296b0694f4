/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * intents one at a time and reporting each outcome as a local broadcast. onHandleIntent dispatches
 * on the action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from the last loaded one plus tracks from four string-array resources, and can save
 * it afterwards. SAVE writes the last playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static helpers can report progress, while
 * cancellation arrives on the main thread through onStartCommand.
 */
package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552622_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dramelix.rebotaremix.Audio552622.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX, so receivers must use these
	 * constants rather than building keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.dramelix.rebotaremix.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Name of the private preferences file whose PREF_STATUS entry holds the PlaylistStatus enum
	 * name written by setStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.dramelix.rebotaremix.Audio552622.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Creates a new Intent to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio552622_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so DEFAULT_MAX_AGE_MILLISECS only applies
		// to load intents that omit this extra.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Static, so it is shared by every instance in the process and outlives the service between
	 * intents; EXPAND and SAVE both work on whatever it holds.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and read by onStartCommand and onDestroy on the main thread
	 * so they can cancel the running operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Loads a playlist from the specified file and returns it as a Playlist
	 * object.
	 * 
	 * @param filename
	 *            The name of the playlist file to be loaded from.
	 * @param maxAgeMillis
	 *            The maximum age of the file in milliseconds. If the file is
	 *            older than this, or its modification time lies in the future,
	 *            this method forgoes loading the file and returns null. A value
	 *            of zero or less accepts a file of any age.
	 * @return A Playlist object if successfully loaded, fresh, and non-null.
	 *         Otherwise, returns null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The clock is read before loading, so the time spent loading does not count towards
			// the file's age.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long lastModified = loader.timestamp;
			long ageMillis = currentMillis - lastModified;
			// A negative age means the modification time is in the future. For example, with the
			// default max age of 86400000 and a file written 90000000 ms ago, the age exceeds the
			// limit and the file is rejected as STALE.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				// Do not use stale playlist.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before it is returned, so it learns of it
			// before the loaded broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, which the caller passes on in the not-loaded
			// broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context even when the
	 * service is not running, and returns whatever was written last, possibly in an earlier run.
	 * Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(PREF_STATUS)) {
			String statusString = sharedPref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param playlist
	 *            the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist ends with ERROR_SAVING and an error broadcast.
	 * On success it ends with SAVED and a saved broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the field lets onStartCommand's cancel reach it. onDestroy,
		// however, leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast new playlist.
			Intent i = new Intent();
			i.setAction(Audio552622_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field as the reason, so callers set the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio552622_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Expanding also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	public Audio552622_PlaylistManager() {
		super("Audio552622_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; only loads are, along with any expansion.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				final Playlist playlist;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and takes precedence over the result, so a
				// cancelled load reports CANCELLED_LOADING even if a playlist was built.
				if (cancelled || ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, missing and unreadable files; the status extra tells
				// receivers which one applied.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(Audio552622_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				// Otherwise, broadcast new playlist.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(Audio552622_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is updated before broadcasting, so receivers calling
					// getCurrentPlaylist see the new playlist.
					lastPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the last loaded or set playlist; without one it ends in
				// ERROR_EXPANDING with an error broadcast that has no id.
				Playlist parentPlaylist = lastPlaylist;
				final String parentPlaylistId;
				if (parentPlaylist != null) {
					parentPlaylistId = parentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Missing resource extras default to 0, which is not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					} else if (parentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the parent's id and name, and the lines below copy
							// its author, info, description and image before the resource tracks
							// are added.
							expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
							if (expander != null) {
								String[] filesArray = resources
										.getStringArray(filesResId);
								String[] titlesArray = resources
										.getStringArray(titlesResId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);
								expander.author = parentPlaylist.author;
								expander.info = parentPlaylist.info;
								expander.description = parentPlaylist.description;
								expander.image = parentPlaylist.image;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray,
												descriptionsArray,
												trackTypesArray).build();
							}
						}
					}
					// A cancel received while the builder ran is reported as CANCELLED_EXPANDING
					// rather than as a result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
						return;
					}
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
						return;
					}
					// Otherwise, broadcast new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					Playlist newPlaylist = expandedPlaylist;
					// AudioService is handed the parent playlist, not the expanded one.
					AudioService.onPlaylistExpanded(parentPlaylist);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(Audio552622_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist, so a later SAVE or EXPAND
						// works on it.
						lastPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist or a bad filename and sets ERROR_SAVING
				// itself.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		// This runs on the main thread before the intent is queued, so the flags reach a handler
		// that is already working. The cancel intent is still passed to super, queued, and later
		// ignored by onHandleIntent.
		if (((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
