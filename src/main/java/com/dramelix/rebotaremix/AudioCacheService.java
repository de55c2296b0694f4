/*
 * Keeps the working map of cached audio items, keyed by URI, for one named cache file, and hands
 * the actual work to other services by starting them with intents: downloading, saving, loading
 * and recording downloads into other cache files. Results come back as local broadcasts to four
 * receivers that onCreate registers and onDestroy unregisters. The receivers update the map and
 * rebroadcast outcomes under the AudioCache actions. A static filename-to-map registry passes maps
 * to and from the saver and loader. A count of pending downloads keeps the service in the
 * foreground, and the map is saved when that count reaches 0 and on destroy.
 */
package com.dramelix.rebotaremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Static registry shared by every instance, created on the first putCache. startSaver
     * registers a map here before starting the saver with only the filename. The loader's LOADED
     * handling reads the map registered under the loaded name.
     */
    private static Map<String, AudioCacheMap> caches;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file whose save is in flight, "" when none. startSaver drops a second request
     * for the same name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Start time of the save in flight. It becomes lastSaveTime on SAVED, so changes made while
     * the save ran still count as unsaved.
     */
    private long savingTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose plain load is in flight, "" when none. It blocks duplicate loadFile
     * calls and filters CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of requests sent to the downloader and not yet finished. It is clamped at 0 on every
     * decrement, so results for URIs this instance never counted cannot drive it negative.
     */
    private int pendingDownloads;
    /**
     * URIs with a download in flight that this instance knows of. The field is null instead of an
     * empty set, so every read goes through a null check.
     */
    private Set<String> queuedUris;
    private StatusListener externalListener;

    /**
     * "" means no file has been chosen yet. switchFile treats that case specially, merging into
     * the first file instead of saving.
     */
    private String currentFilename = "";
    /**
     * A non-empty name here is loaded as soon as the save in flight ends, whatever its outcome.
     */
    private String pendingFilename = "";

    LocalBroadcastManager localBroadcaster;

    /**
     * Reports a deletion done by the map as DELETED. A failed deletion becomes an ERROR broadcast
     * carrying a formatted message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, successful) -> {
        if(successful) {
            broadcastDeleted(uri, path);
        } else {
            String s = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(uri, s);
        }
    };

    /**
     * onCreate replaces this map if it is null or the shared EMPTY instance, and then binds the
     * status listener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamps lastChangeTime first, so every item status change makes hasUnsavedChanges true until
     * the next confirmed save. It then broadcasts STATUS_CHANGE with the enum name and URL, and
     * forwards the change to the external listener if one is set.
     */
    private StatusListener statusListener = (url, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.STATUS", status.name());
        intent.putExtra("com.dramelix.rebotaremix.extra.FILE", url);

        localBroadcaster.sendBroadcast(intent);

        if(externalListener != null) {
            externalListener.onStatusChanged(url, status);
        }
    };

    /**
     * Ignores a null or empty name. A null map removes the registration for the name, which also
     * keeps null values out of the ConcurrentHashMap, since it rejects them.
     */
    public static void putCache(String filename, AudioCacheMap src) {
        if(filename==null || filename.length()==0) {
            return;
        }

        if(caches==null) {

            caches = new ConcurrentHashMap<>();
        }

        if(caches!=null) {
            if(src!=null) {
                caches.put(filename, src);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything was ever registered, so callers
     * must treat null as "not loaded".
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename==null || filename.length()==0) {
            return null;
        }

        if(caches==null) {
            return null;
        }

        return caches.get(filename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this instance.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later clients instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" id must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Besides null, the shared EMPTY map is replaced too, so the listeners assigned below
        // never land on that shared object.
        if(cache==null || cache==AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null. onDestroy nulls the fields, so
        // a later onCreate registers them again instead of twice.
        if(downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dramelix.rebotaremix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dramelix.rebotaremix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dramelix.rebotaremix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dramelix.rebotaremix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dramelix.rebotaremix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);

                // No save is in flight right after registration.
                savingFilename = "";
            }
        }

        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);

                // No load is in flight right after registration.
                loadingFilename = "";
            }
        }

        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no result can reach a detached map. saveIfChanged must
     * run before the map is nulled, because the saver gets the map through the static registry.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver !=null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver!=null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if(loaderReceiver!=null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if(updaterReceiver!=null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are cleared because the map may stay reachable through the static registry
        // after this instance is gone.
        if(cache!=null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action. START and SET_ITEM are accepted but do nothing.
     * START_NOT_STICKY means the system will not restart the service after killing it unless a new
     * start command arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        action = intent.getAction();

        if(action.equals("com.dramelix.rebotaremix.AudioCache.action.START")) {
        } else if(action.equals("com.dramelix.rebotaremix.AudioCache.action.SAVE_CACHE")) {
            String filename;

            filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
            // An intent without a filename falls back to the current file. If both are empty,
            // saveCache ends up doing nothing.
            if((filename==null || filename.length()==0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when no change was stamped after the
            // last confirmed save. Without it, the save always starts.
            if(!intent.getBooleanExtra("com.dramelix.rebotaremix.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.dramelix.rebotaremix.AudioCache.action.LOAD_CACHE")) {
            String filename;

            filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
            // The same fallback to the current file as for saving. An empty result makes loadFile
            // return without doing anything.
            if((filename==null || filename.length()==0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if(action.equals("com.dramelix.rebotaremix.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD")) {
            String fromUri;
            boolean overwrite, autoplay;
            PendingIntent pendingIntent;

            fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and sent when the
            // download finishes with AUTOPLAY set.
            pendingIntent = intent.getParcelableExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dramelix.rebotaremix.AudioCache.action.DELETE")) {
            String fromUri;

            fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");

            // Only the cached file is deleted. The item stays in the map and is reset to READY.
            this.deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Before any file is chosen, currentFilename is "" and startSaver ignores it, so nothing is
     * saved.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();

            startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores a flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename. loadAndMerge reads it to skip that name later. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if(filename==null || filename.length()==0) {
            return;
        }

        settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(settings==null) {
            return;
        }

        editor = settings.edit();
        if(editor==null) {
            return;
        }

        editor.putBoolean("notfound_"+filename, true);

        editor.apply();
    }

    /**
     * Ignores an empty name or a null map. It also ignores the name already being saved, so a
     * request for that file during its save is dropped rather than queued.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename==null || filename.length()==0 || cache==null) {
            return;
        }

        if(filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the start, so the saver can look it up by the filename it
        // receives.
        putCache(filename, cache);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);

        // A save for a different name replaces this, so results still arriving for the earlier
        // name no longer match and are ignored.
        savingFilename = filename;
        savingTime = System.currentTimeMillis();

        // Started as a foreground service, so the saver can run even when the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the name, the working map when merging, else a new empty one, is
     * made current and registered, and a load starts. The loaded data arrives later through
     * LOADED. Otherwise the registered map is reused. Its listeners are rebound because it may have
     * been created by another instance or by the loader.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap temp;

        temp = getCache(filename);

        if(temp==null) {
            // With merge set, the current working map is kept and registered under the new name,
            // so its entries carry over. Otherwise the switch starts from a new empty map.
            if(!merge || cache==null) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;

            putCache(filename, cache);

            // The loader's LOADED result later calls this method again with merge set, which then
            // takes the branch below.
            loadFile(filename);
        } else {
            temp.deleteListener = deleteListener;
            temp.statusListener = statusListener;

            // The working map is passed to merge on the registered one, which then becomes the
            // working map. Example: working map {a}, loaded map {b}; merge is called on {b} with
            // {a}, and {b} becomes the working map.
            if(merge && cache!=null && temp!=cache) {
                temp.merge(cache);
            }

            cache = temp;
        }

        // Set after loadFile, but the loader answers later by broadcast, and by then the LOADED
        // handler finds the name equal to currentFilename, which it requires.
        currentFilename = filename;
    }

    /**
     * Tells listeners that the named file's entries are now part of the working map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent;
        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);

        localBroadcaster.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Unsaved means a change was stamped after the last confirmed save. lastChangeTime moves
        // on every status change and after a load or merge. lastSaveTime moves only when the saver
        // reports SAVED for the file in savingFilename, to the time that save started. Both start
        // at 0, so a fresh instance reports nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Acts only on results whose FILENAME matches savingFilename, so results for replaced saves
     * are ignored. Every matching outcome clears savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;

            action = intent.getAction();
            if("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    // The save's start time is used, not now. Example: the save starts at 1000 and
                    // a status changes at 1005; after SAVED, lastSaveTime is 1000 and
                    // lastChangeTime 1005, so the later change still counts as unsaved.
                    lastSaveTime = savingTime;

                    Intent broadcast;
                    broadcast = new Intent();

                    broadcast.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);

                    localBroadcaster.sendBroadcast(broadcast);

                    // Cleared before the pending load starts, so the next save request for this
                    // name is accepted.
                    savingFilename = "";

                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        // loadFile already clears pendingFilename when it matches. The assignment
                        // below also covers the case where loadFile returns early.
                        loadFile(pendingFilename);

                        pendingFilename  = "";
                    }
                }
            }
            else if("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename  = "";

                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadFile(pendingFilename);

                        pendingFilename  = "";
                    }
                }
            }
            else if("com.dramelix.rebotaremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    // The generic error carries no filename, so listeners cannot tell a failed
                    // save from other errors.
                    broadcastError();

                    savingFilename  = "";

                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadFile(pendingFilename);

                        pendingFilename  = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load by the MERGE_AND_DELETE flag. Plain loads come from loadFile for
     * the current file. Merge loads come from loadAndMerge for another file, whose entries are
     * folded into the current map and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, filename;

            action = intent.getAction();
            if("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
                if(filename!=null && filename.length()>0) {
                    boolean merge;

                    merge = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", false);
                    if(merge) {
                        // merge the loaded cache into the current one, then delete its file
                        if(filename!=null && filename.length()>0 && !filename.equals(currentFilename)) {
                            AudioCacheMap other;

                            // The loader registers the loaded map under its filename. If none is
                            // found, nothing happens and no LOADED is broadcast.
                            other = getCache(filename);
                            if(other!=null) {
                                if(other!=null) {
                                    other.deleteListener = deleteListener;
                                    other.statusListener = statusListener;

                                    if(other!=cache && cache!=null) {
                                        other.merge(cache);
                                    }
                                    // The loaded map becomes the working map and is registered
                                    // under the current name, so the merged entries now belong to
                                    // the current file. With no current file, putCache ignores the
                                    // empty name.
                                    cache = other;

                                    putCache(currentFilename, cache);
                                }

                                File otherFile;
                                String otherPath;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs through FileDeleter and its
                                // result is ignored.
                                otherFile = getFileStreamPath(filename);
                                otherPath = otherFile.getAbsolutePath();

                                if(otherFile.exists()) {
                                    new FileDeleter(ok -> {

                                    }).execute(otherPath);
                                }

                                // Marking the name as not found stops loadAndMerge from loading
                                // this file again after its deletion.
                                markNotFound(AudioCacheService.this, filename);

                                if(filename!=null && filename.length()>0 && caches!=null) {
                                    caches.remove(filename);
                                }

                                // The stamp makes the merged map count as unsaved, so the next
                                // saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current is ignored.
                        if(filename.equals(currentFilename)) {
                            // The loader has registered the loaded map by now, so setCurrentFile
                            // reuses it and merges the working map into it instead of starting
                            // another load.
                            setCurrentFile(filename, true);

                            if(filename.equals(pendingFilename)) {
                                pendingFilename  = "";
                            }

                            // Stamped so the merged result is saved by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
                // Only a cancellation of the load in flight is reported. Others are ignored.
                if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");

                boolean merge;
                merge = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is only remembered as not found, with no broadcast.
                // A missing file for a plain load is reported as a generic error.
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            else if("com.dramelix.rebotaremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");

                boolean merge;
                merge = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without any broadcast.
                if(!merge) {
                    if(filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Generic ERROR with an empty FILE and no message, used when no item or message applies.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILE", "");

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and the name already loading, so repeated requests start the loader at
     * most once per load. A matching pendingFilename is cleared because this load now covers it.
     */
    final void loadFile(String filename) {
        if(filename==null || filename.length()==0) {
            return;
        }

        if(filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);
        loadingFilename = filename;

        // Started with plain startService, unlike the saver. Its result arrives through
        // AudioCacheLoaderReceiver.
        startService(intent);

        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Saves the current working map under the given name. startSaver decides whether the save
     * actually starts.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Built once and reused, so each progress update only changes the text and the bar before
     * building again. setOnlyAlertOnce keeps repeated notify calls under the same id from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Announces a finished download with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent;
        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries a message and the item's URI.
     */
    final void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dramelix.rebotaremix.extra.FILE", fromUrl);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. Adding a URI that is already present has no effect.
     */
    private void markQueued(String uri) {
        if(queuedUris==null) {
            queuedUris = new ArraySet<>();
        }

        queuedUris.add(uri);
    }

    /**
     * current is true when the download was requested under the file that is current now, as sent
     * in AUDIO_CACHE_FILENAME. Other results are still applied when the working map has the URI.
     * The action checks are separate ifs, but at most one can match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME");
            boolean current = cacheFilename!=null && cacheFilename.equals(currentFilename);

            if("com.dramelix.rebotaremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
                // Every check reads the working map, so the service must not be destroyed between
                // requesting a download and receiving its results.
                if(fromUri!=null && fromUri.length()>0 && (current || cache.hasItem(fromUri))) {
                    String toPath;

                    toPath = intent.getStringExtra("com.dramelix.rebotaremix.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Marking the URI here means its later result counts against pendingDownloads
                    // even if this instance never counted it. The clamp at 0 absorbs that.
                    markQueued(fromUri);

                    Intent broadcast;
                    broadcast = new Intent();

                    broadcast.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);

                    localBroadcaster.sendBroadcast(broadcast);
                }
            }

            if("com.dramelix.rebotaremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(current || cache.hasItem(fromUri)) {
                        String toPath;

                        toPath = intent.getStringExtra("com.dramelix.rebotaremix.extra.TO_PATH");

                        // Each setStatus goes through statusListener, which stamps lastChangeTime,
                        // so a finished download makes the map unsaved.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent;

                            pendingIntent = intent.getParcelableExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator is skipped without
                                    // any report.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed below, since removing it first would
                        // always make it false.
                        boolean isQueued = current || isQueued(fromUri);
                        if(queuedUris!=null) {
                            queuedUris.remove(fromUri);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last pending download finishes, the map is saved and the
                        // service leaves the foreground. The argument true also removes the
                        // notification.
                        if(isQueued) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if(!current) {
                        // Runs even when the branch above already updated the working map from
                        // hasItem, so such a download is recorded both here and by the updater for
                        // its own file. All original extras are copied, so AUTOPLAY and its intent
                        // reach the updater too.
                        String toPath;

                        toPath = intent.getStringExtra("com.dramelix.rebotaremix.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent;

                            updaterIntent = new Intent("com.dramelix.rebotaremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            Bundle extras = intent.getExtras();
                            if(extras!=null) {
                                updaterIntent.putExtras(extras);
                            }

                            updaterIntent.putExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dramelix.rebotaremix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dramelix.rebotaremix.extra.PATH", toPath);

                            // The updater reports back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if("com.dramelix.rebotaremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && (current || cache.hasItem(fromUri))) {
                    long transferredBytes;
                    long totalBytes;
                    String toPath;
                    
                    transferredBytes = intent.getLongExtra("com.dramelix.rebotaremix.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.dramelix.rebotaremix.extra.TOTAL_BYTES", 0);

                    toPath = intent.getStringExtra("com.dramelix.rebotaremix.extra.TO_PATH");

                    // The shown name is the last path segment, split on '/' or else '\\'. Example:
                    // "/data/cache/song.mp3" gives "song.mp3", and a path with neither separator
                    // is shown whole.
                    String name = "";
                    if(toPath!=null) {
                        int index;

                        index = toPath.lastIndexOf('/');
                        if(index<0) {
                            index = toPath.lastIndexOf('\\');
                        }

                        if(index>=0) {
                            name = toPath.substring(index+1);
                        } else {
                            name = toPath;
                        }
                    }

                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) totalBytes, (int) transferredBytes, false)
                                    .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.dramelix.rebotaremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(current || cache.hasItem(fromUri)) {
                        // Only items known to the current file or the working map get the
                        // CANCELLED status.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean isQueued = current || isQueued(fromUri);
                        if(queuedUris!=null) {
                            queuedUris.remove(fromUri);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        if(isQueued) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.dramelix.rebotaremix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(current || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message;
                        message = intent.getStringExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the item's URI. Without one, only the
                        // generic error without a URI is sent.
                        if(message!=null && message.length()>0) {
                            Intent broadcast;
                            broadcast = new Intent();

                            broadcast.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.dramelix.rebotaremix.extra.FILE", fromUri);

                            localBroadcaster.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean isQueued = current || isQueued(fromUri);
                        if(queuedUris!=null) {
                            queuedUris.remove(fromUri);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        if(isQueued) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded into another cache file. SAVED always broadcasts
     * DOWNLOADED. The pending count only drops for keys still queued here. CANCELLED and ERROR
     * only affect the count and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key;
                key = intent.getStringExtra("com.dramelix.rebotaremix.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path;
                    boolean autoplay;

                    path = intent.getStringExtra("com.dramelix.rebotaremix.extra.PATH");

                    autoplay = intent.getBooleanExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT");
                        if(pendingIntent!=null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When the downloader receiver already processed the URI because the working
                    // map had it, the key is no longer queued, so only the broadcast happens.
                    // Otherwise this is where its pending download is counted off.
                    if(isQueued(key)) {
                        if(queuedUris!=null) {
                            queuedUris.remove(key);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;
                key = intent.getStringExtra("com.dramelix.rebotaremix.extra.KEY");
                if(key!=null && key.length()>0) {
                    if(isQueued(key)) {
                        if(queuedUris!=null) {
                            queuedUris.remove(key);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;
                key = intent.getStringExtra("com.dramelix.rebotaremix.extra.KEY");
                if(key!=null && key.length()>0) {
                    if(isQueued(key)) {
                        if(queuedUris!=null) {
                            queuedUris.remove(key);
                            if(queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null URI or when nothing is queued.
     */
    boolean isQueued(String uri) {
        if(queuedUris==null) {
            return false;
        }

        if(uri==null) {
            return false;
        }

        return queuedUris.contains(uri);
    }

    //AudioCache
    public boolean requestDownload(String url) {
        // A plain request: it keeps an existing cached file, does not autoplay and sends no
        // PendingIntent.
        return downloadFile(url, false, false, null);
    }

    /**
     * A URI already queued by this instance returns true without a second request. Every request
     * sent to the downloader counts one pending download and keeps the service in the foreground.
     * The count drops on DOWNLOADED, CANCELLED or ERROR from the downloader or updater, and
     * foreground ends when it reaches 0.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if(isQueued(fromUri)) {
            return true;
        }

        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            // Without overwrite, an entry whose file still exists on disk is set to READY and
            // reported as ALREADY_IN_CACHE, with nothing downloaded. If its file is gone, a fresh
            // download follows.
            if(!overwrite && cache.isInCache(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File toFile;

                toFile = new File(toPath);
                if(toFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);

                    localBroadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            // With no network, it returns false and the item's status is left unchanged.
            if(NetworkUtils.isAvailable()) {
                String path;

                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory if needed. An existing directory is fine.
                new File(cache.getDirectory()).mkdirs();

                // The generated path is stored in the map first, and TO_PATH reads it back from
                // there.
                path = cache.generatePath(fromUri);
                cache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUri);
                intent.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.dramelix.rebotaremix.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", autoplay);
                // The current name at request time. The receiver compares it with currentFilename
                // when results arrive, so a file switch in between routes a finished download to
                // the updater.
                intent.putExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dramelix.rebotaremix.extra.TIMESTAMP", System.currentTimeMillis());

                if(pendingIntent!=null) {
                    intent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                intent.putExtra("com.dramelix.rebotaremix.extra.OVERWRITE", false);

                // An HTML response is listed as unacceptable, for example an error page returned
                // instead of audio.
                ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                intent.putStringArrayListExtra("com.dramelix.rebotaremix.extra.UNACCEPTABLE_MIME_TYPES", array);

                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();

                // Counted before entering the foreground. Every request calls startForeground
                // again with the same id and simply refreshes the notification.
                pendingDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Marked after the start, so a repeated call for this URI returns true early and
                // sends no second request.
                markQueued(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The new status arrives later through the
     * downloader's CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dramelix.rebotaremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUri);
                intent.putExtra("com.dramelix.rebotaremix.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, no network, or a URI not in the cache. True means
     * either nothing was left to delete or a background delete started, whose outcome arrives as
     * DELETED or an ERROR with a message.
     */
    public boolean deleteCachedFile(String fromUri) {
        if(cache==null || fromUri==null || fromUri.length()==0) {
            return false;
        }

        if(!NetworkUtils.isAvailable()) {
            return false;
        }

        if(cache!=null && cache.isInCache(fromUri)) {
            String toPath = cache.getPath(fromUri);

            // With no recorded path there is no file to delete, and the entry is left as it is.
            if(toPath==null || toPath.length()==0) {
                return true;
            }

            File toFile;

            toFile = new File(toPath);
            // The file is already gone: the entry is reset to unsaved and READY, with no DELETED
            // broadcast.
            if(!toFile.exists()) {
                cache.setSaved(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);

                return true;
            }

            // The callback reads the cache field when it runs, so it updates whatever map is
            // working at that moment.
            new FileDeleter(successful -> {
                if(successful) {
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    broadcastDeleted(fromUri, toPath);
                } else {
                    String s = getString(R.string.unable_to_delete_file, toPath);
                    broadcastErrorMessage(fromUri, s);
                }
            }).execute(toPath);

            return true;
        }

        return false;
    }

    /**
     * With no working map, this setter and the two below do nothing.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        if(cache!=null) {
            cache.setStatus(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        if(cache!=null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setSaved(String uri, boolean saved) {
        if(cache!=null) {
            cache.setSaved(uri, saved);
        }
    }

    /**
     * With no working map this returns CacheItem.empty() instead of null. hasItem and isInCache
     * return false, and getCachedPath returns "".
     */
    public CacheItem getItem(String uri) {
        if(cache!=null) {
            return  cache.getItem(uri);
        }

        return CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        if(cache!=null) {
            return cache.hasItem(uri);
        }

        return false;
    }

    public boolean isInCache(String uri) {
        if(cache!=null) {
            return cache.isInCache(uri);
        }

        return false;
    }

    public String getCachedPath(String uri) {
        if(cache!=null) {
            return cache.getPath(uri);
        }

        return "";
    }

    /**
     * filename must not be null. On the first switch, with no current file, the working map is
     * merged into the new file's map so earlier entries survive. Later switches save the old file
     * and start from the new file's own map. With no map at all, it only switches.
     */
    public void switchFile(String filename) {
        if(filename.length()==0) {
            return;
        }

        if(cache!=null) {
            if(filename.equals(currentFilename)) {
                return;
            }

            if(currentFilename==null || currentFilename.length()<=0) {
                setCurrentFile(filename, true);

                return;
            } else {
                // The old map is registered under its name before the save, so it stays reachable
                // after setCurrentFile replaces the working map.
                putCache(currentFilename, cache);

                saveCache(currentFilename);
            }
        }

        // Also reached when there is no map, where setCurrentFile creates a new one and starts
        // loading.
        setCurrentFile(filename, false);
    }

    /**
     * filename must not be null. The loaded entries are merged into the current map and the source
     * file is deleted, through the merge branch of AudioCacheLoaderReceiver.
     */
    public void loadAndMerge(String filename) {
        if(filename.length()>0) {
            boolean notFound;

            {
                SharedPreferences settings;

                notFound = false;

                if(filename.length()>0) {
                    settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                    // Names that markNotFound recorded earlier are skipped, so deleted or missing
                    // files are not loaded again.
                    notFound = (settings != null) && settings.getBoolean("notfound_" + filename, false);
                }
            }

            if(!notFound) {
                // Merging the current file into itself is skipped. Merge loads do not use
                // loadingFilename, so repeated calls each start the loader.
                if(!filename.equals(currentFilename)) {
                    Intent intent;

                    intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);
                    intent.putExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Announces that the cached file for a URI was removed, with its former path.
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations. Only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent;
        intent = new Intent();

        intent.setAction("com.dramelix.rebotaremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);

        localBroadcaster.sendBroadcast(intent);
    }
}
