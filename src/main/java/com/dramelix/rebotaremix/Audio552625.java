/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and drives playback through a bound AudioService. onStart binds the
 * service and registers three local broadcast receivers, and onStop undoes both. On connection the
 * activity either adopts the service's playlist or hands its own to it. The playlist is built from
 * resource arrays or loaded and expanded by Audio552625_PlaylistManager, whose results come back
 * as PLAYLIST_* broadcasts. Long-press actions set a track as ringtone, notification or alarm
 * after permission checks, share it, show its info in managed dialogs, or drive cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, item-click and context-menu listener: onCreate passes it to the
 * control buttons, and refreshList passes it to the PlaylistAdapter.
 */
public class Audio552625
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabled = true;
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
	 * and onPrepareDialog fills it, both switching on these values.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private String statusText;
	private int toolbarColor;
	/**
	 * -1 means the accent color has not been read yet; onCreate fills it once from
	 * ColorNameHelper, and the share actions use it for their fallback text.
	 */
	int accentColor = -1;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold what the info dialog shows. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views and hides any empty section, and they survive
	 * recreation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Read by hasUrlChanged to decide whether a live stream's metadata must be fetched again;
	 * saved and restored with the instance state.
	 */
	volatile String lastUrl;
	/**
	 * Non-null while the info of this item is being fetched. onPrepareDialog starts the fetch from
	 * it, and it is saved as a Parcelable so that a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingTrackItem;
	AudioInfoTask infoTask;
	/**
	 * True from the moment showTrackInfo shows the dialog until OK or cancel closes it; onCreate
	 * uses it to pick the maximum age of the saved playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner was requested before the options menu existed, so that
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the options menu keeps the refresh item; it is true only when the playlist
	 * is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays; it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private boolean pendingAutoPlay;

	/**
	 * Keys in the activity's getPreferences file, written by savePlaybackState; refreshList reads
	 * KEY_LIST_INDEX back to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCache trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * -1 in both fields means no ringtone request is pending. While a request waits on a dialog,
	 * the system settings screen or a permission result, these hold the menu group (1 ringtone, 2
	 * notification, 3 alarm) and the track position.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so each later message replaces the text of the same
	 * object.
	 */
	private Toast toast = null;
	/**
	 * Start values only; applyToolbarColors replaces both. activeColor tints the controls and the
	 * enabled shuffle or repeat state, inactiveColor the disabled state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * The bound AudioService, used to find the playing state of the items in the list.
	 */
	private AudioService audioService;

	/**
	 * Indicates that we are connected to the AudioService object.
	 */
	private boolean boundToService = false;

	/**
	 * Indicates that we are waiting for a connection with the AudioService object.
	 */
	private boolean bindingService = false;

	/*
	 * Options shown in the long-press menu of a track and in the action bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * shareMenuEnabled controls only the share action of the options menu, while shareEnabled
	 * controls the share entry of the per-track context menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * This boolean determines the state of the blinker for the
	 * current time text field.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler used to post dialog updates to the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Index of a track to auto-play once the playlist is available.
	 */
	private int autoPlayIndex = -1;

	/**
	 * The connection with the AudioService object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on each successful bind, from onStart or from playTrack; it reconciles the local
		// playlist with the service's, then runs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; its get() result may be null, so
			// every use below checks audioService first.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			// bindingService is left true here; onStop clears both flags when it unbinds.
			boundToService = true;

			/*
			 * The seek bar must be enabled/disabled depending on
			 * whether a track is playing.
			 */
			refreshPlayerUi();

			// Start blinking if the track is paused
			if (audioService != null
					&& isPlayingCurrentPlaylist())
			{
				// Playback paused on this playlist is shown by blinking the current time, the same
				// rule the PLAYLIST_LOADED handler applies.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			/*
			 * See what playlist is being played and compare this to our
			 * playlist. If they are the same, use the service's playlist.
			 */
			if (playlist != null)
			{
				if (audioService != null)
				{
					// Three cases: the service holds a non-empty playlist equal to ours, so its
					// instance is adopted and the index and state are shared; it holds none or an
					// empty one, so ours is handed over; it holds a different non-empty playlist,
					// so nothing changes.
					Playlist pPlaylist = audioService.getPlaylist();
					if (pPlaylist != null && pPlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(pPlaylist))
						{
							playlist = pPlaylist;

							// Each time the playlist is handed over, the retry count and the
							// pending-resume flag are reset together, the same pair playTrack
							// resets.
							audioService.retryCount = 0;
							audioService.setResumePending(false);

							// The adapter must show the adopted instance too, or the list would
							// mark the current row from a stale copy.
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(pPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);

						audioService.retryCount = 0;
						audioService.setResumePending(false);
					}

					/*
					 * Play the track requested by the launching intent, if any, unless the service
					 * plays, or is paused on this playlist.
					 */
					if (autoPlayIndex >= 0)
					{
						// Auto-play never interrupts the service when it is playing, nor when it
						// is paused on this playlist. autoPlayIndex is consumed either way, so it
						// runs at most once; refreshList applies the same rule and whichever runs
						// first with both playlist and service consumes it.
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						{
							playTrack(autoPlayIndex);
						}
						autoPlayIndex = -1;
						pendingAutoPlay = false;
					}
					else
					{
						if (pendingAutoPlay)
						{
							playTrack(0);
							pendingAutoPlay = false;
						}
					}
				}
			}

			// The indicators are drawn from the saved preferences, which may differ from the modes
			// of an adopted service playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			boundToService = false;
		}
	};

	/**
	 * This is set to true if we are connected to an AudioCacheService
	 */
	private boolean cacheBound;

	/**
	 * The connection with the AudioCacheService object.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Same binder pattern as the player connection; the shown code never binds
			// cacheConnection itself.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The cache file is switched first and this activity's own cache file is then merged
			// into it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio552625_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// trackInfoLoader is dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * This BlinkController alternates the current time between visible
	 * and invisible while playback is paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for one item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; with an album "Best" it gives "Song (Best, Band, 1999)";
	 * only a year gives "Song (1999)". An item without a title contributes its url alone, and null
	 * gives an empty title. The result is always formatted through R.string.listening_to.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String title = "";
		if (audioItem != null)
		{
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				title = itemTitle;

				String album  = audioItem.album;
				boolean hasAlbum = (album != null && album.length() > 0);

				String artist = audioItem.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);

				String year = audioItem.year;
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, and the parts are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				// A titled item gets its url only when hasLink is true, after one space; an
				// untitled item uses its url whenever it is non-empty.
				if (audioItem.hasLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.url;
				}
			}
			else
			{
				String link = audioItem.url;
				if (link != null && link.length() > 0)
				{
					title = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * This is a Runnable which updates the seek bar to
	 * indicate the current position in the media file.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar gets -1 and the label shows
					// 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The Runnable is posted on the seek bar view; if onStop has nulled
						// seekBar, a queued run does nothing because of the null check above.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Checks WRITE_EXTERNAL_STORAGE first, then maps requestCode 1, 2, 3 to the ringtone,
	 * notification and alarm types and starts SetRingtoneService. The second parameter carries the
	 * track position; it is overwritten with a RingtoneManager type only inside the switch.
	 */
	private void setAsSound(int requestCode, int type)
	{
		// The position is kept in pendingPosition while the permission request or dialog is
		// pending. onRequestPermissionsResult reads it back.
		pendingRequestCode = requestCode;
		pendingPosition = type;

		// Check if we need permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Be polite: explain what we need this permission for.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio552625.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);

				return;
			}

			// Without a rationale the permission is requested at once, and the pending pair stays
			// set until onRequestPermissionsResult consumes and clears it.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// The switch passes pendingPosition, which at this point equals the position passed in as
		// the second parameter.
		switch (requestCode)
		{
		case 1:
			type = RingtoneManager.TYPE_RINGTONE;
			startSetRingtoneService(pendingPosition, type);
			break;
		case 2:
			type = RingtoneManager.TYPE_NOTIFICATION;
			startSetRingtoneService(pendingPosition, type);
			break;
		case 3:
			type = RingtoneManager.TYPE_ALARM;
			startSetRingtoneService(pendingPosition, type);
			break;
		}

		// Cleared after the service is started, so a later permission or activity result cannot
		// replay the request.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Starts the PlaylistManager to load the saved playlist.
	 * @param maxAgeMillis The maximum age, in milliseconds, of the saved
	 *                     playlist
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.dramelix.rebotaremix.Audio552625.PlaylistManager.action.LOAD", null, this,
				Audio552625_PlaylistManager.class);
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552625_playlist.json");
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to uiHandler. The
	 * handler is created in a field initializer, so it belongs to the thread that built the
	 * activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							// The progress dialog is removed before the info dialog is shown, so
							// the two never appear together.
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							String shoutcast = "";

							// ShoutcastInfo.empty() is compared by reference, so only that shared
							// instance counts as empty. Example: a song title "Live Set" gives the
							// item title, two line separators and then "Live Set".
							if (info != null && info != ShoutcastInfo.empty())
							{
								String nl = System.getProperty("line.separator");

								if (info.getSongTitle().length() > 0)
								{
									trackInfoTitle = item.title + nl + nl + info.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.title;
								}

								// Five lines joined by the system line separator: online or
								// offline (status 0 means offline), current and unique listeners,
								// peak, maximum and bitrate.
								shoutcast =
										getString(
												info.status != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline)
												+ nl + getString(
												R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners)
												+ nl + getString(
												R.string.metadata_peak_listeners,
												info.peakListeners)
												+ nl + getString(
												R.string.metadata_max_listeners,
												info.maxListeners)
												+ nl + getString(
												R.string.metadata_bitrate,
												info.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast = shoutcast;
							// Artist, album and year are emptied, so onPrepareDialog hides those
							// sections; only title, stream block and description can appear.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;

							// The scroll offset is reset before showingTrackInfo is set and
							// showDialog runs, so onPrepareDialog fills a new dialog from the top.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							hasUrlChanged(item.url);
						}
					});
		}
	}
	void clearTrackInfoTask() { infoTask = null; pendingTrackItem = null; }
	void updateTrackInfoFields() { trackInfoScrollY = 0; }
	void dismissTrackInfoPanel() { removeDialog(DIALOG_TRACK_INFO); }

	/**
	 * SHUFFLE only changes the tint to activeColor; SEQUENTIAL and any other value reset the
	 * drawable to the shuffle icon and tint it inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. The local one is
	 * shuffled whenever SHUFFLE is chosen; the service's one only when hasSameOrder reports an
	 * order different from the local playlist, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist sPlaylist = null;
		if (audioService != null)
		{
			sPlaylist = audioService.getPlaylist();
		}
		if (sPlaylist != null)
		{
			sPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needsShuffle = true;
				if (playlist != null)
				{
					needsShuffle = !sPlaylist.hasSameOrder(playlist);
				}

				if (needsShuffle)
				{
					sPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Persisted as the enum name under PLAYLIST_MODE in the getPreferences2 file;
		// getShuffleMode reads it back.
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown values show the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one
	 * icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
			default:
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/**
	 * The service is updated before the local playlist, the indicator and the REPEAT_MODE
	 * preference; the toast is skipped for null or empty text, as the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist;
	 * otherwise the play button is shown. Both views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = false;
		if (playing && isPlayingCurrentPlaylist())
		{
			showPause = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null url that differs from lastUrl. Example: lastUrl null and url "a"
	 * gives true; url null always gives false.
	 */
	private boolean hasUrlChanged(String url)
	{
		return (url != null && !url.equals(lastUrl));
	}

	/**
	 * Request permission to modify system settings.
	 * @param basis The basis of the request (ringtone, notification sound, alarm sound)
	 * @param position The position of the track in the playlist
	 */
	private void requestWriteSettingsPermission(final int basis, final int position)
	{
		// The pair is stored before the dialog, so onActivityResult for request code 50 can replay
		// setAsSound with the same group and position.
		pendingRequestCode = basis;
		pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Open the system screen for the write settings permission;
					// the result comes back in onActivityResult.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dramelix.rebotaremix"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Derives activeColor and inactiveColor and tints the player controls. With -1 and no toolbar
	 * theme, activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// -1 means "no explicit color": the active color is taken from the toolbar theme's primary
		// color.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				// Take the primary color from the toolbar theme.
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}

		// inactiveColor equals activeColor unless the toolbar theme supplies a derived inactive
		// color.
		inactiveColor = activeColor;
		int toolbarTextStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTextStyle != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTextStyle),
					activeColor);
		}

		ImageView playPause = (ImageView)findViewById(R.id.play);
		if (playPause != null)
		{
			playPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		playPause = (ImageView)findViewById(R.id.pause);
		if (playPause != null)
		{
			playPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView status = (TextView)findViewById(R.id.track_title);
		if (status != null)
		{
			status.setTextColor(activeColor);
		}
		status = (TextView)findViewById(R.id.time_current);
		if (status != null)
		{
			status.setTextColor(activeColor);
		}

		ImageView prevNext = (ImageView)findViewById(R.id.prev);
		if (prevNext != null)
		{
			prevNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		prevNext = (ImageView)findViewById(R.id.next);
		if (prevNext != null)
		{
			prevNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators are tinted inactive here whatever their mode;
		// updateShuffleIndicator and updateRepeatIndicator apply the mode tint.
		prevNext = (ImageView)findViewById(R.id.indicator_shuffle);
		if (prevNext != null)
		{
			prevNext.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		prevNext = (ImageView)findViewById(R.id.indicator_repeat);
		if (prevNext != null)
		{
			prevNext.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		status = (TextView)findViewById(R.id.time_total);
		if (status != null)
		{
			status.setTextColor(activeColor);
		}
	}

	/**
	 * Saves the specified audio file to disk so that it can be used as a ringtone, notification sound, or
	 * alarm sound.
	 * @param pos The position of the file in the playlist
	 * @param ringtoneType The RingtoneManager type of the sound
	 */
	private void startSetRingtoneService(int pos, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(pos))
				{
					item = playlist.getItem(pos);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item, the playlist's asset folder and the type travel to
							// SetRingtoneService as extras.
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetFolder);
							i.putExtra(
									"com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text displayed in the total time view.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the audio item at the given position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets the local playlist before the play intent, so TRACK_INDEX
				// refers to this playlist.
				audioService.setPlaylist(playlist);

				audioService.retryCount = 0;
				audioService.setResumePending(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				i.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", position);
				startService(i);

				// Look up the title view again on the next refresh.
				trackTitleView = null;

				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the UI; otherwise the UI is refreshed here.
				if (!boundToService)
				{
					bindingService = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Sets the text displayed in the current time view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the name of the sound type represented by {@code type}.
	 * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.matchesTheme(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * statusText is stored even when the view is missing; refreshPlayerUi compares it with the
	 * no_track text, and it is saved with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Hands a new builder-made playlist, with the saved modes and this class name, to the manager
	 * through setCurrentPlaylist, then sends EXPAND with the four resource array ids.
	 * PLAYLIST_EXPANDED or ERROR later hides the spinner shown at the end.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.dramelix.rebotaremix.Audio552625.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio552625_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.savePath = "Audio552625/playlist_995176_683406_552625";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio552625_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio552625_track_files);
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio552625_track_titles);
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio552625_track_descriptions);
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio552625_track_types);
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME", "Audio552625_playlist.json");
		i.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		showRefreshAction();
	}

	/**
	 * Shows the playlist in the list and plays a pending auto-play track.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio552625));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's private file, the same one savePlaybackState writes.
		// It is separate from the file used by getPreferences2.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// The same auto-play rule as onServiceConnected: play only when the service is
				// stopped, or paused on another playlist, then consume the index.
				if (autoPlayIndex >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else
				{
					if (pendingAutoPlay)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused()
									&& !samePlaylist))
						{
							// Play the first track
							playTrack(0);
						}
						pendingAutoPlay = false;
					}
				}
			}
		}
	}

	/**
	 * A file with a fixed name, unlike getPreferences, whose file is tied to the activity class;
	 * it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences(
				"com.dramelix.rebotaremix.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Gets the last saved repeat mode, falling back to the playlist's or
	 * the audio service's repeat mode.
	 * @return The repeat mode which was last set.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Gets the last saved shuffle mode, falling back to the playlist's or
	 * the audio service's shuffle mode.
	 * @return The shuffle mode which was last set.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible (-1), plus the
	 * player state name and current index when a playlist exists. commit writes synchronously;
	 * nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with ours, whether or not
	 * it is actually playing; false without a service or a local playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isEquivalent = false;
		if (audioService != null)
		{
			Playlist sPlaylist = audioService.getPlaylist();
			isEquivalent = (playlist != null && playlist.isSamePlaylist(sPlaylist));
		}
		return isEquivalent;
	}

	/**
	 * Below API 23 the permission is granted at install, so this returns true; from API 23 it
	 * depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true if this device is not WiFi-only.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * refreshInProgress ends up true only when the progress could not be shown yet, which tells
	 * onCreateOptionsMenu to show it.
	 */
	private void showRefreshAction()
	{
		// If the menu item is not ready yet, remember to start the progress later.
		boolean startProgress = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgress = false;
		}
		refreshInProgress = startProgress;
	}

	/**
	 * Safe to call before the menu exists; it only clears the flag then.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Sets up the UI, depending on whether a track is playing.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null
					|| !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so
					// text set by a broadcast or an error message is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					String currentTime = "0:00";
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);

					int dur = audioService.getDuration();
					String totalTime = "0:00";
					// -1 from getDuration means unknown, shown as 0:00.
					if (dur != -1)
					{
						totalTime = TimeFormatter.format(dur);
					}
					setTotalTimeText(totalTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. User drags always update the
				// time label but seek the service only while it holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Saves the current playlist to disk.
	 */
	private void savePlaylist()
	{
		Intent savePlaylist = new Intent(
				"com.dramelix.rebotaremix.Audio552625.PlaylistManager.action.SAVE", null, this,
				Audio552625_PlaylistManager.class);
		savePlaylist.putExtra("com.dramelix.rebotaremix.PlaylistManager.extra.FILENAME",
				"Audio552625_playlist.json");
		Audio552625_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	private void stopBlinking()
	{
		if (this.blinker != null && this.currentTimeView != null)
		{
			// In case the blinker is not on, this makes sure the current
			// time view will be visible.
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes over the current track and the player state of the service's
	 * playlist into the new playlist and hands it to the service.
	 */
	private void synchronizePlaylists(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// prepareComparison is called before equalsPlaylist on each comparison.
				Playlist.prepareComparison();
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept when its item is the track the service is
					// playing. Otherwise the current item is searched in the new playlist by item,
					// then by url. Example: index 3 holds another track and the current track sits
					// at 5 in the new list, so the new index is 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied only when the service had a playlist; with none, the
				// new playlist is handed over as it is.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * This is called when an audio item is clicked.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		this.playTrack(position);
		Audio552625.getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * This is called when an audio item is long-clicked or right-clicked.
	 * @param menu The context menu to fill.
	 * @param position The position of the playlist item selected
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(6, position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4,
							position, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio552625_activity_title);
	}

	/**
	 * Gets the type of activity for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed,
	 * setAsSound replays the stored request, which may still ask for storage permission; otherwise
	 * the pending pair is cleared. Every result is passed on to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setAsSound(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and plays its current index (0 without a
	 * playlist). Previous and next go to the service only when it holds this playlist; otherwise
	 * they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					i.putExtra("com.dramelix.rebotaremix.extra.TRACK_INDEX", this.playlist != null
							? this.playlist.getCurrentIndex() : 0);
					i.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
					startService(i);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingCurrentPlaylist returns true only with a non-null audioService, so no
				// separate null check is needed before using it.
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Change the repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap advances OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF, and shows a
				// toast for the new mode.
				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;

					this.setRepeatMode(mode,
							getString(R.string.repeating_current_song));

					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;

					this.setRepeatMode(mode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;

					this.setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id picks the action; id -1 goes to the
	 * superclass. Every handled group returns true, even when its enable flag is off and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 1:
			// Writing system settings is checked first and requested through the settings screen
			// if missing; setAsSound then handles the storage permission.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(1, pos);
				}
				else
				{
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(2, pos);
				}
				else
				{
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(3, pos);
				}
				else
				{
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;
		case 4:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						String text = buildListeningText(audioItem);
						// If the built text is empty, the accent color's name is used in the share
						// text instead.
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
									ColorNameHelper
									.getColorName(Audio552625.this,
									   accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					boolean hasShoutcast = audioItem.type.isLiveStream();

					// Kept so that it can be saved with the instance state.
					pendingTrackItem = audioItem;

					this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream())
				{
					// Each PendingIntent takes a fresh request code from IdGenerator, so distinct
					// items do not resolve to one reused PendingIntent.
					int requestCode = IdGenerator.next();

					String title = audioItem.title;

					// Download the item and play it once it is loaded.
					Intent autoPlayIntent = new Intent("com.dramelix.rebotaremix.audio.action.PLAY", null,
							this, AudioService.class);
					autoPlayIntent.putExtra(
							"com.dramelix.rebotaremix.extra.TRACK_INDEX", pos);
					autoPlayIntent.putExtra(
							"com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						autoPlayIntent.putExtra("com.dramelix.rebotaremix.extra.PLAYLIST_ID", playlist.id);
					}
					autoPlayIntent.putExtra(
							"com.dramelix.rebotaremix.extra.PLAYLIST_MANAGER_PREFIX",
							Audio552625_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						autoPlayIntent.putExtra(
								"com.dramelix.rebotaremix.extra.TITLE", title);
					}
					// A nested PendingIntent that reloads the saved playlist file travels with the
					// play intent, alongside the playlist id and the manager's action prefix.
					Intent intent = Audio552625_PlaylistManager.createLoadIntent(this,
							"Audio552625_playlist.json");
					PendingIntent loadPI = PendingIntent.getService(this, IdGenerator.next(),
							intent, 0);
					autoPlayIntent.putExtra(
							"com.dramelix.rebotaremix.extra.PLAYLIST_LOAD_INTENT", loadPI);
					PendingIntent autoPlayPI = PendingIntent.getService(this,
							requestCode, autoPlayIntent, 0);

					if (autoPlayPI != null)
					{
						// The bound cache service downloads directly; without it, a DOWNLOAD
						// intent with AUTOPLAY true and the same play PendingIntent starts the
						// cache service.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.url,
									false, true, autoPlayPI);
						}
						else
						{
							Intent i = new Intent(
									"com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
							i.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", true);
							i.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", autoPlayPI);

							startService(i);
						}

						Audio552625.getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream())
				{
					// Queues the download without auto-play, directly or through a DOWNLOAD intent
					// with AUTOPLAY false.
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(audioItem.url);
					}
					else
					{
						Intent i = new Intent("com.dramelix.rebotaremix.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
						i.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(pos);

			Audio552625.getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause (group 16) and stop (group 17) apply only when the service holds this playlist
			// and the position is its current track.
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(pos))
			{
				audioService.retryCount = 0;
				audioService.setResumePending(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(pos))
			{
				audioService.retryCount = 0;
				audioService.setResumePending(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// For the current track, playback seeks to 0 and the stored progress is reset; for
				// any other track only the stored progress is reset, and only with a bound cache
				// service. The list is redrawn only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos))
				{
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(pos), 0);
					}

					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUrl(pos), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						// Deletes directly through the bound cache service, or otherwise through a
						// DELETE intent naming the url.
						audioCacheService.deleteCachedFile(audioItem.url);
					}
					else
					{
						Intent i = new Intent("com.dramelix.rebotaremix.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", audioItem.url);
						startService(i);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: controls are inflated and wired before the instance state is restored,
		// because setTrackTitle needs the title view; the playlist is loaded or built after that.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552625_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		if (accentColor == -1)
		{
			this.accentColor = ColorNameHelper.getAccentColor(this);
		}

		if (savedInstanceState != null)
		{
			// showTrackInfo becomes true when the info dialog was showing or a fetch was pending;
			// either case makes loadPlaylist run with a maximum age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			// autoPlayIndex will be -1 if it does not exist
			autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		/*
		 * Load the saved playlist, or build it from the resources if it
		 * cannot be expanded.
		 */
		if (!Audio552625_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio552625_track_types, R.array.Audio552625_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.savePath = "Audio552625/playlist_995176_683406_552625";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio552625_track_files,
						R.array.Audio552625_track_titles,
						R.array.Audio552625_track_descriptions,
						R.array.Audio552625_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();

				this.playlist = trackBuilder.build();

				// A fixed playlist is shown at once; if the service is not yet connected,
				// auto-play waits for onServiceConnected.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio552625_track_types, R.array.Audio552625_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio552625_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, llAd);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * The track info view is kept in trackInfoView, because onPrepareDialog and
	 * onSaveInstanceState read it. Closing the dialog with OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater tiFactory = LayoutInflater.from(this);
			this.trackInfoView =
					tiFactory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog p = new ProgressDialog(this);
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running info task and drops the pending
			// item, so the result is not shown.
			p.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return p;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item stays as an always-shown action only when shareMenuEnabled. The refresh item
	 * is kept and cached only when needRefresh, and a spinner requested earlier is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// If the refresh action was running before the menu existed,
			// start it now that refreshItem is ready.
			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, llAd);
	}

	/**
	 * The info task is cancelled so it cannot post a dialog for a destroyed activity; the service
	 * is unbound in onStop, and only the reference is cleared here.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * The two shuffle items set the mode and are then passed on; the three repeat items act only
	 * with a playlist and are passed on otherwise; refresh saves the list position before
	 * expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled false passes the item on to the superclass. The shuffle items are also passed on after
		// their mode is set.
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Make sure the playlist is not null.
			if (playlist != null)
			{
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			// Make sure the playlist is not null.
			if (playlist != null)
			{
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			// Make sure the playlist is not null.
			if (playlist != null)
			{
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(mode, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.refresh)
		{
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.share)
		{
			// Share text comes from the service's now-playing text plus the item link when
			// prepared, otherwise from the playlist's current item, and falls back to the accent
			// color's name when still empty.
			String text = "";

			// Make the share text as accurate as possible. Use the item
			// that is currently playing.
			if (audioService != null
					&& audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0)
				{
					if (!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.url;
				}
			}
			else
			{
				if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ColorNameHelper.getColorName(this,
						accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		}
		else
		{
			handled = false;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For the progress dialog, a live stream with a new url starts MetadataLoadTask, and an
	 * unchanged url shows the info at once with empty stream data. Assets open an
	 * AssetFileDescriptor under the asset folder for AssetInfoTask; other items use
	 * NetworkMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasUrlChanged(item.url))
					{
						this.pendingTrackItem = item;
						ShoutcastLoadCallback callback = new ShoutcastLoadCallback(this, item);
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					this.pendingTrackItem = item;
					TrackInfoLoadCallback callback =
							new TrackInfoLoadCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try
						{
							String filePath = item.url;
							String assetDir = playlist.assetFolder;
							// Example: asset folder "music" and url "a.mp3" open "music/a.mp3"; an
							// empty or null folder opens the url as is.
							if (assetDir != null && !"".equals(assetDir))
							{
								filePath = assetDir + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							infoTask = null;
							this.pendingTrackItem = null;

							if (this.uiHandler != null)
							{
								// If the asset cannot be opened, the task state is cleared and the
								// info is shown without loaded metadata.
								this.uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						NetworkMetadataTask task = new NetworkMetadataTask(callback);
						infoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				if (this.uiHandler != null)
				{
					// Without a pending item there is nothing to fetch, so removal of the progress
					// dialog is posted.
					this.uiHandler.post(new RemoveTrackInfoDialogRunnable(this));
				}
			}
			break;
		case DIALOG_TRACK_INFO:
			// Fields are filled only while showingTrackInfo is true. Each section hides its
			// heading, line and text when its value is null or empty; the title falls back to
			// track_has_no_title.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv
							= (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the dialog's layout;
								// trackInfoScrollY is 0 for a new dialog or the saved offset after
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Checks the currently selected shuffle and repeat modes in the options menu.
	 * @param menu the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Put a dot next to the currently-selected shuffle mode.
		MenuItem randomItem = menu.findItem(R.id.shuffle_mode);
		if (randomItem != null)
		{
			SubMenu shuffleMenu = randomItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = this.getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Put a dot next to the currently-selected repeat mode.
		randomItem = menu.findItem(R.id.repeat_mode);
		if (randomItem != null)
		{
			SubMenu repeatMenu = randomItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();
				int menuId;
				switch (mode)
				{
				default:
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setAsSound. A grant starts the service with pendingPosition,
	 * a denial does nothing, and the pending pair is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Only an expandable playlist is renewed: EXPANDED status expands again, SAVED reloads with a
	 * one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			/*
			 * Expand the playlist again, or reload the saved one if it
			 * is older than a day.
			 */
			AdHelper.refresh();

			PlaylistStatus status = Audio552625_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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
		// Marked before a configuration change retains the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The scroll offset is read from the live view only while
	 * the info dialog shows; otherwise no offset is written and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent unless already bound or binding, registers the three receivers
	 * with LocalBroadcastManager, so they get only in-process broadcasts, and then refreshes the
	 * player UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read the preferred player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingService prevents a second bind while a connection is still on its way; onStop
		// clears it.
		if (!boundToService && !bindingService)
		{
			bindingService = true;

			Intent i = new Intent("com.dramelix.rebotaremix.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the Audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter(
							"com.dramelix.rebotaremix.broadcast.STATE_CHANGED");
			filter.addAction("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED");
			filter.addAction("com.dramelix.rebotaremix.broadcast.TRACK_CHANGED");
			filter.addAction("com.dramelix.rebotaremix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create the ringtone receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dramelix.rebotaremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create the Playlist Manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter(
							"com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding it.
		if (playlistExpandable)
		{
			if (!Audio552625_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A binding is released even before its connection arrives. Receivers are unregistered to
		// pair with their registration in onStart.
		if (boundToService || bindingService)
		{
			unbindService(playerConnection);
			boundToService = false;
			bindingService = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so that lookups are repeated after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * swatchRgb -1 means no swatch, and the controls background is left as it is. The toolbarColor
	 * parameter hides the field of the same name and is the value passed to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarColor)
	{
		if (swatchRgb != -1)
		{
			this.toolbarColor = swatchRgb;

			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null)
			{
				llControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing; let the player keep playing.
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * This is a BroadcastReceiver which catches messages from the SetRingtoneService about
	 * its progress.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dramelix.rebotaremix.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED both install the new playlist with the
	 * saved modes, sync it with the service and refresh the list; only LOADED saves it and redraws
	 * the player.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// samePlaylist is decided against the old local playlist, before it is replaced.
				// It is false without a service or when the service holds another playlist, and
				// true when the service holds none.
				boolean samePlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(
								playlist)))
				{
					samePlaylist = false;
				}

				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist = Audio552625_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// The repeat and shuffle modes are read from preferences before the swap and
					// put back after it, so the modes the user chose outlive a reload.
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					synchronizePlaylists(playlist);

					// Refresh the list and the shuffle and repeat indicators.
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if (audioService != null
							&& isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that cannot be loaded is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(
								playlist)))
				{
					samePlaylist = false;
				}

				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist = Audio552625_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					synchronizePlaylists(playlist);

					// Refresh the list and the shuffle and repeat indicators.
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.dramelix.rebotaremix.Audio552625.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.dramelix.rebotaremix.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * This is a BroadcastReceiver which receives messages about
	 * the status of playback.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the service is on another playlist. For STATE_CHANGED,
		 * valueOf throws NullPointerException when the state extra is missing, and
		 * IllegalArgumentException for an unknown name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are of no interest here.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.dramelix.rebotaremix.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.dramelix.rebotaremix.extra.STATE");
				intent.getIntExtra("com.dramelix.rebotaremix.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state)
				{
				// Preparing resets the bar and time and shows the pause button; Stopped does the
				// same with the play button and blanks a real title; Playing refreshes everything;
				// Paused starts the blinking. The list is redrawn after each state.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dramelix.rebotaremix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.dramelix.rebotaremix.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(pos);

					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.dramelix.rebotaremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title =
						intent.getStringExtra("com.dramelix.rebotaremix.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped, a new title is blanked if a real title
				// is already shown. Example: stopped, showing "Song A", incoming "Song B" gives
				// "".
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.dramelix.rebotaremix.broadcast.ERROR".equals(action))
			{
				String title =
						intent.getStringExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE");
				if (title != null)
				{
					setTrackTitle(title);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. Downloaded flags
	 * and DOWNLOADED states are checked against the files on disk, queued items are requested when
	 * downloads are allowed, and the current item gets a playing, streaming or paused state.
	 */
	final class PlaylistCacheTask
			extends AsyncTask
	{
		Audio552625 activity;

		@Override
		protected Object doInBackground(Object[] ignored)
		{
			boolean changed = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null)
			{
				boolean autoSave = NetworkUtils.isStorageAvailable();
				boolean autoQueue = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// On another playlist the playing item is AudioItem.empty(); playingThisItem
					// is always combined with samePlaylist below.
					AudioItem playingItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int lastIndex = activity.playlist.size();
					for (int i = 0; i < lastIndex; i++)
					{
						// Cancellation is checked once per item, so cancel(true) from onStop ends
						// the loop between items.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.url;
						boolean playingThisItem = item.isSameTrack(playingItem);

						// Compare the state of the item in the cache to that of any item
						// in the playlist.
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem =
									activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								// Drop the downloaded flag if the cached file is missing
								// or storage is unavailable.
								boolean validFile = false;
								// While storage is unavailable, validFile stays false. Every downloaded
								// flag is then cleared, and every DOWNLOADED item goes back to NONE.
								if (autoSave
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									File file = new File(cacheItem.fileName);
									validFile = file.exists();
								}

								if (!validFile)
								{
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Mark a downloaded item as stored, or reset it
									// if its file is missing.
									boolean validFile = false;
									if (autoSave
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File file = new File(cacheItem.fileName);
										validFile = file.exists();
									}

									if (!validFile)
									{
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setSaved(url, true);
									}

									changed = true;
								}
							}

							// The state is read from the cacheItem object fetched before the
							// updates above.
							CacheItem.CacheState state = cacheItem.state;
							if (autoQueue
									&& state == CacheItem.CacheState.QUEUED)
							{
								// Start the download of a queued item.
								if (item.isDownloadable())
								{
									if (!item.type.isLiveStream())
									{
										activity.audioCacheService.requestDownload(item.url);
									}
								}
							}
							else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
							{
								// Stop items that are no longer being played.
								if (!samePlaylist
										|| !playingThisItem)
								{
									activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if (samePlaylist
								&& playingThisItem)
						{
							// This is the currently-playing item
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PLAYING);
								}
								// The current item counts as changed on every pass while playing,
								// so the list is redrawn even when its state is unchanged.
								changed = true;
							}
							else
							{
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the downloaded flags are
					// reconciled. Playing states are not touched.
					int lastIndex = activity.playlist.size();
					for (int i = 0; i < lastIndex; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.url;

						// Compare the state of the item in the cache to that of any item
						// in the playlist.
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem =
									activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								// Drop the downloaded flag if the cached file is missing
								// or storage is unavailable.
								boolean validFile = false;
								if (autoSave
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									File file = new File(cacheItem.fileName);
									validFile = file.exists();
								}

								if (!validFile)
								{
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Mark a downloaded item as stored, or reset it
									// if its file is missing.
									boolean validFile = false;
									if (autoSave
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File file = new File(cacheItem.fileName);
										validFile = file.exists();
									}

									if (!validFile)
									{
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setSaved(url, true);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled()
					&& changed)
			{
				// Redraw the list if any item changed.
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
