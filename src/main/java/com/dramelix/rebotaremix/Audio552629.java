/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService by sending it start intents. The
 * playlist is either built directly from resource arrays or, when expandable, requested from
 * Audio552629_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. Playback state flows back through the service binding and local broadcasts, which
 * update the seek bar, time texts, title and list rows; a one-second runnable advances the
 * position while playing. Context menu entries set sound types, share, show track info and manage
 * cache downloads.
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

public class Audio552629 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme matches
     * "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // Maximum age of a saved playlist (24 hours).
    private static final long METADATA_REFRESH_MILLISECS = 86400000L;

    // Sound types passed to SetRingtoneService.
    private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * These constants are also the case labels in getSoundTypeName, which throws
     * IllegalArgumentException for any other value. Context-menu groups 1, 2 and 3 are mapped onto
     * ringtone, notification and alarm in requestStoragePermissionAndSetSound and
     * onRequestPermissionsResult.
     */
    private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Obtained once in onCreate. All three receivers are registered through it in onStart and
     * unregistered in onStop, so they only see broadcasts sent through LocalBroadcastManager
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The activity's own playlist. It is replaced by the service's instance in onServiceConnected
     * when isSamePlaylist matches, and by the manager's transfer object on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED. It stays null until one of the load routes in onCreate finishes, which is
     * why most users check it for null first.
     */
    private Playlist playlist;
    /**
     * Set back to null when the cache service disconnects.
     */
    private AudioCache audioCache;

    /**
     * Created lazily by showToast and then reused, so quick mode changes replace the text of one
     * toast instead of queueing a new toast each time.
     */
    private Toast toast = null;

    // Active/inactive control colors.
    private int activeColor = -536870913;
    /**
     * applyThemeColors overwrites both colors; until it runs, active and inactive share the same
     * starting value. updateShuffleIndicator and updateRepeatIndicator pick between the two to
     * show whether a mode is on.
     */
    private int inactiveColor = -536870913;

    // Controls for playing tracks.
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop. POSITION_CHANGED
     * broadcasts and progressUpdater do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrack and onStop so setTrackTitle looks the view up again.
     * refreshPlaybackUi also treats a null value as a reason to overwrite the title with the
     * service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * A non-null receiver means it is registered. onStart creates and registers each one only when
     * it is null, and onStop unregisters it and sets it back to null, which keeps registrations
     * paired.
     */
    private Audio552629.AudioServiceReceiver audioServiceReceiver;
    private Audio552629.SetRingtoneReceiver setRingtoneReceiver;
    private Audio552629.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop, so a running sync does not outlive the visible activity.
     */
    private Audio552629.CacheSyncTask cacheSyncTask;

    /**
     * Saved and restored with the instance state. onRestart reloads or re-expands, and onStop
     * saves, only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When true, whichever of refreshList and onServiceConnected first finds
     * both a playlist and a service plays track 0 under its own rules, then clears the flag.
     */
    private boolean autoPlayPending;

    /**
     * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected checks
     * them again before acting on the selected entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Text shown as the title of the loaded track.
    private String statusText;
    /**
     * This is flipped by blinker on each blink.
     */
    private boolean timeVisible = false;

    /**
     * Last toolbar background color received in onToolbarSwatchReady; it is also used as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means the value is not computed yet; onCreate fills it from the accent color. The share
     * actions use its color name as fallback text when no track text can be built.
     */
    int themeColor = -1;

    /**
     * Set when the cache service connects. The context-menu cache actions call it directly when it
     * is non-null, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Bound music service.
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set just before bindService, so
     * onStart does not bind a second time while a connection is still pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created on the main thread along with the activity. Results from the track-info tasks are
     * posted through it, so the dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Track info dialog content.
    View trackInfoView;
    /**
     * The trackInfo fields hold the track info dialog's content, so onPrepareDialog can fill the
     * view from them. onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated activity
     * counts the track info as still requested.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result is shown.
     */
    AudioInfoTask pendingTask;
    /**
     * URL of the stream whose status fetch last failed. isNewBadHtml compares against it so the
     * same URL is not fetched again, and empty info is shown instead. The task listener callbacks
     * write it directly, without posting through handler.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in every onPause.
     */
    private boolean configChanging;

    // refreshItem is the ActionBar item that shows the refresh icon;
    // progressWhenReady indicates whether progress should be shown when the item is ready.
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is carried in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 (track info) should be shown. Its OK button or a cancel clears it, and
     * it is saved, so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // For requesting permissions.
    private int pendingRequestCode = -1;
    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and track index, remembered
     * across the write-settings screen and the permission dialog; -1 means nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Screen rotation read from the default display in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. refreshList
     * or onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent activity counts as reachable only under a theme that matches "material".
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from an array resource.
        return getResources().getStringArray(com.dramelix.rebotaremix.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.dramelix.rebotaremix.R.string.Audio552629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores the dialog, title and refresh state, and then
        // gets a playlist by one of three routes, depending on whether the playlist manager is
        // already loading.
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.dramelix.rebotaremix.R.string.Audio552629_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(com.dramelix.rebotaremix.R.id.music_controls);
        // With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
        // taking a new one. If nothing is inflated, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(com.dramelix.rebotaremix.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields start out null, so the views are found once here and then reused by
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code dereferences recyclerView without a
        // null check. With setHasFixedSize, changes to the adapter's contents do not make the
        // RecyclerView resize itself.
        recyclerView = (RecyclerView) findViewById(com.dramelix.rebotaremix.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not computed" marker for themeColor.
        if (themeColor == -1) {
            themeColor = ColorNameHelper.getAccentColor(this);
        }

        // True if the track info dialog was showing or being prepared.
        boolean trackInfoRequested;
        // Restores state written by onSaveInstanceState; the keys must match there exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as requested track info, so the playlist load below
            // uses a max age of 0 instead of 24 hours.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Put the restored title back so it is visible before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Set the displayed title of loaded track.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; refreshList or onServiceConnected consumes the
            // value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not loading, this either starts a file load (expandable) or builds the
        // playlist from resources. If a load is already running, its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist instead.
        if (!Audio552629_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.dramelix.rebotaremix.R.array.Audio552629_track_types,
                    com.dramelix.rebotaremix.R.array.Audio552629_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu. The load's max age is 24 hours normally, but
                // 0 when the track info dialog was showing or being fetched before recreation.
                needRefreshAction = true;
                // Load from playlist file.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? METADATA_REFRESH_MILLISECS : 0L);
            } else {
                // Make a new playlist from app resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same save path is used by expandPlaylist; change both together.
                builder.savePath = "Audio552629/playlist_995176_683406_552629";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_files,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_titles,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_descriptions,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_types);
                // Shuffle and repeat come from the shared preferences, so a rebuilt playlist keeps
                // the user's last choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter now. Autoplay inside refreshList needs audioService, which
                // is still null on a first start, so onServiceConnected does that part.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation, playlistExpandable and
                // needRefreshAction were already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_types,
                        com.dramelix.rebotaremix.R.array.Audio552629_track_files);
            }
            // The menu may not exist yet; in that case updateRefreshItem sets progressWhenReady so
            // the spinner is shown once it does.
            if (Audio552629_PlaylistManager.isExpanding(this)) {
                // Show spinning refresh action.
                updateRefreshItem();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(com.dramelix.rebotaremix.R.id.contentAdLayout));

        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the color from the toolbar theme instead of using one
        // passed in.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.dramelix.rebotaremix.R.layout.audio_main);
    }

    /**
     * Applies the foreground colors to the music controls.
     *
     * @param color New foreground color, or -1 to derive it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 is the "derive" marker. If the theme defines no toolbar_theme attribute (resource id
        // 0), activeColor keeps its previous value and color stays -1.
        if (color == -1) {
            // No new color calculated in onToolbarSwatchReady; derive one from the toolbar theme.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dramelix.rebotaremix.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            // We have a new color.
            activeColor = color;
        }

        // The inactive color defaults to the active one and is then lightened or dimmed by
        // ThemeUtils when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dramelix.rebotaremix.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeColor);
        }

        // These locals shadow the button fields, so the fields are not touched here. The transport
        // buttons and texts get the active color; shuffle and repeat get the inactive color until
        // the indicator updaters recolor them for the current mode.
        ImageView playButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.dramelix.rebotaremix.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(com.dramelix.rebotaremix.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.dramelix.rebotaremix.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Handles adapter notifications of an item being single-clicked.
     *
     * @param position Position of item single-clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles adapter notifications of creating a context menu for an item.
     *
     * @param menu     Context menu to which items should be added.
     * @param position Position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the position; onContextItemSelected decodes both. Invalid
        // positions add nothing, and the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the other entries are added
                // either way.
                menu.add(6, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.dramelix.rebotaremix.R.string.audio_context_menu_title);
            }

            // Add menu items.

            if (ringtoneMenuEnabled) {
                // Ringtones need telephony, so the entry is hidden on devices that isWifiOnly
                // reports as Wi-Fi only.
                if (!isWifiOnly()) {
                    menu.add(1, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is up. Otherwise "TrackInfoScrollY" is
        // absent, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring happens in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The START action with BIND_AUTO_CREATE creates the service if it
        // is not running; onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dramelix.rebotaremix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            String[] actions = {
                    "com.dramelix.rebotaremix.broadcast.STATE_CHANGED",
                    "com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.dramelix.rebotaremix.broadcast.POSITION_CHANGED",
                    "com.dramelix.rebotaremix.broadcast.TRACK_CHANGED",
                    "com.dramelix.rebotaremix.broadcast.ERROR"
            };

            // The first action goes to the constructor and the rest are added, so the filter
            // matches any of the five.
            IntentFilter filter = new IntentFilter(actions[0]);
            // Add other actions.
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }

            // An intent matches only if all its categories are in the filter, so intents sent with
            // no category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio552629.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            String[] actions = {
                    "com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET",
                    "com.dramelix.rebotaremix.SetRingtoneService.ERROR"
            };

            IntentFilter ringtoneSetFilter = new IntentFilter(actions[0]);
            // Add other actions.
            for (int i = 1; i < actions.length; i++) {
                ringtoneSetFilter.addAction(actions[i]);
            }
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio552629.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            String[] actions = {
                    "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.ERROR"
            };

            IntentFilter playlistManagerFilter = new IntentFilter(actions[0]);
            // Add other actions.
            for (int i = 1; i < actions.length; i++) {
                playlistManagerFilter.addAction(actions[i]);
            }
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio552629.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // audioService is cleared only in onDestroy, so after a restart this uses the previously
        // bound service until the new connection arrives. On a first start it shows the idle
        // state.
        refreshPlaybackUi();
    }

    /**
     * Starts playing the track at the given index of the playlist.
     *
     * @param index Index of the track in the playlist.
     */
    private void playTrack(int index) {
        // The playlist's current index changes even when no service is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index the adapter cannot resolve starts nothing.
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (audioAdapter != null ? audioAdapter.getItem(index) : null);
        // Nothing is played without a bound service; the index set above remains the current one.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            // Playback is started with startService rather than a call on the binder, so the
            // service keeps running after onStop unbinds.
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", index);
            // Start the service.
            startService(startIntent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // If the binding is not done yet, this binds with the same intent and returns;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                // Not bound yet.
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Bound already. Refresh UI.
            refreshPlaybackUi();
        }
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position
     * and starts a pending auto-play if needed.
     */
    private void refreshList() {
        // Called before onCreate has set the recycler, this does nothing.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dramelix.rebotaremix.R.layout.audio_list_row_audio552629));
        } else {
            // Set the new playlist.
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity. "listIndex" is written by
        // savePlaybackPosition, so the list reopens at the row that was first completely visible,
        // or at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Example: launched with AutoPlayTrack 3 while the service is paused on another playlist,
        // track 3 plays; if it is paused on this playlist or still playing, nothing changes.
        // Either way autoPlayTrack becomes -1, so it applies once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
                    // Stopped, or paused but playing another playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay it returns before clearing the flag, which is already
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
                    // Stopped, or paused but playing another playlist.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio552629_PlaylistManager.readStatus(this);
            // The status comes from the manager. EXPANDED triggers a new expansion and returns;
            // SAVED reloads the file with the 24-hour max age; any other status leaves the
            // playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                // Trigger Playlist Manager to expand.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load from file. Expire after normal max age.
                loadPlaylist(METADATA_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll row and playlist state are stored before the activity
        // may be killed.
        savePlaybackPosition();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again only during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Android calls this during a configuration change, before the activity is destroyed.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is not requested while the manager is already saving or expanding.
        if (playlistExpandable && !Audio552629_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync running in the background is stopped, and a later one would start fresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or binding, and both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // progressUpdater reads the seekBar field, so setting it to null stops the one-second
        // ticks from being posted again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and progressWhenReady, so a new menu starts without progress.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch, so its callbacks do not open dialogs on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dramelix.rebotaremix.R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is shown as an action-bar icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.dramelix.rebotaremix.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.dramelix.rebotaremix.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share menu item.
            menu.removeItem(com.dramelix.rebotaremix.R.id.share);
        }

        // If an expansion started before the menu existed, progressWhenReady is true and the
        // spinner is applied now that refreshItem can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.dramelix.rebotaremix.R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.dramelix.rebotaremix.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries come from the stored modes, so the menu matches what the indicators
        // show.
        MenuItem shuffleModeItem = menu.findItem(com.dramelix.rebotaremix.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubItem = shuffleModeItem.getSubMenu();
            if (shuffleModeSubItem != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int idCheckedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.dramelix.rebotaremix.R.id.shuffle_mode_off : com.dramelix.rebotaremix.R.id.shuffle_mode_on);
                MenuItem itemToCheck = shuffleModeSubItem.findItem(idCheckedItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(com.dramelix.rebotaremix.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubItem = repeatModeItem.getSubMenu();
            if (repeatModeSubItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, and any other mode falls through to it.
                int idCheckedItem = com.dramelix.rebotaremix.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idCheckedItem = com.dramelix.rebotaremix.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idCheckedItem = com.dramelix.rebotaremix.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatModeSubItem.findItem(idCheckedItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so after the mode is applied the item is also
        // passed to the superclass. Repeat choices count as handled only when a playlist exists.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case com.dramelix.rebotaremix.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.dramelix.rebotaremix.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.dramelix.rebotaremix.R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.dramelix.rebotaremix.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.dramelix.rebotaremix.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.dramelix.rebotaremix.R.id.refresh:
                // Refresh the playlist.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.dramelix.rebotaremix.R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, com.dramelix.rebotaremix.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.dramelix.rebotaremix.R.id.share:
                // Example: a prepared service playing "Song" with a linked item gives
                // listening_to("Song") plus " " plus the item's url. Without a prepared service,
                // the playlist's current item is formatted; if nothing is found, the theme color's
                // name is used.
                String strInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(com.dramelix.rebotaremix.R.string.no_track))) {
                        strInfo = getString(com.dramelix.rebotaremix.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (strInfo.length() > 0) {
                            strInfo = strInfo + " ";
                        }
                        strInfo = strInfo + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    strInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (strInfo.length() == 0) {
                    strInfo = getString(com.dramelix.rebotaremix.R.string.listening_to, ColorNameHelper.getColorName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.dramelix.rebotaremix.R.id.stop:
                // A stop without a bound service is still reported as handled.
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id is the playlist position set in onCreateItemContextMenu. -1 hands the item to the
        // base class.
        int position = aItem.getItemId();

        if (position != -1) {
            int groupId = aItem.getGroupId();
            AudioItem item;
            // Groups 1 to 3 change a system sound. Each checks write-settings access first; if it
            // is missing, it goes through requestWriteSettings, which resumes in onActivityResult.
            // The request code is the group id.
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen item's formatted text, or shows a toast when the item or
                    // the playlist is missing; only a started share returns early.
                    if (shareMenuEnabled) {
                        String strInfo = "";
                        Intent menuIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                strInfo = buildNowPlayingText(item);
                                if (strInfo.length() == 0) {
                                    strInfo = getString(com.dramelix.rebotaremix.R.string.listening_to, ColorNameHelper.getColorName(this, themeColor));
                                }

                                menuIntent = new Intent(Intent.ACTION_SEND);
                                menuIntent.setType("text/plain");
                                menuIntent.putExtra(Intent.EXTRA_TEXT, strInfo);
                            } else {
                                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (menuIntent != null) {
                            startActivity(menuIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the fetch.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Show track info.
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3); // Progress dialog to get track info.
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        // Cache-then-play is refused for items that are not downloadable and for
                        // live streams.
                        if (item != null && item.isDownloadable()
                                && !item.type.isLiveStream()) {
                            // Download to the cache, then play.

                            int cacheReqCode = IdGenerator.next();

                            // The play intent is built now but only sent by the cache service
                            // after the download, so it carries the index, playlist id, manager
                            // prefix and title it will need then.
                            Playlist cPlaylist = playlist;
                            String cTitle = item.title;
                            Intent playIntent = new Intent("com.dramelix.rebotaremix.audio.action.PLAY", null,
                                    Audio552629.this, AudioService.class);
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                            if (cPlaylist != null) {
                                playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID", cPlaylist.id);
                            }
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_MANAGER_PREFIX", Audio552629_PlaylistManager.getActionPrefix());
                            if (cTitle != null && !cTitle.isEmpty()) {
                                playIntent.putExtra("com.dramelix.rebotaremix.extra.TITLE", cTitle);
                            }

                            // Intent to load playlist.
                            Intent plLoadIntent = Audio552629_PlaylistManager.createLoadIntent(this, "Audio552629_playlist.json");
                            // A PendingIntent's identity includes its request code, so drawing
                            // fresh codes from IdGenerator keeps this and the cache intent from
                            // matching earlier ones and reusing their old extras (flags are 0).
                            PendingIntent plLoadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), plLoadIntent, 0);
                            // Request that audio service should load playlist after finished.
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_LOAD_INTENT", plLoadPendingIntent);

                            PendingIntent cacheIntent = PendingIntent.getService(this, cacheReqCode, playIntent, 0);
                            if (cacheIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.url, false, true, cacheIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", cacheIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // A null PendingIntent means nothing can start playback later, so
                                // the download is not requested.
                                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download to the cache without playing.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable()
                                && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                // Deliberate fallthrough.
                case 15:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio552629.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop the current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, Audio552629.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 18:
                    // Reset the progress.
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Delete the cached file.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.dramelix.rebotaremix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, so its own entries still work.
                    return super.onContextItemSelected(aItem);
            }
        } else {
            return super.onContextItemSelected(aItem);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Runs each time showDialog is called. Dialog 2 is filled from the trackInfo fields, and
        // dialog 3 starts the fetch that will replace it.
        switch (dialogId) {
            case 2:
                // Update track info.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTv = (TextView) trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.title_text);
                    if (titleTv != null) {
                        String info = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(com.dramelix.rebotaremix.R.string.track_has_no_title));
                        titleTv.setText(info);
                    }

                    View heading;
                    View line;
                    View value;

                    heading = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_line);
                    value = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_text);
                    // Each section follows the same rule: a non-empty value shows the heading,
                    // divider and text; an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            ((TextView) value).setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the artist stuff.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_line);
                    value = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            ((TextView) value).setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the album stuff.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_line);
                    value = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            ((TextView) value).setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the year stuff.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_line);
                    value = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            ((TextView) value).setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the shoutcast stuff.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_line);
                    value = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            ((TextView) value).setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // Restore the last scroll position.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.scrollview);
                            // Posted so it runs after the dialog's views are laid out; before
                            // layout ScrollView has no content height and would clamp the offset
                            // to 0.
                            if (scroller != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scroller.post(r);
                            }
                        }
                    } else {
                        // Hide the description stuff.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Getting track info. Start the task that fetches it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get station status info; other items get tag metadata from an
                    // asset or the network.
                    if (item.type.isLiveStream()) {
                        // A URL that failed last time is not fetched again; the dialog shows the
                        // item's own fields with empty status.
                        if (isNewBadHtml(item.url)) {
                            // Not one already reported, so ask for it.
                            pendingItem = item;
                            MetadataLoadTask.ItemListener shoutcastListener = new MetadataLoadTask.ItemListener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    // A null result records the URL as failed and still shows the
                                    // dialog with empty info.
                                    if (info == null) {
                                        lastBadHtml = item.url;
                                        info = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                                // Only error codes -3 and -1 record the URL as failed; other codes
                                // leave lastBadHtml unchanged and show nothing.
                                @Override public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
                            };
                            MetadataLoadTask metadataTask = new MetadataLoadTask(shoutcastListener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // The callback clears the pending state at once and posts the dialog swap
                        // to the UI thread through handler.
                        pendingItem = item;
                        LoadCallback metadataListener = new LoadCallback() {
                            @Override
                            public void onTrackInfoLoaded(
                                                   final TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty tag title falls back to the playlist title,
                                            // the status block is cleared, the description comes
                                            // from the item and the dialog opens at the top.
                                            trackInfoTitle = (info.title != null && info.title.length() > 0 ? info.title : item.title);
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            pendingTask = assetTask;
                            try {
                                // Get full asset path.
                                String asset = item.url;
                                String assetFolder = playlist.assetFolder;
                                // Example: assetFolder "music" and url "a.mp3" give "music/a.mp3";
                                // a null or empty folder leaves the url as the path.
                                String path = (assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + asset : asset);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // openFd throws IOException, for example for a missing asset; the
                                // pending state is cleared and the dialog shows just the item's
                                // own fields.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // No info; just display the item info we have.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is not an asset has its tags read from its url over
                            // the network.
                            NetworkMetadataTask networkTask = new NetworkMetadataTask(metadataListener);
                            pendingTask = networkTask;
                            networkTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // No item to show; remove the progress dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio552629.this, com.dramelix.rebotaremix.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs are created once and cached until removeDialog. Dialog 2 keeps its
        // inflated view in trackInfoView so onPrepareDialog can fill it.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.dramelix.rebotaremix.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(com.dramelix.rebotaremix.R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel clears the flag, so a recreated
                                // activity does not refill the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(com.dramelix.rebotaremix.R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops the cached dialog, so the next
                        // showDialog(3) creates a new one; with no task pending, the cached dialog
                        // stays.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by view id, so the same handler serves every control in the bar.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == com.dramelix.rebotaremix.R.id.play) {
            // Hands the service this playlist and plays its current index, or 0 without a
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Audio552629.this, audioService.getClass());
                playIntent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.dramelix.rebotaremix.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Audio552629.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.dramelix.rebotaremix.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Audio552629.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.dramelix.rebotaremix.R.id.prev) {
            // When the service plays this playlist, previous and next go through it; otherwise
            // only the local current index moves and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio552629.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.dramelix.rebotaremix.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Audio552629.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.dramelix.rebotaremix.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode currentShuffle = getShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dramelix.rebotaremix.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dramelix.rebotaremix.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.dramelix.rebotaremix.R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeat = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (currentRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dramelix.rebotaremix.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dramelix.rebotaremix.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dramelix.rebotaremix.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the given text in a reused toast.
     *
     * @param prompt Text to show; nothing is shown if null or empty.
     */
    private void showToast(String prompt) {
        // Null or empty text shows nothing.
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * @param repeatMode New playlist repeat mode.
     * @param toastText  Text to show as a toast, or null to not show toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, the local playlist, the indicator and then the
        // preferences. getRepeatMode reads the preferences first, so the stored value is what
        // later code sees.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * @param shuffleMode New playlist shuffle mode.
     * @param toastText   Text to show as a toast, or null to not show toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // SHUFFLE reorders the local playlist at once; SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when hasSameOrder says its order differs from
        // the local one, or when there is no local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle if the playlist differs from the playlist we have.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.hasSameOrder(playlist) :
                            true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // "PLAYLIST_MODE" is the key for the shuffle mode, read by getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * @param text Text for the total time display.
     */
    private void setTotalTimeText(String text) {
        // Looked up once and cached; the text is dropped if the view is not in the layout.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dramelix.rebotaremix.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * @param text Text for the current time display.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.dramelix.rebotaremix.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * @return Name of the analytics event for this activity type.
     */
    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for sharing an item: its title with album,
     * artist and year in parentheses when available, followed by its link if it has one.
     *
     * @return The formatted "listening to" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)", and a
        // link adds " " plus the url. With no title, only the url is used. The result is wrapped
        // in the listening_to string.
        String title = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                StringBuilder builder = new StringBuilder();
                boolean addCloseParen = false;
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only if at least one of album, artist and year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    addCloseParen = true;
                }
                builder.append(nowPlaying);
                if (addCloseParen) {
                    builder.append(" (");
                }
                // The parts always appear in the order album, artist, year, separated by ", ".
                if (hasAlbum) {
                    builder.append(album);
                    if (hasArtist) {
                        builder.append(", ").append(artist);
                    }
                    if (hasYear) {
                        builder.append(", ").append(year);
                    }
                } else if (hasArtist) {
                    builder.append(artist);
                    if (hasYear) {
                        builder.append(", ").append(year);
                    }
                } else if (hasYear) {
                    builder.append(year);
                }
                if (addCloseParen) {
                    builder.append(")");
                }
                title = builder.toString();
                if (item.hasLink()) {
                    title = (title.length() > 0 ? title + " " : title) + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }

        return getString(com.dramelix.rebotaremix.R.string.listening_to, title);
    }

    /**
     * @return Preferences shared by the audio activities.
     */
    private SharedPreferences getPrefs() {
        // Unlike getPreferences, this named file is shared by every activity that opens the same
        // name.
        return getSharedPreferences("com.dramelix.rebotaremix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return Shuffle mode of current playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name goes through valueOf, which throws IllegalArgumentException for a name
        // that is not a ShuffleMode; a missing key yields SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }
        // Reached only if getPrefs returned null; the mode then comes from the local playlist,
        // then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * @return Repeat mode of current playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The same pattern as getShuffleMode, with OFF as the default and the key "REPEAT_MODE".
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Preserves list scroll position, plus playlist state.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Example: if row 3 is cut off at the top and row 4 is the first whole row, 4 is
            // stored; with no whole row visible, 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // No item completely visible.
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored only when a playlist
                        // exists; "listIndex" is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return True if the service's playlist is the same as the current one.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the playlist is missing, so callers can rely on both being
        // non-null when it returns true.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Receives playback state, position, title and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another playlist's state never changes these controls.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dramelix.rebotaremix.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                String stateStr = intent.getStringExtra("com.dramelix.rebotaremix.extra.STATE");
                intent.getIntExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // Preparing shows the title and pause button, stops blinking and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackPlaceholder();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar (looking it up again if needed) and shows the
                    // play button; a shown title is blanked unless it is already the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.dramelix.rebotaremix.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTrackPlaceholder();
                        if (statusText != null &&
                                !statusText.equals(getString(com.dramelix.rebotaremix.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also starts the one-second progress ticks.
                        refreshPlaybackUi(); // Updates seekbar, progress status, etc.
                        updatePlayPauseButtons(true);
                        showTrackPlaceholder();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the adapter to display the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, for example before refreshPlaybackUi has run.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dramelix.rebotaremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dramelix.rebotaremix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, a real title is shown
                // as blank unless no_track is already displayed.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.dramelix.rebotaremix.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(com.dramelix.rebotaremix.R.string.no_track))) {
                        // Do not show a title.
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dramelix.rebotaremix.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message changes nothing.
                String errorMsg = intent.getStringExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // Show the error in place of the track title.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The buttons show the playing state only for this playlist's playback; exactly one of
        // play and pause is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Receiver for SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dramelix.rebotaremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's load, save, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist; only the
            // load also saves it back afterwards.
            String action = intent.getAction();

            if ("com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist counts as matching.
                boolean matchedServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the swap and copied onto the loaded playlist, so the stored user
                // choices win over whatever the file contained.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace using static transfer object.
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // applyPlaylist must run before refreshList, so an autoplay check in
                    // refreshList sees the service's updated playlist.
                    applyPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is handed back to the manager for saving.
                    savePlaylist();

                    if (matchedServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes blinking when the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built again by expansion.
                expandPlaylist();
            } else if ("com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchedServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace using static transfer object.
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchedServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Quit showing the refresh action with progress
                hideRefreshProgress();
            } else if (!"com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dramelix.rebotaremix.Audio552629.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Quit showing the refresh action with progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current
     * track and state when the service already plays an equivalent playlist.
     */
    private void applyPlaylist(Playlist playlist) {
        // Both callers pass the playlist field itself, so this.playlist and playlist are the same
        // object here.
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist sPlaylist = audioService.getPlaylist();
        if (sPlaylist != null) {
            Playlist.prepareComparison();
            if (!sPlaylist.equalsPlaylist(this.playlist)) {
                // When the service plays a different playlist, the service is left alone and not
                // handed this one.
                if (!sPlaylist.isSamePlaylist(playlist)) {
                    // Loaded playlist is not the same one; do nothing.
                    return;
                }

                // Example: the service plays the track at index 4 of the old list, and the new
                // list has one more track in front; if the old index no longer matches, indexOf
                // finds the item at 5, or the url as a fallback, and that becomes current.
                int playlistIndex = sPlaylist.getCurrentIndex();
                if (playlistIndex == -1 ||
                        !AudioItem.areSameTrack(sPlaylist.getItem(playlistIndex),
                                audioService.getCurrentItem())) {
                    // Find the playing item in the new playlist.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        playlistIndex = playlist.indexOf(item);
                        if (playlistIndex == -1) {
                            playlistIndex = playlist.indexOf(item.url);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }

                if (playlist.isValidIndex(playlistIndex)) {
                    // Set current track in new playlist.
                    playlist.setCurrentIndex(playlistIndex);
                }
            }

            // The service's playback state is copied into the new playlist, so its rows show the
            // right state.
            playlist.playerState = audioService.getState();
        }

        // Reached whenever the service has no playlist or plays an equivalent one, and the retry
        // count restarts.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Handles change in the background color of toolbar.
     *
     * @param swatchRgb             -1 or RGB value for the toolbar background.
     * @param selectedFontColorArgb The selected font color to use.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int selectedFontColorArgb) {
        // -1 means no swatch was found; the controls' background is then left as it is.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(com.dramelix.rebotaremix.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Update the foreground colors.
        applyThemeColors(selectedFontColorArgb);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.dramelix.rebotaremix.R.id.contentAdLayout));
    }

    /**
     * Handles click of the refresh item by expanding playlist.
     */
    private void expandPlaylist() {
        // A freshly built playlist carrying the current modes goes into the manager's static slot
        // before the EXPAND intent starts the service. The intent carries the resource array ids
        // and asks for a save afterwards.
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552629_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.savePath = "Audio552629/playlist_995176_683406_552629";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio552629_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID",
                com.dramelix.rebotaremix.R.array.Audio552629_track_files);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID",
                com.dramelix.rebotaremix.R.array.Audio552629_track_titles);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.dramelix.rebotaremix.R.array.Audio552629_track_descriptions);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.dramelix.rebotaremix.R.array.Audio552629_track_types);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552629_playlist.json");
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or sets a flag so onCreateOptionsMenu shows it later.
        updateRefreshItem();
    }

    /**
     * @return True if the app may write system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M), writing settings needs no runtime grant, so the answer is always true
        // there.
        boolean canWriteSettings = true;

        final int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // The request is remembered before the dialog, because the user's answer arrives later
        // through PositiveListener and onActivityResult.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;
        String prompt = getString(com.dramelix.rebotaremix.R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new Audio552629.PositiveListener(),
                new Audio552629.CancelListener());
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param prompt           String prompt text.
     * @param okListener       Listener for button clicks.
     * @param cancelListener   Listener for dialog cancel.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles the positive and the negative button, so each listener must
        // switch on which; those in this activity treat anything other than BUTTON_POSITIVE as a
        // refusal.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code PositiveListener used for the settings screen. resultCode is not
        // consulted; canWriteSettings is checked again instead, and the pending request either
        // continues or is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSetSound(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private class PositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page where the user can let this app's package write
                    // settings, and expects the result as request code 50.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dramelix.rebotaremix"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                    break;
            }
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing the dialog drops the pending request, as a refusal does.
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Requests storage permission and sets the matching sound type if granted.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param position    Index of track in the current playlist.
     */
    private void requestStoragePermissionAndSetSound(int requestCode, int position) {
        // Stored before the check, so onRequestPermissionsResult knows which track and sound type
        // to set after the system dialog.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, the user first sees an
                // explanation; only OK goes on to the system permission request.
                showConfirmDialog(getString(com.dramelix.rebotaremix.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio552629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // Can request permission without explanation.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // With storage permission already granted, the sound is set at once and the
                // pending request is cleared.
                case 1:
                    setSystemSound(position, TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSetSound. An empty grant array
        // (a cancelled request) sets nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, so a stale track index cannot be reused.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * @param position Index of track to set as system sound.
     * @param type     One of {@link #TYPE_RINGTONE TYPE_RINGTONE}, {@link #TYPE_NOTIFICATION TYPE_NOTIFICATION},
     *                 {@link #TYPE_ALARM TYPE_ALARM}.
     */
    private void setSystemSound(int position, int type) {
        // Checks, in order: external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for ringtones only, the device is not Wi-Fi only.
        // Each failure shows its own toast.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.dramelix.rebotaremix.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a device with telephony.
                        boolean wifiRestricted = false;
                        if (isWifiOnly() && type == TYPE_RINGTONE) {
                            wifiRestricted = true;
                        }
                        if (!wifiRestricted) {
                            // SetRingtoneService gets the item, the asset folder and the sound
                            // type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            setRingtoneIntent.putExtra("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, com.dramelix.rebotaremix.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.dramelix.rebotaremix.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return True if device is WiFi-only.
     */
    private boolean isWifiOnly() {
        // True only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
        // counts as not Wi-Fi only.
        boolean wifiOnly = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            wifiOnly = false;
        }

        return wifiOnly;
    }

    /**
     * @param type Integer type code.
     * @return The user-readable type name.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";

        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // must pass one of the TYPE_ constants.
        switch (type) {
            case TYPE_RINGTONE:
                typeName = getString(com.dramelix.rebotaremix.R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                typeName = getString(com.dramelix.rebotaremix.R.string.notification_sound);
                break;
            case TYPE_ALARM:
                typeName = getString(com.dramelix.rebotaremix.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Stops the refresh item progress.
     */
    private void hideRefreshProgress() {
        // Removing the action view brings back the item's normal icon; clearing the flag keeps a
        // new menu from restarting the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Shows progress on the refresh item if possible, or flags startup of progress when ready otherwise.
     */
    private void updateRefreshItem() {
        // Example: called from onCreate before the menu exists, refreshItem is null, so
        // progressWhenReady becomes true; onCreateOptionsMenu then calls this again, the spinner
        // appears and the flag goes back to false.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.dramelix.rebotaremix.R.layout.refresh_progress);
        }

        progressWhenReady = (refreshItem == null);
    }

    /**
     * Loads the playlist from file.
     *
     * @param expirationMillis Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long expirationMillis) {
        // The max age goes to the manager with the file name; onCreate passes 0 when track info
        // was being shown.
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.LOAD", null, this,
                Audio552629_PlaylistManager.class);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552629_playlist.json");
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * Saves the playlist to file.
     */
    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent is sent; the
        // intent itself carries only the file name.
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552629.PlaylistManager.action.SAVE", null, this,
                Audio552629_PlaylistManager.class);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552629_playlist.json");
        Audio552629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the item once its info has been fetched.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {
        // The pending state is cleared on the caller's thread, so a cancel of the progress dialog
        // no longer finds a task; the dialog swap itself is posted to the UI thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void setShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String sCastInfo;
        // Null info, or the same object as ShoutcastInfo.empty(), gives the plain item title and
        // an empty status block.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // Example: item "Station" with song title "Song" gives "Station", two line
                // separators, then "Song".
                trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
            }
            StringBuilder builder = new StringBuilder();
            // A non-zero status shows as online, zero as offline, followed by the listener, peak,
            // maximum and bitrate lines, each on its own line.
            int resId = (shoutcastInfo.status != 0 ?
                    com.dramelix.rebotaremix.R.string.metadata_status_online : com.dramelix.rebotaremix.R.string.metadata_status_offline);
            builder.append(getString(resId));
            builder.append(separator);
            builder.append(getString(com.dramelix.rebotaremix.R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners));
            builder.append(separator);
            builder.append(getString(com.dramelix.rebotaremix.R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners));
            builder.append(separator);
            builder.append(getString(com.dramelix.rebotaremix.R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners));
            builder.append(separator);
            builder.append(getString(com.dramelix.rebotaremix.R.string.metadata_bitrate,
                    shoutcastInfo.bitrate));
            sCastInfo = builder.toString();
        } else {
            trackInfoTitle = item.title;
            sCastInfo = "";
        }

        trackInfoShoutcast = sCastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @param url URL to compare with the last one whose status page could not be read.
     * @return True if different from the last one.
     */
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so it is never fetched.
        return url != null &&
                !url.equals(lastBadHtml);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons with no_track see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.dramelix.rebotaremix.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps the
            // current drawable and only switches to the active color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
            // active color, and ALL_TRACKS the repeat icon in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, com.dramelix.rebotaremix.R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackPlaceholder() {
        // Stop blinking and show the current time.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinks the current time display while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it; starting from false, the
            // first tick hides the time and the next shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar, time displays, track title and play/pause buttons
     * from the bound audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(com.dramelix.rebotaremix.R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this playlist the bar is live; otherwise everything resets
            // to the idle "no track" state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Duration and positions come from the same service calls, so the bar's
                    // progress and maximum share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no title is known or
                    // the no_track text is shown, so an error or status message is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.dramelix.rebotaremix.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "";
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar and text show 0 instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // The one-second updater is started only while playing; it stops itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also calls this listener but
                        // is ignored. Dragging while another playlist plays only updates the time
                        // text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.dramelix.rebotaremix.R.string.no_track));
                showTrackPlaceholder();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself once the service has stopped playing, or the seek bar or
            // service is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule again in a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Takes over the audio service's playlist when bound, or hands it ours.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef instead of through an
            // interface.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refresh the seek bar, playlist, etc.
            refreshPlaybackUi();

            // Restart blinking if the current playlist is paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service playlist that isSamePlaylist matches replaces the local one, so
            // both share one object. An empty or missing service playlist receives the local one.
            // A different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replace the playlist.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize audio service with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // A track from the launching intent takes precedence over autoPlayPending. Both
                // are consumed here so a later refreshList does not start playback a second time.
                // As there, a playing service, or one paused on this playlist, goes on.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, a playing service, or one paused on this playlist, goes
                    // on.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn only once the service is known, since the mode getters can
            // fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The cache service switches to its shared file and then merges in this activity's own
            // cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio552629_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Background task that reconciles the cache state of the playlist items
     * with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio552629 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item is compared against,
                    // so no row is treated as the current track.
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = (activePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Each pass checks isCancelled, so cancelling from onStop ends the loop at the
                    // next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null) {
                            continue;
                        }
                        String url = aItem.url;
                        boolean activeItem = aItem.isSameTrack(item);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // A file counts as available only with external storage and an
                                // existing, named cache file. A saved item without one is marked
                                // unsaved.
                                boolean available = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (!available) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (available) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;

                            // If downloads are allowed, queued downloadable non-stream items are requested again.
                            if (downloadAllowed &&
                                    status == CacheItem.CacheState.QUEUED) {
                                if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                    // Queued, so re-request download.
                                    activity.audioCacheService.requestDownload(aItem.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!activePlaylist || !activeItem)) {
                                // Clear playing states of items no longer playing.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it
                        // unchanged.
                        if (activePlaylist && activeItem) {
                            // Update current item state.
                            CacheItem.CacheState cacheState;

                            if (activity.audioService.isPlaying()) {
                                cacheState = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(url, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the saved flags are reconciled with the files on
                    // storage; playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null) {
                            continue;
                        }
                        String url = aItem.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean available = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (available) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean available = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (available) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled, so a
            // cancelled sync leaves the rows as they were.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
