/*
 * Runs a playlist screen: it lists a Playlist in a RecyclerView, binds AudioService in onStart and
 * releases it in onStop, and mirrors the service's state through local broadcasts and a one-second
 * position poll. The playlist comes straight from resource arrays, or, when Playlist.isExpandable
 * says so, from Audio552624_PlaylistManager, whose load and expand broadcasts hand it back through
 * a static current playlist. The playlist field is shared with the adapter and, when
 * isSamePlaylist matches, with the service. Shuffle and repeat modes persist in shared
 * preferences, and per-track context actions show info dialogs, share text, set system sounds or
 * drive AudioCacheService downloads.
 */
package com.dramelix.rebotaremix;

import android.Manifest;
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

/**
 * Implements the control-button click listener and the adapter's item click and context menu
 * callbacks; refreshAdapter passes this activity to PlaylistAdapter for all three roles.
 */
public class Audio552624 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Holds the PlaylistAdapter that refreshAdapter creates on first use. playTrack,
     * onServiceConnected and refreshAdapter cast the adapter back to PlaylistAdapter, while state
     * changes only call notifyDataSetChanged so the rows redraw their indicators.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackState for the first fully visible row, and by refreshAdapter to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance; isParentReachable asks it whether this activity runs with the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * -1 means not read yet; onCreate fills it from ColorNameHelper, and both share actions use
     * its color name as the fallback text when no track can be described.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * several handlers compare it with the no_track string, so a "no track" title is kept while
     * any other title is blanked when playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Every use checks it for
     * null first, because broadcasts, clicks and menu items can arrive before the service
     * connects.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While audioCacheService is null, the download and delete context
     * actions send intents to AudioCacheService instead of calling it directly, and
     * isCachedFileAvailable reports false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a reconciliation pass does not outlive
     * the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Values the track info dialog shows. The metadata callbacks or showTrackInfo set them just
     * before showDialog(2); they are written to the saved state and restored in onCreate, so a
     * recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * cleared when the fetch ends or the dialog is cancelled, and saved as the "GettingTrackInfo"
     * parcelable, so a pending fetch starts again after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch, if any. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    AudioInfoTask trackInfoTask;
    /**
     * Url for which the stream metadata fetch last reported error code -3 or -1, saved under
     * "LastBad7Html". isNewHtml compares against it, so asking again for the same stream skips the
     * fetch and shows the item without stream statistics. It is volatile, so a write from whatever
     * thread runs the task's error callback is visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays need the playlist manager. It decides whether onRestart reloads and
     * whether onStop saves, and it is kept in the saved state as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once both the playlist and the service exist;
     * onServiceConnected and refreshAdapter check it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at every onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner then. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; only the expandable-playlist paths in
     * onCreate set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. Its OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The refresh item, or null before the menu exists or after the item was removed; the spinner
     * methods put a progress action view on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist on screen. Manager broadcasts replace it, onCreate builds it for a fixed list,
     * and onServiceConnected swaps in the service's own instance when both describe the same
     * playlist; after that swap, a change to one is a change to the other.
     */
    private Playlist playlist;
    private AudioCache pendingCallback;

    /**
     * refreshPlaybackUi looks it up again and onStop nulls it, so handlers that use it either
     * check for null or find it again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound request waiting on a permission or on the write-settings screen. The code is 1 for
     * ringtone, 2 for notification sound and 3 for alarm, as startSetSound maps them, and the
     * index is the playlist position. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat taps updates the same
     * toast's text instead of creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Tint for active controls, and for inactive shuffle and repeat icons. Both start at the same
     * fixed value; applyThemeColors replaces them from onCreate and from onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindingPending is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, so repeated starts do not bind twice, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry, and it also gates the
     * matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareVisible = true;

    /**
     * The visibility the blinker gives the current time label on its next run; it flips on each
     * run.
     */
    private boolean blinking = false;

    /**
     * Created with the looper of the thread that constructs the activity. It is used to move
     * dialog work to the next message loop turn instead of doing it inside a dialog callback.
     */
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is cleared
     * after the first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    private static boolean initialized = true;

    /**
     * Receives the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
     * ERROR broadcasts registered in onStart, and maps each one onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds the playlist shown here, so playing
            // another list elsewhere leaves this screen's buttons and title alone. This also drops
            // every broadcast that arrives before the service connects.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.dramelix.rebotaremix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dramelix.rebotaremix.extra.STATE");
                intent.getIntExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name, so the sender must always include a valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: the title takes the service's now-playing text, the pause button
                    // shows if the service holds this playlist, and the position restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is found again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // Blanks the title after a stop, unless it already shows the no_track
                        // text, which is left as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the current time label starts blinking. Preparing, Stopped and
                    // Playing call stopBlinking instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list, so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position serves both as the bar's progress and as the value formatted
                // for the time label. The bar's maximum, set from getDuration in
                // refreshPlaybackUi, must therefore use the same unit.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dramelix.rebotaremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dramelix.rebotaremix.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped becomes "" unless the title currently shows
                // no_track. For example, a stopped service announcing a track name while the title
                // is blank leaves the title blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.dramelix.rebotaremix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; neither
     * outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required.
            } else if ("com.dramelix.rebotaremix.SetRingtoneService.ERROR".equals(action)) {
                // No action required.
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown
     * one, a failed load falls back to expanding, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when the service has no playlist or holds this one,
                // meaning the new list should go to the service.
                boolean usingService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The modes are read from preferences first and then copied onto the new list, so
                // a reload never overrides the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistToService carries the service's current track and state into the
                    // new list before the adapter and the indicators show it.
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this LOADED branch saves the list back; the expand request already
                    // carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // After the UI refresh, a service paused on this playlist makes the time label
                    // blink again, because refreshPlaybackUi does not start the blinker.
                    refreshPlaybackUi();
                    if ((audioService != null) && isServicePlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no expanded playlist came back.
                stopRefreshAnimation();
            } else if ("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only expansion starts the spinner, so only an expansion error stops it;
                        // load and save errors change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection it takes the cache service from the binder, then calls switchFile with
     * "audio_cache.dat" and loadAndMerge with "Audio552624_cache.dat", in that order. On
     * disconnection it clears cacheBound and pendingCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)typedBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio552624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Runs when AudioService binds. It stores the service and refreshes the controls, then
     * reconciles the service's playlist with the shown one before any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService)typedBinder.serviceRef.get();
            serviceBound = true;
            // The UI refresh comes first, so the seek bar and title show the service's state even
            // when no playlist exists yet.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // There are three cases. A service with no playlist or an empty one gets this one. A
            // service already holding the same playlist hands its instance back, so the list shows
            // the service's current index. A service holding a different playlist keeps it, and
            // the shown list stays as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent's AutoPlayTrack extra takes precedence
                // over autoPlayPending, which starts at track 0. Both are cleared so a rebind does
                // not start playback again. This only runs when a playlist already exists;
                // otherwise refreshAdapter handles the auto-play later. As there, a playing
                // service, or one paused on this playlist, goes on.
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped())
                            || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences, whichever playlist the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible; stopBlinking stops the
     * controller and forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time label, then posts itself again
     * after 1000 ms while the service is playing. Once playback stops, the chain ends until
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 shows "0:00" in the label.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reloads the ad into the content ad layout after the superclass's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls, restores the saved state, then chooses how to get the playlist. The
     * order matters: saved flags such as playlistExpandable and needRefreshAction are read before
     * the playlist branch, which may overwrite them. Theme colors are applied last, so they reach
     * the inflated music controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552624_activity_title);

        // The music controls are a ViewStub filled with music_controls; if inflation yields
        // nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id it declares.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The activity is the click listener for every control, and onClick dispatches on the view
        // id; buttons missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The adapter is attached later by refreshAdapter, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNameHelper.getAccentColor(this);
        }

        // hasTrackInfo records whether the info dialog was open or a fetch was pending before
        // recreation; it decides the load age below.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle both fills the view and keeps statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Kept until the service is connected and the playlist exists, whichever comes second;
            // it is then played and cleared.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The playlist is loaded or built unless the manager is still loading or expanding it; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then supplies it.
        if (!Audio552624_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552624_track_types, R.array.Audio552624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A clean start passes 86400000 ms (24 hours) as the maximum age, while a
                // recreation with the info dialog open or a fetch pending passes 0. For example,
                // rotating the screen with the dialog open gives cleanStart false and an age of 0.
                boolean cleanStart = (!showingTrackInfo) && (!hasTrackInfo);
                loadPlaylist(cleanStart ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the resource arrays and needs neither
                // the manager nor the refresh action. The save path must match the one in
                // expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.savePath = "Audio552624/playlist_995176_683406_552624";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio552624_track_files,
                        R.array.Audio552624_track_titles, R.array.Audio552624_track_descriptions,
                        R.array.Audio552624_track_types);
                // The fixed list gets the stored modes and this activity's class name before
                // build, and refreshAdapter shows it at once.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy with this playlist. On a fresh start the flags are computed
            // here; after recreation they were restored from the bundle. The list itself arrives
            // later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552624_track_types, R.array.Audio552624_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a pending load does not.
            if (Audio552624_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves under the same keys that onCreate reads back. The info dialog's scroll offset is read
     * from its view only while the dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on restart. A playlist last EXPANDED is expanded again, a
     * SAVED one is reloaded with a 24-hour maximum age, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio552624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the service with the START action and player type 0, then registers the three local
     * receivers. Each receiver is created only when its field is null, and onStop nulls them, so
     * each start and stop pair registers and unregisters each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.dramelix.rebotaremix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.broadcast.STATE_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dramelix.rebotaremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dramelix.rebotaremix.Audio552624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service is already known; with none yet, they show
        // the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written before the activity leaves the screen, unless the
        // manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio552624_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled with interruption and dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind is connected or still pending, so a bind that never connected is
        // released too.
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the list scroll position and the playlist state each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When shareVisible is true, share is always shown as an action. The refresh item is kept only
     * when needRefreshAction is set, and it is captured so that a spinner requested earlier
     * through refreshPending starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the stored modes. SEQUENTIAL maps to shuffle off and any
     * other shuffle mode to shuffle on; repeat maps OFF, ONE_TRACK and ALL_TRACKS to their items,
     * defaulting to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int selectedItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubmenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat items need a playlist; without one they stay unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Builds the share text in order of preference. First comes the service's prepared
            // item: the listening_to string with its now-playing title, followed by the url when
            // the item has a link. Next comes the playlist's current item through describeItem. If
            // both yield nothing, the accent color name is used.
            case R.id.share:
                String message = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasLink())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeItem(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorNameHelper.getColorName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The stop intent is addressed to the service's class, so it is sent only once the
            // service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position before starting a fresh expansion, which also starts the
            // spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        // Items that leave handled false go to the superclass and return its answer. This
        // includes both shuffle items.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Play hands this playlist to the service and starts its current track, or track 0 when there
     * is no playlist; pause and stop go straight to the service. Previous and next go through the
     * service only when it holds this playlist; otherwise they move the list's own index and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int idClicked = view.getId();
        Intent intent;
        if (idClicked == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (idClicked == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (idClicked == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (idClicked == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (idClicked == R.id.next) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (idClicked == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast. The
            // repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (idClicked == R.id.indicator_repeat) {
            Playlist.RepeatMode playlistMode = getRepeatMode();
            switch (playlistMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode to the shown list, shuffling it at once for SHUFFLE, then to the service's
     * list, and stores it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the shown list's.
            // When both are the same instance, as after onServiceConnected adopts the service's
            // playlist, the shuffle above has already reordered it.
            boolean updateServiceOrder = mode == Playlist.ShuffleMode.SHUFFLE;
            if (updateServiceOrder && playlist != null) {
                updateServiceOrder = !servicePlaylist.hasSameOrder(playlist);
            }
            if (updateServiceOrder) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before it returns.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the shown list separately, since they may hold different
     * playlists, and stores it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Registers with the manager a playlist built without the track arrays, carrying the save
     * path, source, stored modes and activity class. It then asks the manager to expand it from
     * the four resource arrays and save the result to "Audio552624_playlist.json". The spinner
     * starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552624_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must match the save path used in onCreate for the fixed playlist.
        builder.savePath = "Audio552624/playlist_995176_683406_552624";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio552624_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552624_track_files);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552624_track_titles);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552624_track_descriptions);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552624_track_types);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552624_playlist.json");
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age the file may have;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long ageCutoffMilliseconds) {
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.LOAD", null,
                this, Audio552624_PlaylistManager.class);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552624_playlist.json");
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", ageCutoffMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is set as the manager's
     * current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552624.PlaylistManager.action.SAVE", null,
                this, Audio552624_PlaylistManager.class);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552624_playlist.json");
        Audio552624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // True when the address differs from the last one recorded as bad.
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a connected cache service and a non-empty path that exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Id 2 is the track info dialog, and id 3 is the indeterminate progress dialog shown while the
     * info loads. Each is created here and refilled in onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                Dialog dialog = builder.create();

                // Views are bound when the dialog is prepared.
                return dialog;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates and prepares it afresh. Without a running task,
                        // the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For id 3 it starts the info fetch; for id 2 it fills the info
     * views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Every showDialog(3) starts a fetch here for pendingTrackItem. Without an item,
                // for example after the activity was recreated with nothing pending, the progress
                // dialog is removed on the next message loop turn, not in prepare, and a toast shows.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio552624.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams ask for stream metadata unless their url is null or is the one
                // recorded in lastBadHtml. In either of those cases the code goes straight to
                // showTrackInfo with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataLoadTask.ItemListener shoutcastCallback = new MetadataLoadTask.ItemListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                            // Error codes -3 and -1 record the url, so the next request for it
                            // skips the fetch.
                            @Override public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
                        };
                        MetadataLoadTask shoutcastTask = new MetadataLoadTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-stream items read tag metadata, either from the asset file or over the
                // network.
                pendingTrackItem = item;
                LoadCallback infoCallback = new LoadCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // The metadata title wins when it is non-empty, otherwise the playlist
                        // title is used; tracks get no stream section.
                        trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = infoTask;
                    try {
                        String filePath = item.url;
                        // Assets sit under the playlist's assetFolder when one is set. For
                        // example, folder "music" and url "a.mp3" open "music/a.mp3".
                        String folder = playlist.assetFolder;
                        if ((folder != null) && (!"".equals(folder))) {
                            filePath = folder + "/" + filePath;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(filePath);
                        infoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared, and the
                        // dialog still appears on the next loop turn with the playlist title and
                        // description but no metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    NetworkMetadataTask infoTask = new NetworkMetadataTask(infoCallback);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{item.url});
                }
                break;
            }

            case 2:
                // Each section's heading, divider and text show only when its value is non-empty.
                // The title always shows, using track_has_no_title when it is empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, so it runs after the
                            // dialog lays out its text; it is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once. Then, on the handler, it removes the progress dialog, fills
     * the trackInfo fields and opens the info dialog. A stream with a reported song gets the item
     * title, a blank line, then the song title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // Null info, or the ShoutcastInfo.empty() value compared by reference, gives only
                // the item title and no stream section.
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status reads as online. The section lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    StringBuilder builder = new StringBuilder()
                            .append(status).append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.url);
            }
        });

    }

    /**
     * Builds share text for an item, wrapped in the listening_to string. With a title, whichever
     * of artist, album and year are present are added in parentheses, comma separated, then the
     * url when the item has a link. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". Without a title the url alone is used; with neither,
     * listening_to gets an empty argument.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String parenthetical = title + " (";
                    if (hasArtist) {
                        parenthetical += artist;
                        if (hasAlbum) {
                            parenthetical += ", " + album;
                        }
                        if (hasYear) {
                            parenthetical += ", " + year;
                        }
                    } else if (hasAlbum) {
                        parenthetical += album;
                        if (hasYear) {
                            parenthetical += ", " + year;
                        }
                    } else if (hasYear) {
                        parenthetical += year;
                    }
                    title = parenthetical + ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                message += title;
            } else {
                String filePath = item.url;
                if ((filePath != null) && (filePath.length() > 0)) {
                    message = item.url;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and an invalid
     * position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu, using the item id as the track
     * position; an item id of -1 or an unknown group goes to the superclass. Sound groups 1 to 3
     * first make sure the write-settings permission is held, then startSetSound deals with storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        Intent cacheIntent;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item becomes the pending fetch target before the progress dialog
                        // opens, because onPrepareDialog reads it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(1, itemId);
                    } else {
                        startWriteSettingsRequest(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, itemId);
                    } else {
                        startWriteSettingsRequest(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, itemId);
                    } else {
                        startWriteSettingsRequest(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorNameHelper.getColorName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Builds a PendingIntent that plays this track on AudioService. It carries
                        // the playlist id, the manager prefix, the title and a nested
                        // PendingIntent that reloads the saved playlist. The cache service, or a
                        // DOWNLOAD intent, receives it to fire after the download. IdGenerator
                        // supplies separate request codes, so the two PendingIntents are not
                        // matched with each other or with earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.dramelix.rebotaremix.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552624_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            serviceIntent.putExtra("com.dramelix.rebotaremix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio552624_PlaylistManager.createLoadIntent(this, "Audio552624_playlist.json");
                        serviceIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent delayedPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // Without a PendingIntent, nothing is downloaded and a toast reports that
                        // the service could not start.
                        if (delayedPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url, false, true, delayedPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", delayedPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download only
                if (playlist != null) {
                    // Only downloadable, non-stream items are queued; any other item is ignored
                    // without a message.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.url);
                        } else {
                            cacheIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the connected cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the service holds this playlist and the position is its current
            // track; the retry count and the resume flag are reset first.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = (currentTrack) && (playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = (currentTrack) && (playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 18:
                // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // A current track is sought to zero and its cached progress reset. Any other
                    // track only has its cached progress reset, and only when the cache service is
                    // connected. The list is redrawn when either happened.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy directly or, without a connected cache service, through
                // a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            cacheIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; getPreferences in
     * savePlaybackState uses a different file, private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dramelix.rebotaremix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws if the stored name is not a
     * RepeatMode. The fallback to the playlist, then the service, then OFF applies only when there
     * are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        } else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        } else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and, with a playlist, its player
     * state and current index. refreshAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the request in the pending fields, then checks for external storage write
     * permission. Without it, a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult completes the request using the same request code. With it, the
     * sound is set at once and the pending fields are cleared.
     */
    private void startSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int clickType) {
                        switch (clickType) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio552624.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okClick, cancelClick);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Below Android M there is no write-settings permission to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts the refresh_progress layout on the refresh item as its action view.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult resumes with startSetSound if the permission was granted;
     * declining or cancelling clears the pending request.
     */
    private void startWriteSettingsRequest(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int clickType) {
                switch (clickType) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dramelix.rebotaremix"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okClick, cancelClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only code 50 belongs to the write-settings flow, and the pending request resumes only if
        // both fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    startSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the pending track when
     * the first result is granted. The pending request is cleared afterwards, whatever the code or
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream, and that a ringtone is set only with telephony; each failure shows a
     * toast. On success, SetRingtoneService receives the item, the playlist's asset folder and the
     * sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeString = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String typeString = getSoundTypeName(soundType);
                    String message = getString(R.string.unable_to_set_live_stream, typeString);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                ringtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeNameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeNameId);
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise the play button shows. For example, a service playing another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if ((isPlaying) && (isServicePlayingPlaylist())) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with the inactive color; SHUFFLE keeps the
     * current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int newColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int newColor;
            switch (playlistMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int buttonColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(buttonColor);
                    newColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Every title change passes through here, so statusText always matches the shown title; the
     * view is looked up again after onStop nulls it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing until the current time label has been looked up; otherwise it stops the blinker
     * and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * A title color of -1 leaves the control bar background unchanged; the button color then
     * recolors all the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(buttonColor);
    }

    /**
     * A button color of -1 takes the primary color from the toolbar theme, keeping the previous
     * value when the theme attribute is missing. The inactive color is derived from the primary
     * color through the theme, or equals it when there is no theme. Play, pause, previous, next,
     * the title and both time labels take the primary color; shuffle and repeat take the inactive
     * one.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == -1) {
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, currentTheme));
            }
        } else {
            primaryColor = buttonColor;
        }
        secondaryColor = primaryColor;
        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, currentTheme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Hands a new list to the service, carrying over the service's current track and player state.
     * When the service has no list, the new one is simply handed over. When the service holds
     * another playlist, it keeps that list and the method returns early.
     */
    private void syncPlaylistToService(Playlist pendingPlaylist) {
        if ((audioService != null) && (pendingPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(pendingPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when its item matches the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by url. For example, if the playing track was at index 3 and sits
                    // at 5 in the new list, 5 is set; if it is not found, the index is left
                    // unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1)
                            || (!AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrack = pendingPlaylist.indexOf(trackItem);
                            if (currentTrack == -1) {
                                currentTrack = pendingPlaylist.indexOf(trackItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (pendingPlaylist.isValidIndex(currentTrack)) {
                        pendingPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                pendingPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(pendingPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Selects the position in the list, then plays it only when the adapter has an item there and
     * the service is known, so the list keeps the selection even when nothing plays. When the
     * known service is not bound, the play intent is also used to bind it again.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Attaches the adapter the first time and swaps the list afterwards, scrolls back to the saved
     * row, then runs any pending auto-play. Auto-play starts only when the service is stopped or
     * is paused on another playlist, so music playing, or paused on this list, goes on. Either way
     * the request is cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552624));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean usingService = false;
            if (autoPlayTrack >= 0) {
                usingService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!usingService))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                usingService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!usingService))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service holds the same playlist as the screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist, the seek bar
     * is enabled; if the track is prepared, the bar's maximum becomes the duration, the times are
     * set and the poll restarts while playing. In any other case every control returns to the idle
     * state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && (isServicePlayingPlaylist())) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no title was ever set,
                // or the title is the no_track string, so an error text set by a broadcast is
                // kept.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. A user drag seeks only while the service
            // holds this playlist, but the time label follows the thumb whenever a service exists.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Off the main thread, checks the cache service's entry for each track against the files on
     * disk and against the service's playback, then redraws the list if anything changed. Its
     * activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio552624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When isStorageAvailable() is false, no file is checked. Every downloaded entry then
                // counts as unusable and is reset.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // With a service, entries also follow playback. Queued entries are downloaded when
                // downloads are allowed, PLAYING or STREAMING marks move off tracks the service is
                // not on, and the service's current track is marked as playing, streaming or
                // paused.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, and the playback marks below are skipped because isServicePlaylist
                    // is false.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        CacheItem cacheItem = null;
                        String uri = item.url;
                        boolean equalsService = item.isSameTrack(serviceItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded entry whose file is gone is marked as not saved.
                            if (cacheItem.downloaded) {
                                boolean usable = false;
                                if ((storageAvailable) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    File cacheFile = new File(cacheItem.fileName);
                                    usable = cacheFile.exists();
                                }
                                if (!usable) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state that is not flagged as downloaded
                                // is flagged when its file exists and reset to NONE when it does
                                // not.
                                boolean usable = false;
                                if ((storageAvailable) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    File cacheFile = new File(cacheItem.fileName);
                                    usable = cacheFile.exists();
                                }
                                if (usable) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when downloads are allowed and
                            // the track is downloadable and not a live stream. A PLAYING or
                            // STREAMING mark on any track other than the service's current one
                            // becomes STOPPED.
                            if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                }
                            } else {
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!isServicePlaylist) || (!equalsService))) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if ((isServicePlaylist) && (equalsService)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; usable entries, and entries in
                    // any other state, are skipped without counting as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        CacheItem cacheItem = null;
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean usable = false;
                                if ((storageAvailable) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    File cacheFile = new File(cacheItem.fileName);
                                    usable = cacheFile.exists();
                                }
                                if (usable) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean usable = false;
                                    if ((storageAvailable) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File cacheFile = new File(cacheItem.fileName);
                                        usable = cacheFile.exists();
                                    }
                                    if (usable) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result redraws the list only when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if ((!isCancelled()) && (modified) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
