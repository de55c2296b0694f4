/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each result
 * as a local broadcast. onHandleIntent dispatches on the intent action. LOAD goes through
 * loadPlaylist, which uses a PlaylistLoader and an age check. EXPAND builds a new playlist from
 * the static currentPlaylist plus string-array resources, and can then save it. SAVE writes
 * currentPlaylist through savePlaylist. Progress is recorded with setStatus, which also stores it
 * in shared preferences so the static status helpers can read it from other components.
 * Cancellation arrives on the main thread in onStartCommand, which stops the loader or expander
 * that the worker thread is using.
 */
package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552628_PlaylistManager extends IntentService
{
	/* Internal state */
	private volatile boolean cancelled;
	/**
	 * broadcastError and broadcastNotLoaded read this field for EXTRA_STATUS, so setStatus must
	 * run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by loading and saving, because savePlaylist replaces it with a saving loader;
     * onDestroy tells the two uses apart by checking whether status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives any one service instance in the process; it is set by
     * setCurrentPlaylist, broadcastLoaded and broadcastExpanded, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio552628_PlaylistManager()
    {
        super("Audio552628_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish; only a pending or running load is stopped, by
        // setting its state directly.
        if(status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.isPending() || this.loader.isRunning())))
        {
           //Cause thread to stop
           this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind queued intents. The intent still goes to super
        // below, and the CANCEL branch of onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            //Take note that we want to cancel all jobs
            cancelled = true;

            //Try to get any current threads to cancel
            if(this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null)
            {
               this.expander.cancel();
            }

            //Stop ourselves
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms, that is 24 hours;
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist p = loadPlaylist(filename, maxAgeMillis);

                //Only broadcast if we're not cancelled
                if(cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    // Cancellation wins even when p is non-null, so a playlist finished just
                    // before a cancel is not broadcast. loadPlaylist may already have passed it to
                    // AudioService.onPlaylistLoaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    if(p != null)
                    {
                        broadcastLoaded(filename, p);
                    }
                    else
                    {
                        // When p is null, status is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader failed. That value goes into the broadcast so
                        // receivers can tell why nothing was loaded.
                        broadcastNotLoaded(status, filename);
                    }
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                Playlist p = null;
                String playlistId = null;

                setStatus(PlaylistStatus.EXPANDING);

                if(currentPlaylist != null)
                {
                    // Captured here so the cancellation and error broadcasts below can name the
                    // playlist.
                    playlistId = currentPlaylist.id;

                    // A missing extra yields 0, which is not a resource id; getStringArray then
                    // throws Resources.NotFoundException, and nothing here catches it, so callers
                    // must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);   //Optional
                    // Example: the extra is true and filename is "", so no save. If filename is
                    // null, this test passes, but savePlaylist rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        //Already cancelled, no need to actually expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();

                        if (null != res)
                        {
                        	// Kept in the field so onStartCommand and onDestroy can cancel it
                        	// while addTracks runs. The id, name and metadata are copied from the
                        	// current playlist; the tracks come only from the resource arrays.
                        	this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if(this.expander != null)
                            {
                                String[] filesList = res.getStringArray(filesResId);
                                String[] titlesList = res.getStringArray(titlesResId);
                                String[] descriptionsList = res.getStringArray(descriptionsResId);
                                String[] trackTypesList = res.getStringArray(trackTypesResId);

                                this.expander.description = currentPlaylist.description;
                                this.expander.image = currentPlaylist.image;
                                this.expander.author = currentPlaylist.author;
                                this.expander.date = currentPlaylist.date;

                                p = this.expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }

                    // Checked before p, so a result built after a cancel is reported as cancelled
                    // rather than broadcast.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if(p != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // currentPlaylist still holds the playlist from before expansion here;
                        // broadcastExpanded replaces it with p on the next line.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        
                        broadcastExpanded(p);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    // The save runs after the EXPANDED broadcast, so receivers learn of the
                    // expansion first; savePlaylist then moves status to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                    {
                        //Save to the specified file
                        savePlaylist(p, filename);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or filename turns into ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
            }
        }
    }

    /**
     * Must be called before EXPAND or SAVE intents are sent, because those read this static field.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;

        // Each load gets a fresh loader, published in the field so onStartCommand can cancel it
        // mid-load.
        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null)
        {
            try
            {
                // Taken before load, so the time the load takes does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if(this.loader.isCancelled())
                {
                    return(p);
                }

                if(this.loader.hasFailed())
                {
                    //Loader was interrupted
                    return(p);
                }

                // Example: timestamp 1000, now 61000 and max 60000 give an age of 60000, which is
                // fresh; a now of 61001 would be stale. A negative age, from a timestamp in the
                // future, counts as stale unless maxAgeMillis is 0 or less.
                long age = now - this.loader.timestamp;

                if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    p = this.loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Only fresh playlists reach AudioService; onHandleIntent later makes p the
                    // currentPlaylist in broadcastLoaded.
                    AudioService.onPlaylistLoaded(p);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(p);
    }

    /* Saves the given playlist to the given filename. */
    private void savePlaylist(Playlist p, String filename)
    {
        if(p == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loading loader; while status is SAVING, onDestroy will not cancel it.
        this.loader = new Playlist.PlaylistLoader(p);

        if(this.loader != null)
        {
            try
            {
            	this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

    			// This is sent only after save returns without an exception.
    			Intent intent = new Intent();
    			intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			localBroadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * Internal convenience, called to set the status (or state) of this Playlist Manager.
     * If you don't use this, make sure you set this.status every time it changes.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        this.status = theStatus;

        // Persisting the status lets the static getStatus read it through any ContextWrapper
        // without a reference to this service. commit writes synchronously, so a reader sees the
        // value before the next step runs.
        SharedPreferences setting = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        if(setting != null)
        {
            SharedPreferences.Editor editor = setting.edit();

            if(editor != null)
            {
                editor.putString("STATUS", theStatus.name());
                editor.commit();
            }
        }
    }

    /*
     * Prepares and sends a broadcast intent indicating that this Playlist Manager has loaded a playlist.
     */
    private void broadcastLoaded(String filename, Playlist p)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending so that receivers calling getCurrentPlaylist see the new
        // playlist. p must be non-null; the caller checks this.
        currentPlaylist = p;
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

		localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Prepares and sends a broadcast intent indicating that this Playlist Manager was unable to load a playlist.
     */
    private void broadcastNotLoaded(PlaylistStatus status, String filename)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name; receivers can turn it back with PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Prepares and sends a broadcast intent indicating that this Playlist Manager has finished an expansion process.
     */
	private void broadcastExpanded(Playlist theExpandedPlaylist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastLoaded, assigned before the broadcast so receivers read the expanded
		// playlist.
		currentPlaylist = theExpandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, theExpandedPlaylist.id);

		localBroadcastManager.sendBroadcast(intent);
	}

    /*
     * Prepares and sends a broadcast intent indicating that an error occurred during processing.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the failure, so one ERROR action covers loading,
		// expanding and saving failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);

    	// EXPANDING also counts as loading here.
    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);

    	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences setting = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        if(setting != null && setting.contains("STATUS"))
        {
        	status = PlaylistStatus.valueOf(setting.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    public static String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }

    /**
     * Creates an intent to tell an instance of the audio playlist manager to load a playlist by filename,
     * with a max age of 0 so that the loaded playlist is never treated as stale.
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	// Builds the same action string that onHandleIntent compares against for LOAD.
    	Intent intent = new Intent(ACTION_PREFIX +"action." + "LOAD", null, context, Audio552628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return(intent);
    }

    private static final String ACTION_PREFIX = "com.dramelix.rebotaremix.Audio552628.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The shared-preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_KEY = "com.dramelix.rebotaremix.Audio552628.PlaylistManager";

    /* Intent extras */
    private static final String EXTRA_PREFIX                        = "com.dramelix.rebotaremix.PlaylistManager.extra.";
    private static final String EXTRA_STATUS                        = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                 	= EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
