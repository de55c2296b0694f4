package com.dramelix.rebotaremix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

public class AudioService extends Service {
    /**
     * Sent by name in the STATE_CHANGED broadcast.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final int MAX_RETRIES = 3;

    /**
     * A PLAY for a playlist this service does not hold, and the service that waits with it until
     * the playlist's manager has loaded it (onPlaylistLoaded) or expanded it (onPlaylistExpanded).
     * The managers call from their worker threads.
     */
    private static Intent pendingPlay;
    private static AudioService pendingService;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private boolean resumePending;

    /**
     * Errors on the current track; a failed prepare is retried while it is below MAX_RETRIES.
     * Whoever hands over a playlist resets it.
     */
    int retryCount;

    private final MediaPlayer.OnPreparedListener preparedListener = mp -> {
        mp.start();
        setState(PlaybackState.Playing);
    };

    /**
     * Repeat one replays the track; otherwise the next track plays, and after the last one playback
     * stops unless repeat all wraps to the first.
     */
    private final MediaPlayer.OnCompletionListener completionListener = mp -> {
        if(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
        } else if(playlist == null || (getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS && !playlist.isValidIndex(playlist.getCurrentIndex() + 1))) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playNewTrack();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
        onTrackFailed();
        return true;
    };

    /**
     * Called by the playlist managers when they have loaded a fresh playlist: a pending PLAY for
     * its id takes it and plays its index on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        final Intent request;
        final AudioService service;

        synchronized(AudioService.class) {
            if(p == null || pendingPlay == null || !pendingPlay.getStringExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID").equals(p.id)) {
                return;
            }
            request = pendingPlay;
            service = pendingService;
            pendingPlay = null;
            pendingService = null;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            service.setPlaylist(p);
            service.retryCount = 0;
            service.play(request);
        });
    }

    /**
     * Called by the playlist managers with the playlist as it was before expansion: a pending PLAY
     * for its id is dropped, as its index belongs to the unexpanded list.
     */
    public static void onPlaylistExpanded(Playlist old) {
        synchronized(AudioService.class) {
            if(old != null && pendingPlay != null && pendingPlay.getStringExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID").equals(old.id)) {
                pendingPlay = null;
                pendingService = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder binder = new ServiceBinder(this);

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        playerType = intent.getIntExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", playerType);

        if(getPlayAction().equals(action)) {
            String id = intent.getStringExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID");

            if(id != null && (playlist == null || !id.equals(playlist.id))) {
                // The track index belongs to another playlist: wait for its manager to load it.
                synchronized(AudioService.class) {
                    pendingPlay = intent;
                    pendingService = this;
                }

                PendingIntent load = intent.getParcelableExtra("com.dramelix.rebotaremix.extra.PLAYLIST_LOAD_INTENT");
                if(load != null) {
                    try {
                        load.send();
                    } catch(PendingIntent.CanceledException e) {
                        // Nothing loads the playlist; the request stays pending.
                    }
                }
            } else {
                play(intent);
            }
        } else if(getPauseAction().equals(action)) {
            if(state == PlaybackState.Playing) {
                player.pause();
                resumePending = true;
                setState(PlaybackState.Paused);
            }
        } else if(getStopAction().equals(action)) {
            stop();
        } else if(getPreviousAction().equals(action)) {
            if(playlist != null) {
                playlist.previous();
                playNewTrack();
            }
        } else if(getNextAction().equals(action)) {
            if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playNewTrack();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized(AudioService.class) {
            if(pendingService == this) {
                pendingPlay = null;
                pendingService = null;
            }
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * True: the next PLAY of the paused track resumes at its position instead of starting over.
     * Pausing sets it.
     */
    public void setResumePending(boolean b) {
        resumePending = b;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * A track is loaded: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track is a remote one, played from its url.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasLink();
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if(isPrepared()) {
            player.seekTo(ms);

            Intent intent = new Intent("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dramelix.rebotaremix.extra.SEEK_POSITION", ms);
            sendLocal(intent);
        }
    }

    /**
     * The PLAY request's TITLE, else the track's title, else its url; "" when no track is loaded.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track in the player, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if(playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.dramelix.rebotaremix.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dramelix.rebotaremix.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dramelix.rebotaremix.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dramelix.rebotaremix.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dramelix.rebotaremix.audio.action.NEXT";
    }

    /**
     * Plays TRACK_INDEX (-1 is 0) of the held playlist; the paused track resumes while a resume is
     * pending.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", -1);

        if(index == -1) {
            index = 0;
        }
        if(playlist == null) {
            return;
        }

        if(resumePending && state == PlaybackState.Paused && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index, intent.getStringExtra("com.dramelix.rebotaremix.extra.TITLE"));
        }
    }

    /**
     * The playlist's current track from its start, with no errors counted yet.
     */
    private void playNewTrack() {
        retryCount = 0;
        playTrack(playlist.getCurrentIndex(), null);
    }

    /**
     * Loads track index into a new player and starts it once prepared: assets from the APK as
     * [assetFolder/]url, other tracks by url.
     */
    private void playTrack(int index, String title) {
        AudioItem item = playlist.getItem(index);

        if(item == null) {
            return;
        }

        releasePlayer();
        resumePending = false;
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        setState(PlaybackState.Preparing);
        sendLocal(new Intent("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED"));
        setNowPlayingText(title != null ? title : !TextUtils.isEmpty(item.title) ? item.title : item.url);

        try {
            if(item.isAsset()) {
                String path = !TextUtils.isEmpty(playlist.assetFolder) ? playlist.assetFolder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);

                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch(IOException e) {
            onTrackFailed();
        }
    }

    /**
     * The current track is tried again while retryCount allows; then playback stops and ERROR
     * tells why.
     */
    private void onTrackFailed() {
        retryCount++;
        if(retryCount < MAX_RETRIES && playlist != null) {
            playTrack(playlist.getCurrentIndex(), nowPlayingText);
        } else {
            String message = getString(R.string.unable_to_play, nowPlayingText);

            stop();

            Intent intent = new Intent("com.dramelix.rebotaremix.broadcast.ERROR");
            intent.putExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE", message);
            sendLocal(intent);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        resumePending = false;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The held playlist carries the state too, for the list rows.
     */
    private void setState(PlaybackState s) {
        state = s;
        if(playlist != null) {
            playlist.playerState = s;
        }

        Intent intent = new Intent("com.dramelix.rebotaremix.broadcast.STATE_CHANGED");
        intent.putExtra("com.dramelix.rebotaremix.extra.STATE", s.name());
        intent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", playerType);
        sendLocal(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = new Intent("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dramelix.rebotaremix.extra.NOW_PLAYING_TEXT", text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
