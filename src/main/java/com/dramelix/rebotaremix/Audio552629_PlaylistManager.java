/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and announces each result
 * through local broadcasts. Every stage is recorded with setStatus in both a field and shared
 * preferences, so other components can poll it through readStatus and the static is* helpers
 * without a service instance. LOAD reads a stored playlist and checks its age. EXPAND rebuilds the
 * current playlist with tracks from string-array resources and can then save it. SAVE writes the
 * current playlist to a file. CANCEL is caught in onStartCommand on the main thread, where it sets
 * a flag and cancels the active loader or builder, and the LOAD and EXPAND branches check for this
 * after their work.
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

public class Audio552629_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. LOAD and SAVE both reuse it, so it always refers to the most recent
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent on the main thread and read by the worker thread. Nothing shown
     * resets it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every service instance and outlives a destroyed service for as
     * long as the process lives. It is replaced only after a successful LOAD or EXPAND, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status. broadcastError sends this value, so callers must
     * call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio552629_PlaylistManager() {
        super("Audio552629_PlaylistManager");
    }

    /**
     * A maximum age of 0 disables the staleness check, so this intent accepts a stored playlist of
     * any age. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio552629_PlaylistManager.class);
        loadIntent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. A cancel or a
     * failure without an exception sets no status here, so the status stays LOADING from the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // Age is measured from before the load began. For example, with maxAge 86400000 and a
            // stored timestamp 90000000 ms before start, the age of 90000000 exceeds maxAge and
            // the result is STALE.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled())
                return playlist;
            if (loader.hasFailed())
                return playlist;
            // A non-positive maximum age accepts any stored playlist
            long age = start - loader.timestamp;
            // A negative age, meaning a timestamp later than start, is treated as stale as well.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before the caller stores currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.dramelix.rebotaremix.Audio552629.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.dramelix.rebotaremix.Audio552629.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null or empty filename, or a null playlist, produces ERROR_SAVING and an error broadcast
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader replaces the previous loader reference, so a later
        // CANCEL or onDestroy acts on this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", filename);
            // broadcaster is assigned in onCreate, which runs before any onHandleIntent call.
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dramelix.rebotaremix.Audio552629.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus from another
                // component right after this call sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            error.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers see a busy state throughout both stages.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so destroying the service does not mark a save
        // cancelled. Any other running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = null;
        String playlistId = null;
        Playlist playlist = null;
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME");
            // One day in milliseconds (24 × 60 × 60 × 1000), used only when the intent carries no
            // max-age extra.
            long maxAge = 86400000L;
            maxAge = intent.getLongExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked only after loadPlaylist returns. The expander test also
            // covers a builder left over from an earlier EXPAND in the same service instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader reported cancel or failure without an
            // exception.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist, which comes from an earlier LOAD or from
            // setCurrentPlaylist.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = oldPlaylist.id;
            // Callers must supply all four resource IDs. An absent extra leaves the ID at 0, which
            // names no resource, and getStringArray then throws.
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveAfterExpanding = false;
            filesResId = intent.getIntExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID", filesResId);
            titlesResId = intent.getIntExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
            descriptionsResId = intent.getIntExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
            trackTypesResId = intent.getIntExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
            filename = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, because "".equals(null) is false. savePlaylist
            // then rejects it with ERROR_SAVING.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
            Resources res;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                playlist = null;
                return;
            } else if (oldPlaylist != null) {
                res = getResources();
                if (res != null) {
                    // The builder reuses the old playlist's id and name, and the following lines
                    // copy its author, image, description and date. The expanded playlist
                    // therefore keeps its identity and metadata and differs only in the tracks
                    // built from the four arrays.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = oldPlaylist.author;
                        expander.image = oldPlaylist.image;
                        expander.description = oldPlaylist.description;
                        expander.date = oldPlaylist.date;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A builder cancelled during building wins over any playlist it returned, and
            // currentPlaylist keeps the old playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the old playlist, and currentPlaylist is swapped to the
                // new one just after.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // PLAYLIST_EXPANDED has already been broadcast, so the status then moves from
                // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. If none exists, savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;
            filename = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if (("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so CANCEL reaches the running loader or builder at once. The intent is still
        // handed to super, so it is also queued, and onHandleIntent ignores it. stopSelf asks the
        // service to stop, which leads to onDestroy.
        if (intent != null && ("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
