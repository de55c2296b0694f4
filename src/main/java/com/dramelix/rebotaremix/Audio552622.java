/*
 * Drives a playlist screen: a RecyclerView lists the tracks of a Playlist, and transport buttons,
 * a seek bar and the time and title views mirror a bound AudioService. onStart binds that service
 * and registers local broadcast receivers for playback, ringtone and playlist-manager events.
 * onStop undoes each of these and, for an expandable playlist, saves it. The playlist field is the
 * state nearly every path shares: it is built from resource arrays in onCreate, or loaded or
 * expanded by Audio552622_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, and it
 * is swapped for the service's instance whenever the service already holds an equivalent list. Row
 * context menus start caching, sharing, track-info dialogs and the ringtone path, which must pass
 * the write-settings check and then the storage permission before SetRingtoneService is started.
 */
package com.dramelix.rebotaremix;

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
 * Acts as the click listener for its own transport buttons and as the adapter's row-click and
 * row-context-menu listener. For that reason refreshAdapter passes this activity to
 * PlaylistAdapter for both callback roles.
 */
public class Audio552622 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean refreshEnabled = true;

    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    /**
     * progressWhenReady records that the refresh spinner was asked for before the options menu
     * existed, so onCreateOptionsMenu can start it once refreshMenuItem is found.
     * needRefreshAction decides whether the refresh item stays in the menu at all. Both flags
     * survive recreation through the saved instance state.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * playlistExpandable selects the load-or-expand path through the playlist manager, and it
     * makes onStop save the playlist and onRestart reload or re-expand it. needsPlaylistRefresh
     * starts track 0 once a service and a playlist are both present, and it is then cleared.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, needsPlaylistRefresh, retainingInstance;

    /**
     * -1 means not resolved yet. onCreate fills it from ColorNameHelper.getAccentColor, and both
     * share paths pass it to ColorNameHelper.getColorName to build a fallback text when the share
     * message comes out empty.
     */
    int appNameResId = -1;

    /**
     * A single static checker shared by all instances; isParentReachable asks it whether the
     * current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Ids for the managed dialogs run through showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO is an indeterminate progress dialog whose preparation starts the metadata
     * load, and TRACK_INFO shows the result once showTrackInfo has filled the trackInfo fields.
     */
    private static final int
        DIALOG_TRACK_INFO = 2,
        DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means no sound request is pending. pendingRequestCode holds the context-menu group, and
     * pendingTrackPosition holds the track position.
     */
    private int pendingRequestCode = -1, pendingTrackPosition = -1;

    /**
     * Context-menu group ids. Each menu entry uses its track position as the item id, so
     * onContextItemSelected reads the action from the group and the track from the item id. The
     * ringtone, notification and alarm groups also serve as permission request codes in
     * setRingtoneWithPermission and onRequestPermissionsResult, which is why they must stay
     * distinct from other request codes.
     */
    private static final int
        RINGTONE_CONTEXT_MENU_GROUP = 1,
        NOTIFICATION_CONTEXT_MENU_GROUP = 2,
        ALARM_CONTEXT_MENU_GROUP = 3,
        SHARE_CONTEXT_MENU_GROUP = 4,
        TRACK_INFO_CONTEXT_MENU_GROUP = 6,
        PLAY_TRACK_GROUP = 14,
        SELECT_TRACK_GROUP = 15,
        PAUSE_TRACK_GROUP = 16,
        STOP_TRACK_GROUP = 17,
        REWIND_TRACK_GROUP = 18,
        CACHE_TRACK_GROUP = 11,
        CACHE_TRACK_HERE_GROUP = 12,
        STREAM_FROM_CACHE_GROUP = 13,
        DELETE_FROM_CACHE_GROUP = 19;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so repeated shuffle or repeat messages change
     * the text of one Toast instead of making a new one per call.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state and for the transport buttons and time texts.
     * applyToolbarColors overwrites it from the theme or from a palette swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors derives it
     * from activeColor through the toolbar theme when one is set.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last pop colour from onToolbarSwatchReady, used as the background of the music controls
     * layout.
     */
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * true from a bindService call until onStop, so neither onStart nor playTrackAt binds a second
     * time while a connection is still on its way.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * The list the adapter shows. It may be replaced by the service's own instance, or by the
     * playlist manager's current playlist, so index and state changes can be shared with the
     * service.
     */
    private Playlist playlist;
    /**
     * Set when the player connection arrives and nulled only in onDestroy. Nearly every path
     * checks it for null before use, and isPlayingThisPlaylist compares its playlist with the
     * activity's.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * Set by cacheConnectionListener on connect. The cache menu actions call it directly when
     * present, and otherwise send the same request as an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnectionListener;
    private AudioCache pendingConnection;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    /**
     * Blinks the current-time label while playback is paused. It is started from the Paused state
     * and stopped through stopProgressBlink.
     */
    private BlinkController progressBlinker;
    /**
     * Feature switches for the context-menu entries and the share action. All start true and
     * decide which entries onCreateItemContextMenu and onCreateOptionsMenu add.
     */
    private boolean ringtoneEnabled = true, shareEnabled = true;
    private boolean notificationSoundEnabled = true, alarmSoundEnabled = true, shareMenuEnabled = true;

    /**
     * Both receivers are non-null only while registered: onStart creates and registers them, and
     * onStop unregisters them and sets the fields back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Views are cached lazily by the setters. onStop clears seekBar and titleView, so the next
     * refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView;
    private ImageButton playButton, pauseButton;

    private TextView titleView;

    private View trackInfoView;

    /**
     * Contents of the track-info dialog, saved and restored across recreation. onPrepareDialog
     * hides any section whose string is null or empty, and trackInfoScrollY restores the
     * description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
        trackInfoDescription;

    /**
     * currentLoadTask is the metadata task in flight. pendingItem is the track whose info is being
     * fetched; it is saved in instance state, so a recreated activity reopens the progress dialog
     * for it. showingTrackInfo marks the result dialog as open. lastBadUrl is the live-stream URL
     * whose fetch last failed with one of the recorded error codes, and isNewUrl rejects it so the
     * stream is not queried again.
     */
    AudioInfoTask currentLoadTask;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    volatile String lastBadUrl;

    protected LinearLayoutManager layoutManager;

    /**
     * Blink phase, flipped on each blinker tick.
     */
    private boolean progressVisible = false;
    /**
     * Last text passed to setTrackTitle, including when no title view exists. It is compared with
     * the no_track placeholder to decide whether a service title may overwrite it, and it is saved
     * in instance state.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;

    /**
     * A Handler made in the constructor binds to the main looper, so the runnables that
     * showTrackInfo and onPrepareDialog post run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none. It is used
     * once, by whichever of refreshAdapter or onServiceConnected first has both a playlist and a
     * service, and is then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Builds the blinker and both service connections up front, so they exist before onStart or
     * playTrackAt passes them to bindService.
     */
    public Audio552622()
    {
        // Each tick flips the time label between VISIBLE and INVISIBLE. stopProgressBlink forces
        // it back to VISIBLE, since a stop can land in the invisible phase.
        progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if ( currentTimeView != null )
                {
                    currentTimeView.setVisibility(progressVisible
                        ? View.VISIBLE : View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
            }
        });

        // The shared index file becomes the current one before this activity's own cache file is
        // merged into it.
        cacheConnectionListener = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceRef. The cache file is switched to
                // the shared index before this activity's own cache file is merged, as the comment
                // above says.
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio552622_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingConnection = null;
            }
        };

        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Controls are refreshed right after the reference is stored, so the seek bar,
                // times and title reflect the service before the playlist handover below changes
                // anything.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                refreshPlaybackControls();

                // A service already paused on this same playlist restarts the blinking time label,
                // as the Paused branch of the STATE_CHANGED receiver does.
                if ( audioService != null && isPlayingThisPlaylist() )
                {
                    if ( audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( progressBlinker != null )
                            progressBlinker.start();
                    }
                }
                // Make sure the service is using the same playlist instance that we are using.
                if ( playlist != null && audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                    {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance and gives it to the adapter, so index and state
                        // changes that the service makes show in the rows without another
                        // handover.
                        if ( playlist.isSamePlaylist(servicePlaylist) )
                        {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // An empty or absent service playlist is replaced with ours. As everywhere
                        // a playlist is handed over, the retry count is reset and resuming is
                        // turned off.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                    }
                    // A track requested by the launching intent wins over the plain refresh. Both
                    // flags are cleared, so at most one playTrackAt runs per connection. As in
                    // refreshAdapter, a playing service, or one paused on this playlist, goes on.
                    if ( pendingAutoPlayTrack >= 0 )
                    {
                        // The track starts only if the service is stopped, or paused on a
                        // different playlist. Example: a service paused on this same playlist
                        // keeps its position, and the pending track is dropped.
                        if ( audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) )
                            playTrackAt(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        needsPlaylistRefresh = false;
                    }
                    else
                    if ( needsPlaylistRefresh )
                    {
                        playTrackAt(0);
                        needsPlaylistRefresh = false;
                    }
                }
                // Icons follow the modes stored in preferences, whichever playlist was adopted
                // above.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared: audioService keeps its last reference and
                // bindRequested stays true, so onStart does not bind again until onStop resets
                // both.
                serviceBound = false;
            }
        };
    }

    /**
     * From API 23 writing system settings needs a special user grant, which
     * Settings.System.canWrite reports; earlier versions return true. The ringtone paths use the
     * result to choose between requestWriteSettingsPermission and setRingtoneWithPermission.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, the type of
     * devices without a phone radio, returns false. The result hides the ringtone context-menu
     * entry and blocks setting a ringtone in setRingtoneOfType.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
    }

    /**
     * With the refresh menu item present, its action view becomes the refresh_progress spinner
     * layout at once. Otherwise the request is recorded in progressWhenReady, and
     * onCreateOptionsMenu replays it. Example: onCreate calls this while the manager is expanding,
     * before any menu exists, so only the flag is set.
     */
    private void startRefreshProgress()
    {
        boolean refresh = true;

        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.dramelix.rebotaremix.R.layout.refresh_progress);
            refresh = false;
        }
        progressWhenReady = refresh;
    }

    /**
     * Clears both the spinner and any deferred spinner request, so a later onCreateOptionsMenu
     * does not start it again.
     */
    private void stopRefreshProgress()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and fills every control from the service. Only a service playing this
     * same playlist enables the bar. In any other case the bar, times and title are reset to 0:00
     * and the no_track text, and the list is redrawn. It is called on connect, from onStart, after
     * playTrackAt when already bound, and on the Playing broadcast.
     */
    private void refreshPlaybackControls()
    {
        String timeStringForDisplay = "0:00";

        seekBar = (SeekBar)findViewById(com.dramelix.rebotaremix.R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar just resets to 0 while staying enabled.
                if ( audioService.isPrepared() )
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was ever set, or the placeholder is showing. Text set by the
                    // broadcast receivers, such as an error message, therefore stays.
                    if ( titleView == null || statusText == null || statusText.equals(getString(
                        com.dramelix.rebotaremix.R.string.no_track)) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int timeValue = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the bar then goes to 0 and the
                    // label keeps 0:00. Otherwise the same value feeds the bar, whose maximum is
                    // the duration set above, and the formatted label.
                    if ( timeValue != -1 )
                    {
                        seekBar.setProgress(timeValue);
                        timeStringForDisplay =
                            TimeFormatter.format(timeValue);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTimeText(timeStringForDisplay);

                    // Duration uses the same -1 sentinel, which shows as 0:00.
                    if ( (timeValue = audioService.getDuration()) == -1 )
                        timeStringForDisplay = "0:00";
                    else
                        timeStringForDisplay = TimeFormatter.format(timeValue);
                    setTotalTimeText(timeStringForDisplay);

                    // While playing, progressUpdater is posted after 1000 ms and then reposts
                    // itself for as long as the service keeps playing.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the previous one on every refresh. It acts only on drags
                // by the user: seeking happens only while the service plays this playlist, but the
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {}
                    @Override
                    public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {

                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // This branch covers a missing service and a service playing another playlist
                // alike. The adapter is notified so the rows redraw against the changed playback
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(timeStringForDisplay);
                setTotalTimeText(timeStringForDisplay);
                setTrackTitle(getString(com.dramelix.rebotaremix.R.string.no_track));
                stopProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text wrapped in the listening_to string. A title gets the non-empty album,
     * artist and year in parentheses, comma-separated in that order. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". A linkable item also gets its URL after
     * a space. Without a title the URL alone is used, and with neither an empty string is passed
     * into listening_to.
     */
    private final String buildListeningText(AudioItem ai)
    {
        String message = "";

        if (ai != null)
        {
            String title = ai.title;
            if ( title != null && title.length() > 0 )
            {
                boolean hasAlbum = ai.album != null && ai.album.length() > 0,
                    hasArtist = ai.artist != null && ai.artist.length() > 0,
                    hasYear = ai.year != null && ai.year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += ai.album;
                        if (hasArtist)
                            title += ", " + ai.artist;
                        if ( hasYear )
                            title += ", " + ai.year;
                    }
                    else
                    {
                        if ( hasArtist )
                        {
                            title += ai.artist;
                            if (hasYear)
                                title += ", " + ai.year;
                        }
                        else
                        if (hasYear)
                            title += ai.year;
                    }
                    title += ")";
                }
                // title is known to be non-empty here, so a single space always separates it from
                // the URL.
                if ( ai.hasLink() )
                    message = (title.length() > 0 ? title + " " : title) + ai.url;
                else
                    message = title;
            }
            else
            {
                String url = ai.url;
                if ( url != null && url.length() > 0 )
                    message = ai.url;
            }
        }
        message = getString(com.dramelix.rebotaremix.R.string.listening_to, message);

        return message;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. type is one of the three context-menu group constants and doubles as the permission
     * request code. position is kept in pendingTrackPosition, so onRequestPermissionsResult knows
     * which track to use.
     */
    private void setRingtoneWithPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingTrackPosition = position;

        // Without the storage permission the action is deferred, either behind a rationale dialog
        // or straight to the system prompt. The result arrives in onRequestPermissionsResult with
        // type as its request code. The method returns without clearing the pending fields,
        // because that callback reads pendingTrackPosition.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // The rationale is shown after an earlier denial. Its OK button asks again with
            // pendingRequestCode; Cancel, another button or backing out drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog(getString(com.dramelix.rebotaremix.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio552622.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = pendingTrackPosition = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio552622.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
            return;
        }
        // With the permission already held, the action runs at once. An unknown type does nothing,
        // and in every case the pending fields are cleared afterwards.
        switch ( type )
        {
            case RINGTONE_CONTEXT_MENU_GROUP:
                setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP:
                setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_CONTEXT_MENU_GROUP:
                setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge through in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private final void loadPlaylist(final long maxAge)
    {
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552622.PlaylistManager.action.LOAD",
            null, this, com.dramelix.rebotaremix.Audio552622_PlaylistManager.class);

        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552622_playlist.json");
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // True if the cached file at the given path exists on disk.
    private boolean cachedFileExists(String fileName)
    {
        // A null cacheService makes this false even when the file exists, so every cached file
        // counts as missing unless the cache service is bound.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and with the player, off the UI thread
     * through AsyncTask. The activity field must be set before execute, because doInBackground
     * reads the playlist and both services through it. The background step returns whether any
     * entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio552622 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object ... params)
        {
            boolean wasModified = false;
            Playlist playlist = activity.playlist;

            // Brings each track's cache state in line with the files on disk and the player's state.

            if ( playlist != null && activity.cacheService != null )
            {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a player service, the loop also syncs play state for each track. Without
                // one, the else branch below runs only the downloaded-file checks.
                if ( activity.audioService != null )
                {
                    // A selected item exists only when the service plays this same playlist;
                    // otherwise AudioItem.empty() is compared against.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = sameList
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for ( int pos = 0; pos < count; pos++ )
                    {
                        if ( isCancelled() )
                            break;
                        AudioItem item = activity.playlist.getItem(pos);

                        if ( item != null )
                        {
                            final String url = item.url;
                            boolean isSelectedItem = item.isSameTrack(selectedItem);

                            // Tracks the cache has no entry for skip the file and queue checks,
                            // but still reach the selected-item update below.
                            if ( activity.cacheService.hasItem(url) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // An entry flagged as saved whose file is gone, or whose storage
                                // is unavailable, loses the flag. An unflagged entry in the
                                // DOWNLOADED state is either flagged as saved when its file
                                // exists, or reset to NONE.
                                if ( cacheItem.downloaded )
                                {
                                    if ( !(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) )
                                    {
                                        activity.cacheService.setSaved(url, false);
                                        wasModified = true;
                                    }
                                }
                                else
                                if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( storageAvailable && activity.cachedFileExists(cacheItem.fileName) )
                                        activity.cacheService.setSaved(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    wasModified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are handed to the downloader only when
                                // downloading is allowed and the item is downloadable and not a
                                // live stream. PLAYING or STREAMING entries that are not the
                                // service's current item on this playlist are set to STOPPED.
                                if ( downloadAllowed && state == CacheItem.CacheState.QUEUED )
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.requestDownload(item.url);
                                }
                                else
                                if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                {
                                    if ( !sameList || !isSelectedItem )
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        wasModified = true;
                                    }
                                }
                            }
                            // The service's current track takes its cache state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other player state, continue skips the update for that track.
                            if ( sameList && isSelectedItem )
                            {
                                CacheItem.CacheState state;
                                AudioCacheService service;

                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                    service = activity.cacheService;
                                }
                                else
                                if ( activity.audioService.isPaused() )
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                    service = activity.cacheService;
                                }
                                else
                                    continue;
                                service.setStatus(url, state);
                                wasModified = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();

                    for ( int pos = 0; pos < count; pos++ )
                    {
                        if ( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem(pos);
                        String url;
                        CacheItem cacheItem;

                        if ( item != null )
                        {
                            url = item.url;
                            if ( activity.cacheService.hasItem(url) )
                            {
                                cacheItem = activity.cacheService.getItem(url);

                                if ( cacheItem.downloaded )
                                {
                                    if ( !(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) )
                                    {
                                        activity.cacheService.setSaved(url, false);
                                        wasModified = true;
                                    }
                                }
                                else
                                if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( storageAvailable && activity.cachedFileExists(cacheItem.fileName) )
                                        activity.cacheService.setSaved(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    wasModified = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if ( activity.playlist != null )
            {
                AudioCacheService service = activity.cacheService;
            }
            return wasModified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            boolean wasModified = ((Boolean)result).booleanValue();

            if ( !isCancelled() && wasModified )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service about once a second while it plays, and stops reposting as soon as
     * isPlaying turns false. A -1 position is handed to setProgress as is, and the label falls
     * back to 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if ( audioService != null && seekBar != null )
            {
                int timeVal = audioService.getCurrentPosition();

                if ( timeVal != -1 )
                {
                    seekBar.setProgress(timeVal);
                    setCurrentTimeText(TimeFormatter.format(timeVal));
                }
                else
                {
                    seekBar.setProgress(timeVal);
                    setCurrentTimeText("0:00");
                }
                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Finishes a track-info request: the in-flight task and item are cleared, and the swap from
     * the progress dialog to the info dialog is posted to mainHandler. The dialog work therefore
     * runs on the main thread whichever thread the metadata callback arrives on.
     */
    private void showTrackInfo(final AudioItem ai, final ShoutcastInfo info)
    {
        currentLoadTask = null;
        pendingItem = null;
        if ( mainHandler != null )
        {
            mainHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    String extra = "";

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no info. Live-stream info puts the song title below the track
                    // title after two line separators, and builds a block with status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if ( info != null && info != ShoutcastInfo.empty() )
                    {
                        String divider = System.getProperty("line.separator");

                        if ( info.getSongTitle().length() > 0 )
                            trackInfoTitle = ai.title + divider + divider + info.getSongTitle();
                        else
                            trackInfoTitle = ai.title;
                        extra = getString(info.status != 0
                            ? com.dramelix.rebotaremix.R.string.metadata_status_online
                            : com.dramelix.rebotaremix.R.string.metadata_status_offline) + divider +
                            getString(com.dramelix.rebotaremix.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + divider +
                            getString(com.dramelix.rebotaremix.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + divider +
                            getString(com.dramelix.rebotaremix.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + divider +
                            getString(com.dramelix.rebotaremix.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
                    }
                    else
                        trackInfoTitle = ai.title;

                    trackInfoShoutcast = extra;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The description comes from the item, and scrolling restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(ai.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and toasts when given a message. The service list is reshuffled only when its
     * order differs from the freshly shuffled activity list. A shared instance therefore has the
     * same order and is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // The condition is true when there is no activity playlist or the two orders differ.
            if ( mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false) != true )
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                // getShuffleMode reads this key first, so the icon, menu checks and later
                // playlists follow the stored value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * OFF, and any other unlisted mode, uses the plain repeat icon in inactiveColor. ONE_TRACK
     * uses the repeat-one icon and ALL_TRACKS the plain icon, both ending in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);

        if ( repeatImageView != null )
        {
            switch ( mode )
            {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    repeatImageView
                        .setColorFilter(ThemeUtils.getAttrColor(this, com.dramelix.rebotaremix.R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, updates the icon and stores
     * it under REPEAT_MODE, the key getRepeatMode reads back. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * playing is ANDed with isPlayingThisPlaylist, so while the service plays another playlist
     * this screen still offers play. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if ( playButton == null )
            playButton = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.play);
        if ( playButton != null )
        {
            if ( playing )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.pause);
        if ( pauseButton != null )
        {
            if ( playing )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or by touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * False for null and for the URL last recorded as failing, so onPrepareDialog shows a live
     * stream without stream info instead of fetching again.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Does nothing without both the blinker and the time view. It leaves the label visible,
     * because the blink could have stopped in its invisible phase.
     */
    private void stopProgressBlink()
    {
        if ( progressBlinker != null && currentTimeView != null )
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the pending type and position, then offers to open the system write-settings screen
     * for this package. The screen's return arrives in onActivityResult with request code 50,
     * which retries setRingtoneWithPermission once canWriteSettings is true. Cancel or backing out
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(com.dramelix.rebotaremix.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.dramelix.rebotaremix"));

                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = pendingTrackPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The single Toast is made once and then only has its text
     * replaced before each show.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means there is no swatch colour. activeColor then becomes the primary colour of the
     * toolbar theme, and stays unchanged when the theme attribute is missing. inactiveColor starts
     * equal to activeColor and is derived from it by the toolbar theme when there is one.
     * Transport buttons, the title and the time texts take activeColor. The shuffle and repeat
     * indicators take inactiveColor until updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyToolbarColors(int backgroundColor)
    {
        if ( backgroundColor == -1 )
        {
            int themeResId = ThemeUtils.getThemeResId(this,
                com.dramelix.rebotaremix.R.attr.toolbar_theme);

            if ( themeResId != 0 )
            {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.wrapTheme(this, themeResId));
            }
        }
        else
            activeColor = backgroundColor;
        inactiveColor = activeColor;

        int themeResId =
            ThemeUtils.getThemeResId(this, com.dramelix.rebotaremix.R.attr.toolbar_theme);

        if ( themeResId != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResId),
                activeColor);
        }

        ImageView imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.play);

        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.pause);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.track_title);
        if ( textView != null )
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.time_current);
        if ( textView != null )
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.prev);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.next);
        if ( imageView != null )
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);
        if ( imageView != null )
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);
        if ( imageView != null )
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.time_total);
        if ( textView != null )
            textView.setTextColor(activeColor);
    }

    /**
     * Returns null when there is no playlist or the index is outside it, so callers need no bounds
     * checks of their own.
     */
    private AudioItem getTrackAt(int index)
    {
        AudioItem trackItem = null;

        if ( playlist != null )
        {
            if ( playlist.isValidIndex(index) )
            {
                trackItem = playlist.getItem(index);
            }
        }
        return trackItem;
    }

    /**
     * statusText is stored even when no title view exists yet, so the text still reaches instance
     * state and the no_track comparisons elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( titleView == null )
            titleView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.track_title);

        if ( titleView != null )
            titleView.setText(title);
    }

    private void setTotalTimeText(String text)
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById(com.dramelix.rebotaremix.R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist and an item at position
     * must exist, the item must not be a live stream, and a ringtone also needs telephony. Each
     * failure shows a long toast naming the sound type. On success SetRingtoneService gets the
     * item, the asset folder and the RingtoneManager type, and reports back through the broadcasts
     * that SetRingtoneReceiver listens for.
     */
    private void setRingtoneOfType(int position, int type)
    {
        String cardState = Environment.getExternalStorageState();

        if ( !Environment.MEDIA_MOUNTED.equals(cardState) )
        {
            Toast.makeText(this, getString(com.dramelix.rebotaremix.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null )
        {
            AudioItem selectedItem = getTrackAt(position);

            if ( selectedItem != null )
            {
                if ( selectedItem.type.isLiveStream() )
                {
                    Toast.makeText(this, getString(com.dramelix.rebotaremix.R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else
                if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                else
                {
                    Intent svc = new Intent(this, com.dramelix.rebotaremix.SetRingtoneService.class);

                    svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svc);
                }
            }
            else
                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch ( type )
        {
            case RingtoneManager.TYPE_ALARM:
                label = getString(com.dramelix.rebotaremix.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.dramelix.rebotaremix.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.dramelix.rebotaremix.R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager service.
     * The builder here carries only the save path, source, stored modes and activity class, and it
     * is published as the manager's current playlist before the service starts.
     * SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent svc = new Intent("com.dramelix.rebotaremix.Audio552622.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), com.dramelix.rebotaremix.Audio552622_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.savePath = "Audio552622/playlist_995176_683406_552622";
        builder.source =
            Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        com.dramelix.rebotaremix.Audio552622_PlaylistManager.setCurrentPlaylist(
            builder.build());
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID",
            com.dramelix.rebotaremix.R.array.Audio552622_track_files);
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID",
            com.dramelix.rebotaremix.R.array.Audio552622_track_titles);
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.dramelix.rebotaremix.R.array.Audio552622_track_descriptions);
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.dramelix.rebotaremix.R.array.Audio552622_track_types);
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552622_playlist.json");
        svc.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * list index that savePlaybackState stored. With a service present it uses a pending auto-play
     * track first, or else a pending refresh, and starts playback only when the service is stopped
     * or paused on another playlist, so playback already running on this list goes on.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }
        if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist,
                com.dramelix.rebotaremix.R.layout.audio_list_row_audio552622);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position:

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // listIndex defaults to 0, so a first launch starts at the top.
        if ( prefs != null )
        {
            int lastListIndex = prefs.getInt("listIndex", 0);

            if ( layoutManager != null )
                layoutManager.scrollToPosition(lastListIndex);
        }

        if ( playlist != null && audioService != null )
        {
            if ( pendingAutoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
                    playTrackAt(pendingAutoPlayTrack);
                // -1 clears the pending track.
                pendingAutoPlayTrack = -1;
                // Cleared too, so a pending refresh does not start track 0 right after the
                // auto-play track.
                needsPlaylistRefresh = false;
            }
            else
            if ( needsPlaylistRefresh )
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
                    playTrackAt(0);
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Marks position as current, then, if the adapter has an item there and a service exists,
     * hands the playlist over and sends the service its play action with TRACK_INDEX. Without a
     * service nothing plays, though the playlist index has already moved.
     */
    private void playTrackAt(int position)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(position) : null);

        if ( selectedItem != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                intent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                titleView = null;

                // Unbound, the same play intent is used for binding, and onServiceConnected
                // refreshes the controls later; when bound they are refreshed now.
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackControls();
            }
        }
    }

    /**
     * Writes to this activity's private preferences, not to getPrefs. listIndex is the first fully
     * visible row, with -1 (no such row) stored as 0, and it is followed by the playlist's player
     * state and current index. refreshAdapter reads listIndex back.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            // Persist data about the current track and list view position.

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt("listIndex", listIndex);
                    if ( playlist != null )
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, kept apart from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dramelix.rebotaremix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preferences take priority and default to SEQUENTIAL. valueOf throws
     * IllegalArgumentException on a stored name that is not a ShuffleMode constant, and never
     * returns null. The playlist and service fallbacks are reached only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else
            if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Mirrors getShuffleMode for REPEAT_MODE, with OFF as the default and the same valueOf
     * behaviour on a name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else
            if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * SHUFFLE only recolours to activeColor and keeps whatever drawable is set. SEQUENTIAL and any
     * other mode reset the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);

        if ( shuffleView != null )
        {
            switch ( mode )
            {
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(com.dramelix.rebotaremix.R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist is published as the manager's current one before the service starts, because
     * the intent carries only the file name; the SAVE action then writes that playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dramelix.rebotaremix.Audio552622.PlaylistManager.action.SAVE",
            null, this, com.dramelix.rebotaremix.Audio552622_PlaylistManager.class);
        intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552622_playlist.json");
        com.dramelix.rebotaremix.Audio552622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track and state
    // when the service is already playing an equivalent playlist.
    private void transferServiceState(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist serviceOldPlaylist = audioService.getPlaylist();

            if ( serviceOldPlaylist != null )
            {
                // Callers assign the new list to playlist before calling, so equalsPlaylist
                // compares the service's list with newPlaylist. An equal list needs no index
                // mapping.
                Playlist.prepareComparison();

                if ( !serviceOldPlaylist.equalsPlaylist(playlist) )
                {
                    // A service list that is not the same playlist is left untouched: the method
                    // returns before any handover.
                    if ( !serviceOldPlaylist.isSamePlaylist(newPlaylist) )
                        return;

                    int currentTrack = serviceOldPlaylist.getCurrentIndex();

                    // The service's old index is kept only while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item, then by URL. Example: old index 2 still matching the current item sets
                    // index 2 on the new list. A stale index makes a current item now at 5 give 5.
                    if ( currentTrack == -1 || !AudioItem.areSameTrack(serviceOldPlaylist.getItem(currentTrack),
                        audioService.getCurrentItem()) )
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();

                        if ( selectedItem != null )
                        {
                            currentTrack = newPlaylist.indexOf(selectedItem);
                            if ( currentTrack == -1 )
                                currentTrack = newPlaylist.indexOf(selectedItem.url);
                        }
                        else
                            currentTrack = -1;
                    }
                    if ( newPlaylist.isValidIndex(currentTrack) )
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list at all.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist. The retry count is reset, but
            // the resume setting is not touched here.
            audioService.setPlaylist(newPlaylist);
            // With no previous service list, the new one is handed over as is.
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The test that controls, seeking, the play and pause buttons and every receiver update depend
     * on. It needs both objects, and isSamePlaylist must match.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean flag;

        if ( audioService != null && playlist != null )
            flag = playlist.isSamePlaylist(audioService.getPlaylist());
        else
            flag = false;
        return flag;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative indices are ignored; any other index goes to playTrackAt, which checks it against
     * the adapter.
     */
    @Override
    public final void onItemClick(int index)
    {
        if ( index < 0 )
            return;

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass, and
        // every handled group returns true.
        int position = menuItem.getItemId();

        if ( position != -1 )
        {
            Intent intent = null;
            int type = menuItem.getGroupId();

            switch ( type )
            {
                // Download then play: a PendingIntent for AudioService's PLAY action, carrying the
                // track, playlist id, manager prefix and title, is given to the downloader as the
                // auto-play intent. A second PendingIntent that reloads the playlist JSON rides
                // inside the play intent. Each PendingIntent gets its own IdGenerator request
                // code, so neither replaces the other.
                case CACHE_TRACK_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
                        {
                            int autoPlayId = IdGenerator.next();
                            Playlist curPlaylist = playlist;
                            String selectedTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.dramelix.rebotaremix.audio.action.PLAY",
                                null, this, com.dramelix.rebotaremix.AudioService.class);

                            playIntent.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                            if ( curPlaylist != null )
                                playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID", curPlaylist.id);
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_MANAGER_PREFIX",
                                com.dramelix.rebotaremix.Audio552622_PlaylistManager.getActionPrefix());
                            if ( selectedTitle != null && !selectedTitle.isEmpty() )
                                playIntent.putExtra("com.dramelix.rebotaremix.extra.TITLE", selectedTitle);

                            // Load the current playlist after playing the file.

                            Intent playlistIntent = com.dramelix.rebotaremix.Audio552622_PlaylistManager.createLoadIntent(this,
                                    "Audio552622_playlist.json");
                            playIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId,
                                playIntent, 0);

                            if ( pendingIntent != null )
                            {
                                // A bound cache service takes the download call directly;
                                // otherwise the same request goes as a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if ( cacheService != null )
                                {
                                    cacheService.downloadFile(selectedItem.url,
                                        false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent svc = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), com.dramelix.rebotaremix.AudioCacheService.class);

                                    svc.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", selectedItem.url);
                                    svc.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", true);
                                    svc.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(svc);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only, with no auto-play, under the same downloadable and
                // non-live-stream checks.
                case CACHE_TRACK_HERE_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.requestDownload(selectedItem.url);
                            }
                            else
                            {
                                Intent svc = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), com.dramelix.rebotaremix.AudioCacheService.class);

                                svc.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", selectedItem.url);
                                svc.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    break;
                // Deletes the cached file for any item, downloadable or not, directly or through a
                // DELETE intent.
                case DELETE_FROM_CACHE_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ( selectedItem != null )
                        {
                            if ( cacheService != null )
                                cacheService.deleteCachedFile(selectedItem.url);
                            else
                            {
                                Intent svc = new Intent("com.dramelix.rebotaremix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), com.dramelix.rebotaremix.AudioCacheService.class);

                                svc.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", selectedItem.url);
                                startService(svc);
                            }
                        }
                    }
                    break;
                // Only cancels the item's download, and only when the cache service is bound.
                case STREAM_FROM_CACHE_GROUP:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ( selectedItem != null )
                            cacheService.cancelDownload(selectedItem.url);
                    }
                    break;
                // The write-settings grant is checked first. Without it the user is sent to the
                // system screen, and setRingtoneWithPermission runs later from onActivityResult
                // with the stored group and position.
                case RINGTONE_CONTEXT_MENU_GROUP:
                    if ( ringtoneEnabled )
                    {
                        if ( canWriteSettings() )
                            setRingtoneWithPermission(RINGTONE_CONTEXT_MENU_GROUP, position);
                        else
                            requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP, position);
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP:
                    if ( notificationSoundEnabled )
                    {
                        if ( canWriteSettings() )
                            setRingtoneWithPermission(NOTIFICATION_CONTEXT_MENU_GROUP, position);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU_GROUP, position);
                    }
                    break;
                case ALARM_CONTEXT_MENU_GROUP:
                    if ( alarmSoundEnabled )
                    {
                        if ( canWriteSettings() )
                            setRingtoneWithPermission(ALARM_CONTEXT_MENU_GROUP, position);
                        else
                            requestWriteSettingsPermission(ALARM_CONTEXT_MENU_GROUP, position);
                    }
                    break;
                // Share sends plain text through an ACTION_SEND chooser-less intent; a missing
                // item or playlist shows a toast instead, and intent stays null so nothing starts.
                case SHARE_CONTEXT_MENU_GROUP:
                    if ( shareEnabled )
                    {
                        if  ( playlist != null )
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if ( selectedItem != null )
                            {
                                String message = buildListeningText(selectedItem);

                                // An empty share text falls back to the theme colour's name.
                                if ( message.length() == 0 )
                                    message = getString(com.dramelix.rebotaremix.R.string.listening_to,
                                        ColorNameHelper.getColorName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        if ( intent != null )
                            startActivity(intent);
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog for that id
                // starts the metadata load, so the dialog lifecycle drives the fetch.
                case TRACK_INFO_CONTEXT_MENU_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ( selectedItem != null )
                        {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case PLAY_TRACK_GROUP:
                case SELECT_TRACK_GROUP:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind act only when the service plays this playlist and
                // position is its current index; otherwise pause and stop do nothing.
                case PAUSE_TRACK_GROUP:
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                        {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);

                            Intent svc = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(svc);
                        }
                    }
                    break;
                case STOP_TRACK_GROUP:
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                        {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);

                            Intent svc = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                            startService(svc);
                        }
                    }
                    break;
                case REWIND_TRACK_GROUP:
                    if ( audioService != null && playlist != null )
                    {
                        // samePlaylist is reused as a redraw flag: true when the service seeked to
                        // 0 or a cached progress was reset, so the list redraws only then.
                        // Rewinding a track that is not current only resets its cached progress.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if ( samePlaylist && playlist.isCurrentIndex(position) )
                        {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if ( cacheService != null )
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            samePlaylist = true;
                        }
                        else
                        if ( cacheService != null )
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            samePlaylist = true;
                        }
                        else
                            samePlaylist = false;
                        if ( samePlaylist )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.dramelix.rebotaremix.R.string.Audio552622_activity_title);

        // The music controls are inflated from a stub, and a null result hides it. This must run
        // before the button lookups below, which find views inside the inflated layout.
        ViewStub stub = (ViewStub)findViewById(com.dramelix.rebotaremix.R.id.music_controls);

        if ( stub != null )
        {
            stub.setLayoutResource(com.dramelix.rebotaremix.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            if ( inflated == null )
                stub.setVisibility(View.GONE);
        }
        if ( playButton == null )
            playButton = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.prev);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.next);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.indicator_shuffle);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.dramelix.rebotaremix.R.id.indicator_repeat);
        if ( button != null )
            button.setOnClickListener(this);
        // The cast and calls are unguarded, so the content layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(com.dramelix.rebotaremix.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        if ( appNameResId == -1 )
            appNameResId = ColorNameHelper.getAccentColor(this);

        boolean trackInfoPending = false;

        // Restores the dialog and title state written by onSaveInstanceState, using the same keys.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoPending is true when a track-info request was in flight before the restart.
            trackInfoPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were launched by an Intent with extras, let's get them:

        Intent startingIntent = getIntent();

        // Consumed by refreshAdapter or by the service connection, whichever sees both a playlist
        // and a service first.
        if ( startingIntent != null )
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

        needsPlaylistRefresh = false;

        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // JSON, and expanded if that load fails. A fixed one is built synchronously from the
        // resource arrays and shown at once.
        if ( !com.dramelix.rebotaremix.Audio552622_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, com.dramelix.rebotaremix.R.array.Audio552622_track_types,
                com.dramelix.rebotaremix.R.array.Audio552622_track_files);
            if ( playlistExpandable )
            {
                // Load the saved playlist; if it can't be loaded, it gets expanded.

                needRefreshAction = true;
                // maxAge is 0 while a track-info dialog is showing or pending, otherwise 86400000
                // ms (24 hours).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.savePath = "Audio552622/playlist_995176_683406_552622";
                builder = builder.fromResources(this, com.dramelix.rebotaremix.R.array.Audio552622_track_files,
                com.dramelix.rebotaremix.R.array.Audio552622_track_titles,
                com.dramelix.rebotaremix.R.array.Audio552622_track_descriptions,
                com.dramelix.rebotaremix.R.array.Audio552622_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // Playlist loading is already in progress.

            if ( savedInstanceState == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.dramelix.rebotaremix.R.array.Audio552622_track_types,
                    com.dramelix.rebotaremix.R.array.Audio552622_track_files);
            // While a load is already in progress, a fresh start recomputes expandability and a
            // restored one keeps the saved flags. The spinner starts if the manager is expanding,
            // and the playlist arrives through the broadcast.
            if ( com.dramelix.rebotaremix.Audio552622_PlaylistManager.isExpanding(this) )
                startRefreshProgress();
        }

        // Volume buttons adjust media volume, not ringtone volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Makes the hardware volume keys adjust media volume on this screen, as the comment above
        // says, before the ad layout is loaded.
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.dramelix.rebotaremix.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null )
            displayRotation = display.getRotation();
        // Passing -1 uses theme colours until a palette swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.dramelix.rebotaremix.R.string.Audio552622_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.dramelix.rebotaremix.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // True only when ThemeChecker reports the "material" theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            int viewId = view.getId();

            // Play hands over the playlist and plays its current index, or index 0 without a
            // playlist. Nothing happens while no service is connected.
            if ( viewId == com.dramelix.rebotaremix.R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent svc = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    svc.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(svc);
                }
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.prev )
            {
                // Previous and next go through the service when it plays this playlist. Otherwise
                // only the local index moves and the rows redraw, and nothing starts playing.
                if ( isPlayingThisPlaylist() )
                {
                    Intent svc = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                    startService(svc);
                }
                else
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent svc = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                    startService(svc);
                }
                else
                if ( playlist != null )
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, com.dramelix.rebotaremix.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE with a toast; SHUFFLE reshuffles through
                // setShuffleMode.
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dramelix.rebotaremix.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dramelix.rebotaremix.R.string.audio_shuffle_is_off));
            }
            else
            if ( viewId == com.dramelix.rebotaremix.R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch ( repeatMode )
                {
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
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu. Each entry uses the row position as its item id. A null
        // item gets the generic header and the sound entries but no track-info entry, and the
        // ringtone entry needs telephony too.
        if ( playlist == null || !playlist.isValidIndex(position) )
            return;

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(com.dramelix.rebotaremix.R.string.audio_context_menu_title);
        if ( ringtoneEnabled && hasTelephony() )
            menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_ringtone);
        if ( notificationSoundEnabled )
            menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, Menu.NONE,
                com.dramelix.rebotaremix.R.string.audio_context_menu_notification_sound);
        if ( alarmSoundEnabled )
            menu.add(ALARM_CONTEXT_MENU_GROUP, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_alarm_sound);
        if ( shareEnabled )
            menu.add(SHARE_CONTEXT_MENU_GROUP, position, Menu.NONE, com.dramelix.rebotaremix.R.string.audio_context_menu_share);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen. The grant is re-checked with
        // canWriteSettings rather than read from resultCode, and a missing grant drops the pending
        // request.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 && pendingTrackPosition != -1 )
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
            }
            else
                pendingRequestCode = pendingTrackPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int popColor, int lightVibrantColor)
    {
        // -1 means no pop colour, which leaves the controls background alone. A lightVibrantColor
        // of -1 makes applyToolbarColors fall back to theme colours.
        if ( popColor != -1 )
        {
            toolbarColor = popColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(com.dramelix.rebotaremix.R.id.music_controls);

            if ( controlsLayout != null )
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(lightVibrantColor);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is inflated once per created dialog and filled by onPrepareDialog
                // on each show. OK or cancel clears showingTrackInfo, so the next
                // onSaveInstanceState stores false.
                trackInfoView = LayoutInflater.from(this).inflate(
                    com.dramelix.rebotaremix.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.dramelix.rebotaremix.R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.dramelix.rebotaremix.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the in-flight task and removes the dialog, so the next
                // showDialog creates it again. With no task in flight it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.dramelix.rebotaremix.R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if  ( shareMenuEnabled )
        {
            MenuItem shareItem = menu.findItem(com.dramelix.rebotaremix.R.id.share);

            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dramelix.rebotaremix.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(com.dramelix.rebotaremix.R.id.share);
        // The refresh item stays only when needRefreshAction is set, and a deferred spinner
        // request is replayed once refreshMenuItem exists. Otherwise refreshMenuItem is null, so
        // startRefreshProgress only records the flag.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(com.dramelix.rebotaremix.R.id.refresh);
            if ( progressWhenReady )
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.dramelix.rebotaremix.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        if ( currentLoadTask != null )
        {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.dramelix.rebotaremix.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            // Only shows a toast; the list does not scroll.
            case com.dramelix.rebotaremix.R.id.goto_current_track:
                Toast.makeText(Audio552622.this, com.dramelix.rebotaremix.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.dramelix.rebotaremix.R.id.refresh:
            {
                // Save both the list view scroll position and the current playlist position in shared preferences:

                savePlaybackState();
                // The list position is saved first, so refreshAdapter scrolls back to it once the
                // expanded playlist arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.dramelix.rebotaremix.R.id.share:
            {
                String message = "";

                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, plus the URL of a linkable current item. Otherwise it uses the
                // activity's current track, and finally the theme colour's name.
                if ( audioService != null && audioService.isPrepared() )
                {
                    // Share text prefers the service's now-playing text, as the comment above
                    // describes.
                    String title = audioService.getNowPlayingText();

                    if ( title != null && title.length() > 0 && !title.equals(getString(com.dramelix.rebotaremix.R.string.no_track)) )
                        message = getString(com.dramelix.rebotaremix.R.string.listening_to, title);
                    AudioItem selectedItem = audioService.getCurrentItem();

                    if ( selectedItem != null && selectedItem.hasLink() )
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += selectedItem.url;
                    }
                }
                else
                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    message = buildListeningText(playlist.getCurrentItem());
                if ( message.length() == 0 )
                    message = getString(com.dramelix.rebotaremix.R.string.listening_to,
                        ColorNameHelper.getColorName(this, appNameResId));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;
            }
            case com.dramelix.rebotaremix.R.id.repeat_mode_all:
                // The repeat items are marked handled only with a playlist, so without one they
                // also reach the superclass.
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.dramelix.rebotaremix.R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.dramelix.rebotaremix.R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.dramelix.rebotaremix.R.id.shuffle_mode_off:
                // The shuffle items do not set handled, so the superclass also sees them after the
                // mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.dramelix.rebotaremix.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.dramelix.rebotaremix.R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(svc);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Anything not handled here, including the ids above left unhandled, goes to the
        // superclass.
        if ( !handled )
        {
            if ( super.onOptionsItemSelected(item) )
                handled = true;
            else
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and current track are saved each time the screen leaves the
        // foreground, so the next refreshAdapter can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every show of a managed dialog. For TRACK_INFO it fills the title, then shows or
        // hides each heading, line and text trio, depending on whether its string is non-empty.
        // Nothing is filled unless showingTrackInfo is set.
        if ( id == DIALOG_TRACK_INFO )
        {
            String titleText;

            if ( showingTrackInfo )
            {
                if ( trackInfoView != null )
                {
                    TextView text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.title_text);

                    if ( text != null )
                    {
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(com.dramelix.rebotaremix.R.string.track_has_no_title);
                        text.setText(titleText);
                    }

                    // Artist:

                    View headingView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_line);

                    text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( text != null )
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( text != null )
                            text.setVisibility(View.GONE);
                    }

                    // Album:

                    headingView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( text != null )
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( text != null )
                            text.setVisibility(View.GONE);
                    }

                    // Year:

                    headingView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( text != null )
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( text != null )
                            text.setVisibility(View.GONE);
                    }

                    // Shout cast info:

                    headingView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( text != null )
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( text != null )
                            text.setVisibility(View.GONE);
                    }

                    // Description:

                    headingView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_heading);
                    line = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( text != null )
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Make sure the View's scroll position is updated after it lays out:

                            final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.scrollview));

                            if ( scrollView != null )
                            {
                                // Posting defers scrollTo until the description has been laid out,
                                // so a restored offset such as 300 pixels is applied to measured
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( text != null )
                            text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            // Live streams fetch Shoutcast metadata unless the URL last failed, in which case the
            // dialog opens without stream info. Error codes -3 and -1 record the URL in
            // lastBadUrl; other errors do not.
            final AudioItem item = pendingItem;

            if ( item != null )
            {
                if (item.type.isLiveStream())
                {
                    if ( isNewUrl(item.url) )
                    {
                        pendingItem = item;

                        MetadataLoadTask.ItemListener callback = new MetadataLoadTask.ItemListener() {

                            @Override
                            public final void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                            @Override public final void onError(String url, int code) { if ( code == -3 || code == -1 ) lastBadUrl = url; }
                        };

                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        currentLoadTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    // Other items load file metadata: assets through AssetInfoTask, everything
                    // else through NetworkMetadataTask. Both callbacks end in showTrackInfo with
                    // empty Shoutcast info.
                    pendingItem = item;

                    LoadCallback callback = new LoadCallback() {

                        @Override
                        public final void onTrackInfoLoaded(TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    if ( item.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentLoadTask = task;

                        // Load the file's metadata:

                        try
                        {
                            String trackName = item.url;
                            String assetFolder = playlist.assetFolder;
                            // Example: folder "sounds" and track "a.mp3" open "sounds/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String assetName = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + trackName : trackName;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        }
                        catch ( IOException e )
                        {
                            // An asset that cannot be opened ends the request: the pending state
                            // is cleared, the progress dialog is removed and a toast names the
                            // track.
                            e.printStackTrace();
                            currentLoadTask = null;
                            pendingItem = null;
                            if ( mainHandler != null )
                            {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio552622.this,
                                            getString(com.dramelix.rebotaremix.R.string.unable_to_get_track_info, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // Returns so that the asset path never falls through to
                        // NetworkMetadataTask.
                        return;
                    }

                    NetworkMetadataTask task = new NetworkMetadataTask(callback);
                    currentLoadTask = task;
                    task.execute(new String[] { item.url });
                }
            }
            else
            {
                // Without a pending item, the progress dialog is removed and a toast reports that
                // no track info is available.
                if ( mainHandler != null )
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio552622.this,
                                com.dramelix.rebotaremix.R.string.unable_to_get_current_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
        // shows the same state as the icons.
        MenuItem item = menu.findItem(com.dramelix.rebotaremix.R.id.shuffle_mode);

        if ( item != null )
        {
            SubMenu shuffleSubMenu = item.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.dramelix.rebotaremix.R.id.shuffle_mode_off :
                    com.dramelix.rebotaremix.R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);

                if ( shuffleItem != null )
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.dramelix.rebotaremix.R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if ( repeatSubMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = com.dramelix.rebotaremix.R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ALL_TRACKS:
                        itemId = com.dramelix.rebotaremix.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = com.dramelix.rebotaremix.R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repItem = repeatSubMenu.findItem(itemId);

                if (repItem != null)
                    repItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the context-menu group that asked, and pendingTrackPosition holds the track
     * position. An empty grantResults array, as delivered when the request is interrupted, counts
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode )
        {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CONTEXT_MENU_GROUP:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingRequestCode = pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only for expandable playlists: an EXPANDED status re-expands, SAVED reloads with a
        // 24-hour maximum age, and any other status does nothing.
        if ( playlistExpandable )
        {
            AdHelper.refresh();

            PlaylistStatus status = com.dramelix.rebotaremix.Audio552622_PlaylistManager.readStatus(this);

            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework keeps state for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys must match those onCreate reads. The scroll offset is captured only while the
        // info dialog is showing, so otherwise onCreate falls back to 0.
        if ( pendingItem != null )
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(com.dramelix.rebotaremix.R.id.scrollview);

            if ( scrollView != null )
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action once per start cycle; bindRequested blocks a second bind
        // before the connection arrives. onStop unbinds and resets both flags.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;

            Intent intent = new Intent("com.dramelix.rebotaremix.audio.action.START",
                null, this, com.dramelix.rebotaremix.AudioService.class);

            intent.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if ( audioReceiver == null )
        {
            // Each receiver is registered with the local broadcast manager only when its field is
            // null, and onStop unregisters and nulls it, so registrations stay paired.
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.broadcast.STATE_CHANGED");

            filter.addAction("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dramelix.rebotaremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if  ( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dramelix.rebotaremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs last with whatever service reference is held; onServiceConnected refreshes again
        // when the connection arrives.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if ( playlistExpandable && !com.dramelix.rebotaremix.Audio552622_PlaylistManager.isSaving(this) )
            savePlaylist();

        // A running cache sync is cancelled, so onPostExecute skips the redraw.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ( serviceBound || bindRequested )
        {
            // Pairs with the bind in onStart, even one whose connection has not arrived yet;
            // resetting bindRequested lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again, and any spinner or
        // deferred spinner request is cleared.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.dramelix.rebotaremix.R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * carries the state name, and valueOf throws on a missing or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
                return;

            if ( "com.dramelix.rebotaremix.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra("com.dramelix.rebotaremix.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch ( state )
                {
                    // Preparing puts the service's now-playing text in the title, shows the pause
                    // button and resets the bar and label to 0.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ( progressBlinker != null )
                            progressBlinker.start();
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Stopped resets the bar and label. A real title is blanked, while the
                    // no_track placeholder stays.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById(com.dramelix.rebotaremix.R.id.seekbar);
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if ( statusText != null && !statusText.equals(getString(com.dramelix.rebotaremix.R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            if ( "com.dramelix.rebotaremix.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    // The SEEK_POSITION extra defaults to 0 when missing; nothing changes while no
                    // seek bar is cached.
                    int timeValue = intent.getIntExtra("com.dramelix.rebotaremix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(timeValue);
                    setCurrentTimeText(TimeFormatter.format(timeValue));
                }
            }
            else
            if ( "com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String message = intent.getStringExtra("com.dramelix.rebotaremix.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. While the service is stopped and
                // a real title is showing, the new text is blanked instead.
                if ( message == null || message.length() == 0 )
                    message = getString(com.dramelix.rebotaremix.R.string.no_track);
                else
                if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(com.dramelix.rebotaremix.R.string.no_track)) )
                    message = "";
                setTrackTitle(message);
            }
            else
            if ( "com.dramelix.rebotaremix.broadcast.ERROR".equals(action) )
            {
                // Errors reuse the title slot; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE");
                if ( errorMessage != null )
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * samePlaylist is computed against the old list before the swap. It is true when a service
     * exists and either has no playlist or holds one that isSamePlaylist matches; it is false
     * without a service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist;

            if ( "com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                samePlaylist = !(audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = com.dramelix.rebotaremix.Audio552622_PlaylistManager.
                    getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    // The manager's current playlist is adopted with the stored modes, handed over
                    // through transferServiceState, shown, and saved. When samePlaylist held, the
                    // service also gets the new list directly, which covers the case where
                    // transferServiceState returned early.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferServiceState(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the result so that the Application context remains current.

                    savePlaylist();
                    if ( samePlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackControls();
                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if ( progressBlinker != null )
                                progressBlinker.start();
                        }
                    }
                }
            }
            else
            if ( "com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // A playlist that could not be loaded is rebuilt from resources through
                // expandPlaylist.
                expandPlaylist();
            }
            else
            if ( "com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request already asked for saving. The spinner stops even when the manager
                // has no playlist.
                samePlaylist = !(audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = com.dramelix.rebotaremix.Audio552622_PlaylistManager.getCurrentPlaylist();

                if  ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferServiceState(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( samePlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            }
            else
            if ( "com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // do nothing.
            }
            else
            if ( "com.dramelix.rebotaremix.Audio552622.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusCode = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS");

                if ( statusCode != null )
                {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING needs handling,
                    // and it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ( "com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else
            if ( "com.dramelix.rebotaremix.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }
}
