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
 * Runs load, expand, save and cancel requests for playlists. IntentService handles queued intents
 * one at a time on a worker thread. Results go out through LocalBroadcastManager. The status is
 * also persisted to shared preferences, so other components can read it through getStatus even
 * when the service is not running.
 */
public class Audio552625_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.dramelix.rebotaremix.Audio552625.PlaylistManager";

  /**
   * Key under which the status is stored in the shared preferences.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * This is the action you must send the service to load a playlist.
   */
  static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

  /**
   * This is the action you must send the service to expand the current playlist. This must be
   * done only after loading a playlist.
   */
  static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

  /**
   * This is the action you must send the service to save the current playlist to internal file
   * storage. On success {@link #BROADCAST_PLAYLIST_SAVED} is broadcast.
   */
  public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

  /**
   * Cancel processing.
   */
  public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

  private static final String BROADCAST_PREFIX =
      "com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast";

  /**
   * This is broadcast when a playlist is successfully loaded. It carries two extras:
   * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
   */
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

  /**
   * This is broadcast when processing the {@link #ACTION_LOAD} action yields no playlist.
   * It carries two extras: {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

  /**
   * This is broadcast when a playlist is successfully saved to internal storage. It carries one
   * extra: {@link #EXTRA_FILENAME}.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

  /**
   * This is broadcast when a playlist is successfully expanded. It carries one extra:
   * {@link #EXTRA_PLAYLIST_ID}.
   */
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

  /**
   * This is broadcast when processing an action fails or is cancelled. It carries
   * {@link #EXTRA_STATUS} and, when known, {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
   */
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

  private static final String EXTRA_PREFIX = "com.dramelix.rebotaremix.PlaylistManager.extra";

  /**
   * To load a playlist, you must provide this extra, the name of the playlist file.
   */
  static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

  /**
   * To load a playlist, you can optionally provide this extra. Its value (in milliseconds) is the
   * maximum age of the playlist after which it will be discarded and you'll get
   * {@link #EXTRA_STATUS EXTRA_STATUS=STALE}. A value of 0 or less means it never expires. If you
   * don't provide a value, the default age of 24 hours is used.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

  /**
   * To expand a playlist, you must provide this extra. Its value is the resource id of the string
   * array containing the track files.
   */
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

  /**
   * To expand a playlist, you must provide this extra. Its value is the resource id of the string
   * array containing the track titles.
   */
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

  /**
   * To expand a playlist, you must provide this extra. Its value is the resource id of the string
   * array containing the track descriptions.
   */
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

  /**
   * To expand a playlist, you must provide this extra. Its value is the resource id of the string
   * array containing the track types.
   */
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

  /**
   * This extra is provided together with the broadcast messages and contains information about
   * the playlist in process: its status. What the status means depends on the message being
   * broadcast, but in general it can be one of:
   * <ul>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="STALE"} - the saved playlist is too old</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="NOT_FOUND"} - the playlist file could not be
   * found</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="ERROR_LOADING"} - an error occurred while
   * loading the playlist</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="ERROR_EXPANDING"} - an error occurred while
   * expanding the playlist</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="ERROR_SAVING"} - an error occurred while
   * saving the playlist</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="CANCELLED_LOADING"} - loading the playlist was
   * cancelled</li>
   * <li>{@link #EXTRA_STATUS EXTRA_STATUS="CANCELLED_EXPANDING"} - expanding the playlist was
   * cancelled</li>
   * </ul>
   */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

  /**
   * This extra is provided together with the broadcast messages and contains the ID of the
   * playlist.
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

  /**
   * When expanding a playlist, you can provide this extra to also save the expanded playlist to
   * {@link #EXTRA_FILENAME}. The default value is false.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
   * reads them on the worker thread. Once set, cancelled stays true for the rest of this service
   * instance's life.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so the loaded playlist outlives this service instance, which stops when its queue
   * drains. EXPAND and SAVE both operate on it.
   */
  private static Playlist currentPlaylist = null;

  public Audio552625_PlaylistManager() {
    super("Audio552625_PlaylistManager");
  }

  /**
   * A max age of 0 means a playlist loaded through this intent never counts as stale. Without the
   * extra, the 24 hour default would apply.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio552625_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    /* 0 = never expires */
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from internal file storage.
   *
   * @param filename - the file to load, must not be <code>null</code>
   * @param maxAgeMillis - the maximum age of the playlist in milliseconds. After this time, the
   * playlist will be discarded and this method returns <code>null</code>. You can pass '0', '-1'
   * or any negative number for it to never expire.
   * @return the {@link Playlist}, or <code>null</code>. Unless loading was cancelled, the status
   * of the loading operation is stored in the {@link SharedPreferences} and can be retrieved with
   * {@link #getStatus(ContextWrapper)}.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;


    // Stored in the field before loading starts so that a CANCEL arriving in onStartCommand can
    // mark this loader cancelled mid-load.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The clock is read before loading, so the time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        /* Stop if loading was cancelled or aborted, the status is left unchanged */
        if (loader.isCancelled() ||
            loader.hasFailed()) {
          // Returns null and leaves the status as the caller set it. onHandleIntent detects the
          // cancellation separately.
          return playlist;
        }

        // Example: saved at timestamp 1000 and read at now 5000 gives an age of 4000. With
        // maxAgeMillis 3000 that playlist is STALE.
        long age = now - loader.timestamp;

        // A negative age, meaning a timestamp later than now, also counts as stale. A maxAgeMillis
        // of 0 or less skips the check entirely.
        if (maxAgeMillis > 0 &&
            (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService is only notified for fresh playlists, never for stale ones.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
      /* Note, this runs on a separate thread, don't update the GUI here */

        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status and returns UNKNOWN if none was ever written. Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null &&
        preferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
      return ACTION_PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist pl){
      currentPlaylist = pl;
  }
  /**
   * Saves the given playlist to the given file and broadcasts {@link #BROADCAST_PLAYLIST_SAVED}.
   * On failure {@link #BROADCAST_ERROR} is broadcast instead.
   *
   * @param playlist the playlist to save
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }
      try {

        loader.save(this, filename);

          // SAVED is set before broadcasting, so receivers calling getStatus already see it.
          setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps two copies of the status. The in-memory one is read by broadcastError and onDestroy; the
   * persisted one is read by getStatus. commit writes synchronously, so the status is stored
   * before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences =
        getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS is taken from the current status, so callers must set the status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
      return currentPlaylist;
  }

  /**
   * These helpers reflect the last persisted status, not whether the service is actually running.
   */
  static boolean isExpanding(ContextWrapper wrapper){
      boolean bResult = false;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING){
          bResult = true;
      }
      return bResult;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper){
      PlaylistStatus status = getStatus(wrapper);
    if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
      return true;
    }
      return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper){
      PlaylistStatus status = getStatus(wrapper);
      if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
          return true;
      }
      return false;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader field holds the saving loader, so it is not cancelled and the save
    // can run to completion.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isRunning() ||
            loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
        (expander.isRunning() ||
            expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first so that isLoadingOrExpanding reports it while the load runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms is 24 hours.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

        Playlist playlist = null;
        if (filename != null &&
            !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);

          // A cancelled load returns null without changing the status. This check must come before
          // the null check, or the request would be reported as NOT_LOADED instead of
          // CANCELLED_LOADING.
          if (cancelled ||
              (loader != null &&
                  loader.isCancelled()) ||
              (expander != null &&
                  expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);

              // The static playlist is set before broadcasting so receivers can fetch it with
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else {
            // EXTRA_STATUS here is the STALE, NOT_FOUND or ERROR_LOADING status set by
            // loadPlaylist.
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist while it is
        // being expanded.
        Playlist currentPlaylist = Audio552625_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = currentPlaylist.id;
        // All four resource ids are required. The 0 default is not a valid resource id, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        /* We must check if CANCEL was issued before the call to onHandleIntent */
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (currentPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expanded playlist keeps the current playlist's id and name, so PLAYLIST_EXPANDED
            // carries the same id.
            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.title = currentPlaylist.title;
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.date = currentPlaylist.date;
              expandedPlaylist =
                  expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        /* The expansion could have been a success if !cancelled, but if it had been
         * cancelled then we mustn't notify of success regardless.
         */
        if (expander != null &&
                expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(currentPlaylist);
            if (expandedPlaylist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before broadcasting so receivers see the
                // expanded one.
                Audio552625_PlaylistManager.currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
            }

          // An empty filename skips the save. A null filename reaches savePlaylist, which reports
          // ERROR_SAVING.
          if (saveAfterExpanding && !"".equals(filename)) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          /* Note, this runs on a separate thread, don't update the GUI here */
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        /* Cancellation is handled in onStartCommand */
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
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
