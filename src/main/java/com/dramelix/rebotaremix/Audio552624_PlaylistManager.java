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

/**
 * IntentService that manages playlists: loading, expanding and saving.
 */
public class Audio552624_PlaylistManager extends IntentService {
	
	// Actions handled by this service.
	public static final String ACTION_LOAD = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.LOAD";
	/**
	 * Only LOAD, EXPAND and SAVE go through onHandleIntent; CANCEL is acted on in onStartCommand,
	 * because the worker thread may be busy with another task.
	 */
	public static final String ACTION_SAVE = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.CANCEL";
		
	// Broadcasts sent after a Playlist has been loaded, expanded or saved, or after an error.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation. An empty filename, a
	 * cancellation, or a failure to expand or save sends BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.ERROR";	
	
	// Extras to accompany each of the above intents:
	public static final String EXTRA_FILENAME = "com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME";
	/**
	 * In milliseconds. A value of 0 or less disables the staleness check. If the extra is absent,
	 * onHandleIntent uses 24 h (86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MS = "com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS = "com.dramelix.rebotaremix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dramelix.rebotaremix.PlaylistManager.extra.PLAYLIST_ID";
	
	// The SharedPreferences file and key used for storing the status of the current task, 
	// so other components (Activities, etc.) can query it.
	private static final String PREFS_NAME = "com.dramelix.rebotaremix.Audio552624.PlaylistManager";
	/**
	 * The status is stored as the enum name. Renaming a PlaylistStatus constant makes readStatus
	 * throw IllegalArgumentException for a value already stored.
	 */
	private static final String STATUS = "STATUS";
		
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	// Set when a cancel action arrives.
	private volatile boolean cancelled;
	
	// The current loading/expansion status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The manager for broadcasts to be sent back to the Activities interested in them.
	private LocalBroadcastManager broadcastManager;
		
	// The current playlist, if there's one.
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an Intent to be used with startService() for loading a playlist.
	 * 
	 * @param filename The filename to be loaded.
	 * @return An Intent already properly configured and ready to be sent with startService().
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio552624_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		i.putExtra(EXTRA_MAX_AGE_MS, (long)0);	
		return i;
	}
	
	/**
	 * Returns the prefix for the action Intents of this IntentService.
	 * 
	 * @return The prefix for the action Intents of this IntentService.
	 */
	public static String getActionPrefix() {
		// This prefixes the ACTION_ and BROADCAST_ strings only; the EXTRA_ keys start with
		// "com.dramelix.rebotaremix.PlaylistManager." instead.
		return "com.dramelix.rebotaremix.Audio552624.PlaylistManager.";
	}
	

	/**
	 * Reads the last stored Playlist status from the shared preferences.
	 * 
	 * @param ctx The context which wants to read the status (usually an Activity).
	 * @return The stored PlaylistStatus value, or PlaylistStatus.UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			rc = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		return rc;
	}
		
	/**
	 * Constructor required by the Android framework.
	 */
	public Audio552624_PlaylistManager() {
		super("Audio552624_PlaylistManager");
	}
	
	/**
   	 * Get the current playlist.
   	 * 
   	 * @return The current playlist or null if none exists.
   	 */
   	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
   	
   	/**
   	 * Sets the current playlist.
   	 */
   	static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
   	
   	/**
   	 * Is the Playlist being loaded or expanded?
   	 */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	// This reads the persisted status, so it reports the last value written, even if the
    	// service that wrote it has since stopped.
    	PlaylistStatus s = readStatus(ctx);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    /**
   	 * Is the Playlist being saved or expanded?
   	 */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus s = readStatus(ctx);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    
    /**
   	 * Is the Playlist being expanded?
   	 */
    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the one savePlaylist created to write the file, so its state
		// is left untouched.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		
		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing; createLoadIntent always sets
				// 0.
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000 /* default */);
				
				if (filename == null || "".equals(filename)) {
					// Abort this process!
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
					{ return; }
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Any cancel flag discards the result, even a non-null playlist, and reports
				// CANCELLED_LOADING through BROADCAST_ERROR.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Abort: loading/expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);					
					{ return; }
				} 
				// Not cancelled! Send a broadcast according to if the Playlist was loaded or not.
				if (p != null) {
					// Playlist was properly loaded!
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only after a successful load that was not
						// cancelled.
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// The Playlist was *not* properly loaded!
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING if the loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;				
				
				if (p == null) {
					// Abort this process!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					{ return; }
				}
				
				// The id is kept now so that error broadcasts after expansion name the playlist
				// that was to be expanded.
				String originalPlaylistId = p.id;
				
				// All four array IDs are required; with the default 0, getStringArray throws
				// Resources.NotFoundException.
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// Save after expanding only if the filename isn't empty and SAVE_AFTER_EXPANDING is set.
				boolean filenameSet = !("".equals(filename));
				boolean saveAfterExpanding = filenameSet && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Abort: loading/expansion was already cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, p.id);
					expandedPlaylist = null;
					{ return; }
				} else if (p != null) {
					Resources res = this.getResources();
					if (res != null) {
						// This replaces any earlier expander, so from here on a cancel in
						// onStartCommand or onDestroy targets this one.
						expander = new Playlist.PlaylistBuilder(p.id, p.name);
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypesStrings = res.getStringArray(trackTypesResId);
							
							// The constructor takes only the id and name, so the other metadata is
							// copied over by hand.
							expander.description = p.description;
							expander.genre = p.genre;
							expander.author = p.author;
							expander.date = p.date;
							
							expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypesStrings).build();
						}
					}
				}
				
				// The expander may have been cancelled while expanding.
				if (expander != null && expander.isCancelled()) {
					// Abort: loading/expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, originalPlaylistId);
					{ return; }
				}
				// Not cancelled! Send a broadcast according to if the Playlist was expanded properly or not.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the unexpanded playlist p, before currentPlaylist
					// switches to the expanded one.
					AudioService.onPlaylistExpanded(p);
						
					// Only the playlist ID is sent as an extra.
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is assigned before sending, so receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						// The save follows the EXPANDED broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// The Playlist was *not* properly expanded!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, originalPlaylistId);
	    			{ return; }
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE
				setStatus(PlaylistStatus.SAVING);				
				// This saves whatever playlist is current when the intent is handled; null gives
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = i.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(p, filename);
			}
		}
	}
	
	// Returns null if the playlist couldn't be loaded, was stale or the load was cancelled.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the playlist
					// is STALE. A negative age, meaning a timestamp after the load started, is
					// also stale unless maxAge is 0 or less.
					long age = before - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists are cached.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
				}
			} catch (FileNotFoundException fnf) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				p = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		
		// A null playlist or a null or empty filename ends with ERROR_SAVING, and no loader is
		// created.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					success = false;
				}
				setStatus(success ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
										
				if (success) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds readStatus. commit() writes
	 * synchronously, so the new value is readable once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
				
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a BROADCAST_ERROR broadcast with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Handles ACTION_CANCEL right away: marks the service as cancelled, cancels the running
	 * loader and expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent is still
		// busy.
		if (i != null) {
			if (ACTION_CANCEL.equals(i.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued; onHandleIntent has no
				// branch for it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}
}
