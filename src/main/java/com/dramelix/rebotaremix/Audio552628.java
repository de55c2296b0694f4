/*
 * Shows a list of audio tracks and, from each row's context menu, a dialog with the track's tags
 * or a live stream's stats. The playlist is built here from resource arrays, or, when those can be
 * expanded, comes from Audio552628_PlaylistManager, which is started with LOAD and whose
 * broadcasts PlaylistManagerReceiver hears between onStart and onStop. Choosing Track info stores
 * the item in pendingTrackItem and shows a progress dialog. Its onPrepareDialog starts one of
 * three loaders by track kind, and the nested callbacks fill the trackInfo fields, remove the
 * progress dialog and show DIALOG_TRACK_INFO, whose onPrepareDialog writes those fields into its
 * view.
 */
package com.dramelix.rebotaremix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Audio552628 extends AndromoActivity implements PlaylistAdapter.ItemContextMenuListener {
    /**
     * Ids for the managed dialogs. removeDialog discards one, so the next showDialog builds it
     * again in onCreateDialog before onPrepareDialog fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Null until the playlist is built from resources or received from the manager. The context
     * menu adds its Track info entry only once this is set.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * The item chosen for Track info. The progress dialog's onPrepareDialog reads it, and
     * clearTrackInfo forgets it.
     */
    private AudioItem pendingTrackItem;
    /**
     * The loader now running, if any, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    private AudioInfoTask infoTask;
    private View trackInfoView;
    /**
     * Scroll offset applied when the info dialog is prepared. updateTrackInfo resets it to 0.
     */
    private int trackInfoScrollY;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it, the main one.
     */
    private final Handler uiHandler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last live stream whose stats could not be read; Track info skips the fetch for it.
     */
    volatile String lastUrl;

    /**
     * Text for the info dialog, set by the callbacks just before showDialog. A null or empty value
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the info dialog is shown, and cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio552628_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Until setPlaylist is called, by the else branch below or by the receiver, the adapter is
        // given no playlist. The activity is passed as the listener whose onCreateItemContextMenu
        // builds each row's menu.
        recyclerView.setAdapter(new PlaylistAdapter(this, null, this, null, R.layout.audio_list_row_audio552628));

        // Expandable track arrays are loaded through the manager service. Otherwise the playlist
        // is built here at once from the four resource arrays.
        if(Playlist.isExpandable(this, R.array.Audio552628_track_types, R.array.Audio552628_track_files)) {
            // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which expands.
            if(!Audio552628_PlaylistManager.isLoading(this)) {
                // Reached only when no load is running, so a second onCreate while one is in
                // progress starts no new LOAD.
                Intent intent = new Intent("com.dramelix.rebotaremix.Audio552628.PlaylistManager.action.LOAD", null, this, Audio552628_PlaylistManager.class);
                intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552628_playlist.json");
                // 86400000 ms is 24 hours, sent as the maximum age along with the file name.
                intent.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                startService(intent);
            }
        } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this).fromResources(this,
                    R.array.Audio552628_track_files, R.array.Audio552628_track_titles,
                    R.array.Audio552628_track_descriptions, R.array.Audio552628_track_types);
            // getClass() gives the runtime class, so the name recorded is that of the activity
            // actually running.
            builder.activityClassName = getClass().getName();
            playlist = builder.build();
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver each time, since onStop drops the last one.
        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dramelix.rebotaremix.Audio552628.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.dramelix.rebotaremix.Audio552628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.dramelix.rebotaremix.Audio552628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // An intent matches only if each of its categories is in the filter, so broadcasts tagged
        // with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart. Playlist broadcasts sent while the activity is
        // stopped are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The running loader is cancelled and dropped as the activity goes away, since its
        // callback holds a reference to this activity.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With no playlist yet, or a position outside it, the menu gets neither a header nor an
        // item.
        if(playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks the Track info entry, and the item id carries the row position, which
            // onContextItemSelected reads back.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getGroupId() == 6) {
            // The item id is the playlist position stored by onCreateItemContextMenu.
            pendingTrackItem = playlist.getItem(item.getItemId());
            // Loading starts in onPrepareDialog for this dialog, not here.
            showDialog(DIALOG_GETTING_TRACK_INFO);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill the same view before each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear the showing flag.
                DialogInterface.OnClickListener okListener = (dialog, which) -> showingTrackInfo = false;

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(dialog -> showingTrackInfo = false)
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next Track info
                // builds and prepares a fresh one, which starts a new load.
                progressDialog.setOnCancelListener(dialog -> {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // A null or empty title falls back to the no-title string.
        if(id == DIALOG_TRACK_INFO) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section's heading, line and text are shown only when its value is not empty.
            int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            // Rows of values match rows of sections: artist, album, year, shoutcast, description.
            // An empty year, for example, hides the year heading, line and text.
            String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            for(int i = 0; i < sections.length; i++) {
                int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
                for(int viewId : sections[i]) {
                    trackInfoView.findViewById(viewId).setVisibility(visibility);
                }
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(values[i]);
            }
            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so the saved offset is applied after the dialog view has been laid out.
            scroller.post(() -> scroller.scrollTo(0, trackInfoScrollY));
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Read once here, since the callbacks below clear pendingTrackItem.
            final AudioItem item = pendingTrackItem;

            // With no pending item, the failure toast is shown. Posting defers removing this
            // dialog until onPrepareDialog has returned.
            if(item == null) {
                uiHandler.post(new RemoveTrackInfoDialogRunnable(this));
            } else if(item.type.isLiveStream()) {
                // A stream recorded in lastUrl skips the fetch and shows only its title and
                // description.
                if(!item.url.equals(lastUrl)) {
                    MetadataLoadTask task = new MetadataLoadTask(new ShoutcastLoadCallback(this, item));
                    infoTask = task;
                    task.execute(item.url);
                } else {
                    setShoutcastInfo(item, ShoutcastInfo.empty());
                }
            } else if(item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadCallback(this, item));
                infoTask = task;
                // With folder "music" and url "a.mp3", the asset opened is "music/a.mp3". With a
                // null or empty folder, it is "a.mp3".
                String folder = playlist.assetFolder;
                try {
                    // openFd throws IOException when the asset cannot be opened as a descriptor.
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
                } catch(IOException e) {
                    // Nothing was started, so infoTask is dropped, and the dialog shows just the
                    // title and description.
                    infoTask = null;
                    uiHandler.post(new ShowTrackInfoRunnable(this, item));
                }
            } else {
                // Items that are neither live streams nor assets are passed by url to
                // NetworkMetadataTask.
                NetworkMetadataTask task = new NetworkMetadataTask(new TrackInfoLoadCallback(this, item));
                infoTask = task;
                task.execute(item.url);
            }
        }
    }

    /**
     * Shows the track-info dialog for a live stream; a null or empty info shows the title alone.
     */
    void setShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // Posting to uiHandler runs the dialog work on the main thread, whatever thread calls
        // this.
        clearTrackInfo();
        uiHandler.post(() -> {
            // The progress dialog is removed before the info dialog is shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            // The reference check against ShoutcastInfo.empty() catches the value passed for a url
            // in lastUrl.
            if(info != null && info != ShoutcastInfo.empty()) {
                String separator = System.getProperty("line.separator");
                if(info.getSongTitle().length() > 0) {
                    // With item title "Radio" and song title "Song", and "\n" as separator, the
                    // title becomes "Radio\n\nSong".
                    trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                }
                // Five lines: online or offline (any nonzero status counts as online), current and
                // unique listeners, peak, maximum, and bitrate.
                trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + separator + getString(R.string.metadata_bitrate, info.bitrate);
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // Streams have no tags, so only the description comes from the item.
            trackInfoDescription = item.description;
            updateTrackInfo();
            showingTrackInfo = true;
            // Removing the old dialog makes showDialog rebuild it, so onPrepareDialog fills it
            // with the values just set.
            prepareTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        });
    }

    /**
     * Forgets the finished loader and the chosen item, so a later cancel or onDestroy has nothing
     * to stop.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Makes the next info dialog open scrolled to the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Discards the built info dialog, so the next showDialog goes through onCreateDialog and then
     * onPrepareDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Receives the result of a metadata load for one AudioItem and forwards it to the activity.
     */
    static final class ShoutcastLoadCallback implements MetadataLoadTask.ItemListener {

        /**
         * The activity and the item the fetch was started for, fixed at construction.
         */
        final Audio552628 audio;
        final AudioItem item;

        ShoutcastLoadCallback(Audio552628 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
            audio.setShoutcastInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only error codes -3 and -1 record the url in lastUrl. All other codes are ignored.
            switch (errorCode) {
                case -3:
                case -1:
                    // The next Track info for this url skips the fetch (see onPrepareDialog).
                    audio.lastUrl = url;
                    break;
            }
        }
    }

    /**
     * Called when track info for item finishes loading. It replaces the getting-track-info dialog
     * with the track-info dialog, filled from the item and the loaded info.
     */
    static final class TrackInfoLoadCallback implements LoadCallback {

        final Audio552628 audio;
        final AudioItem item;

        TrackInfoLoadCallback(Audio552628 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // The progress dialog is removed, and clearTrackInfo forgets the finished loader and
            // item, before the fields are set.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.clearTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null result blanks the fields, so values from a previously shown track do not carry
            // over.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Only live streams fill the shoutcast section, so it is hidden here.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            // The flag and dialog preparation happen before showDialog, which displays it.
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track-info dialog with only the item's title and description. Artist, album, year
     * and shoutcast fields are left empty.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio552628 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio552628 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.clearTrackInfo();
            // Preparing before the fields are set is harmless, because the view is filled only in
            // onPrepareDialog during showDialog.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when track info cannot be fetched. It dismisses the getting-track-info dialog and shows a
     * long toast instead.
     */
    static final class RemoveTrackInfoDialogRunnable implements Runnable {

        final Audio552628 audio;

        RemoveTrackInfoDialogRunnable(Audio552628 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removing rather than dismissing means the next Track info builds a fresh progress
            // dialog, which starts its own load.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the manager's playlist when it is loaded or expanded, and expands one that could not
     * be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On NOT_LOADED, a playlist built with no resource arrays becomes the manager's
            // current one. The manager is then asked to EXPAND the four track arrays and save the
            // result under the same file name.
            if("com.dramelix.rebotaremix.Audio552628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio552628.this);
                builder.activityClassName = Audio552628.this.getClass().getName();
                Audio552628_PlaylistManager.setCurrentPlaylist(builder.build());
                Intent expand = new Intent("com.dramelix.rebotaremix.Audio552628.PlaylistManager.action.EXPAND", null, Audio552628.this, Audio552628_PlaylistManager.class);
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552628_track_files);
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552628_track_titles);
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552628_track_descriptions);
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552628_track_types);
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552628_playlist.json");
                expand.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if(Audio552628_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio552628_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }
}
