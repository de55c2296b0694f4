/*
 * Drives each playlist screen through the real activity and checks its jobs: listing and saving
 * the expanded playlist, playback controls, the seek bar, the blinking paused time, shuffle and
 * repeat, Track info, setting sounds, sharing, refresh, stop and auto-play. Before each test a
 * fresh ScreenHost is started; it serves the media, binds the services and runs started services
 * whenever the helpers pump it. The helpers launch the screen, wait until the list shows the
 * expected rows and then act on views, menus and dialogs, pumping after each step so that the
 * services and the main looper settle before anything is asserted.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of a playlist screen, each through the real activity with the host's part done by
 * ScreenHost, parameterised over the screens that share them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp", shadows = ScreenHost.DeviceDialogs.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is the simple class name of a screen; the runner builds one test instance per
        // entry and names each run after it.
        return Arrays.asList(new Object[][] { { "Audio552622" }, { "Audio552624" }, { "Audio552625" }, { "Audio552629" } });
    }

    /** Screens whose Track info of an asset shows the file's own tags, its title before the list's. */
    private static final List<String> SHOWS_ASSET_TAGS = Arrays.asList("Audio552624", "Audio552629");

    private final String name;
    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** The screen's own track titles and descriptions, from its arrays. */
    private String[] titles, descriptions;

    @SuppressWarnings("unchecked")
    public ScreenJobsTest(String name) throws ClassNotFoundException {
        this.name = name;
        // The screen's class is loaded from the parameter, so adding a screen here needs only its
        // name.
        screen = (Class<? extends Activity>) Class.forName("com.dramelix.rebotaremix." + name);
    }

    @Before
    public void startHost() throws Exception {
        host = new ScreenHost();
        host.start();
        // The titles and descriptions are read from the screen's own array resources, found by
        // name plus suffix, so the assertions hold for each screen's texts.
        titles = array("_track_titles");
        descriptions = array("_track_descriptions");
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    /** Launches the screen and waits until its list shows rows rows. */
    private void launch(Intent extra, int rows) throws Exception {
        controller = host.launch(screen, extra);
        activity = controller.get();
        // A launch returns before the playlist is expanded in the background; waiting for the row
        // count keeps the tests from reading a list that is still empty.
        host.pumpUntil(() -> titles().size() == rows, 10000);
    }

    private void launch() throws Exception {
        // Six rows are the expanded playlist: the screen's first four tracks and the feed's two
        // episodes.
        launch(null, 6);
    }

    /** Stops and destroys the screen, as leaving it does. */
    private void leave() {
        // The lifecycle calls run in the order a device uses when the user leaves; the pump then
        // runs any service work the screen started while going.
        controller.pause().stop().destroy();
        host.pump();
    }

    /** The titles the list shows. */
    private List<String> titles() {
        List<String> shown = new ArrayList<>();
        for(String row : ScreenHost.rows(activity)) {
            // ScreenHost.rows joins a visible description after " | ", so the split keeps only the
            // title; the pipe is escaped because split takes a regex.
            shown.add(row.split(" \\| ")[0]);
        }
        return shown;
    }

    /** The expanded playlist: the screen's first four tracks, then the feed's two episodes. */
    private List<String> expanded() {
        return Arrays.asList(titles[0], titles[1], titles[2], titles[3], "Episode 1", "Episode 2");
    }

    private View row(int i) {
        // getChildAt counts only rows that are laid out, so row i exists only while it is on
        // screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void tap(View v) {
        // Checking visibility first makes a tap on a hidden control fail the test, and
        // performClick returns true only if a click listener ran.
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(v.performClick());
        host.pump();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return host.service(AudioService.class).get();
    }

    /** Asserts that the player plays track i and the controls say so. */
    private void assertPlaying(int i) {
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // The title is looked up from the decor view, so it must be the one in the playback
        // controls.
        assertEquals(titles[i], text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu menu() {
        // The menu is built in a MenuBuilder and then prepared, so its checked items reflect the
        // screen's current shuffle and repeat state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem find(Menu menu, int id) {
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // An item is taken when its id matches; otherwise its submenu, if any, is searched, so
            // items grouped under submenus are found too.
            MenuItem found = item.getItemId() == id ? item : item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
            if(found != null) {
                return found;
            }
        }
        return null;
    }

    private void select(int id) {
        activity.onOptionsItemSelected(find(menu(), id));
        host.pump();
    }

    /** Long-presses row i and picks the context-menu entry titled resId. */
    private void contextMenu(int i, int resId) {
        // The long press must be handled; the context menu then shows as an AlertDialog whose list
        // holds the menu items.
        assertTrue(row(i).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for(int p = 0; p < list.getAdapter().getCount(); p++) {
            // Entries are matched by their displayed title, so the test follows the screen's own
            // strings rather than item positions.
            if(activity.getString(resId).equals(((MenuItem) list.getAdapter().getItem(p)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(p);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(resId));
    }

    /** Asks Track info for row i and waits for its dialog. */
    private Dialog trackInfo(int i) throws Exception {
        contextMenu(i, R.string.audio_context_menu_track_info);
        // The dialog may be shown before its content is in place, so the wait needs both the
        // showing state and the title view.
        host.pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private void later(long millis) {
        // Advances the main looper's clock, running whatever falls due, for blinks and playback
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the user has set on the app's "modify system settings" page. */
    private void allowSettingsWrites(int mode) {
        // The mode set here is what the app op check for writing system settings returns to the
        // app.
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Takes the podcast feed off the stand-in: an expansion now yields the first four tracks only. */
    private void removeFeed() {
        assertTrue(new File(host.media, "podcast.xml").delete());
    }

    private String sharedText() {
        // The share must be the send intent itself, plain text, with its text in the standard
        // extra.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheExpandedFeedThenLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
        launch();
        assertEquals(expanded(), titles());
        assertEquals(descriptions[0], text(row(0), R.id.row_description));
        leave();
        // Leaving the screen must write the playlist to the files folder under the screen's name.
        assertTrue(new File(activity.getFilesDir(), name + "_playlist.json").isFile());

        // Without the feed a new expansion would lose the episodes: the saved playlist is loaded.
        removeFeed();
        launch();
        assertEquals(expanded(), titles());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        launch();
        leave();
        File saved = new File(activity.getFilesDir(), name + "_playlist.json");
        // Dating the file 25 hours back puts it past one day; 25 * 3600 * 1000L is 90,000,000 ms,
        // kept in long arithmetic.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));

        removeFeed();
        // Only four rows are awaited, since the feed is gone when the stale playlist is expanded
        // again.
        launch(null, 4);
        assertEquals(expanded().subList(0, 4), titles());
    }

    @Test
    public void tappingARowPlaysItWithItsTimesAndSeekBar() throws Exception {
        launch();
        tap(row(1));

        assertPlaying(1);
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals("0:00", text(controls, R.id.time_current));
        // Row 1 plays a one-second file, so the total shows 0:01 and the bar's maximum is its
        // length in milliseconds.
        assertEquals("0:01", text(controls, R.id.time_total));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(1000, bar.getMax());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void aLiveStreamRowKeepsPlaying() throws Exception {
        launch();
        // Row 3 is the live stream, which the host gives no length and no reachable end, so five
        // seconds later it must still be playing.
        tap(row(3));
        assertPlaying(3);
        later(5000);
        assertPlaying(3);
    }

    @Test
    public void playPausePrevAndNextButtons() throws Exception {
        launch();
        // Play with no track chosen starts the first track.
        click(R.id.play);
        assertPlaying(0);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        tap(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The touch point lies 60% along the bar's track inside its padding, so on a 1000 ms track
        // the seek target is about 600 ms.
        float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.pump();

        // Up to 20 ms off is allowed for the pixel rounding of the touch point.
        assertEquals(600, audio().getCurrentPosition(), 20);
        // After seeking, the bar shows the player's position itself.
        assertEquals(audio().getCurrentPosition(), bar.getProgress());
    }

    @Test
    public void thePausedTimeLabelBlinksUntilPlayResumes() throws Exception {
        launch();
        tap(row(0));
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        later(500);
        // Each half second while paused flips the time label between visible and invisible.
        assertEquals(View.INVISIBLE, time.getVisibility());
        later(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        later(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertPlaying(0);
        // Resuming play leaves the label visible and stops the blinking, so it is still visible
        // half a second later.
        assertEquals(View.VISIBLE, time.getVisibility());
        later(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() throws Exception {
        launch();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // From the starting state, the repeat indicator switches to repeating the current song and
        // shows the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Choosing repeat all from the menu must also update the indicator's icon.
        select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        leave();
        // After leaving and launching again, the menu must show the shuffle and repeat modes
        // chosen before.
        launch();
        Menu menu = menu();
        assertTrue(find(menu, R.id.shuffle_mode_on).isChecked());
        assertTrue(find(menu, R.id.repeat_mode_all).isChecked());
        // From repeating all, the indicator switches repeat off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        select(R.id.shuffle_mode_off);
        assertTrue(find(menu(), R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAFileAndALiveStreamWithItsStats() throws Exception {
        host.server.setSongTitle("Sunrise Hour");
        launch();

        Dialog info = trackInfo(0);
        boolean tags = SHOWS_ASSET_TAGS.contains(name);
        // Screens in SHOWS_ASSET_TAGS show the asset's own title and artist tags; the others show
        // the list's title.
        assertEquals(tags ? ScreenHost.ASSET_TAGS[0][0] : titles[0], text(info.getWindow().getDecorView(), R.id.title_text));
        if(tags) {
            assertEquals(ScreenHost.ASSET_TAGS[0][1], text(info.getWindow().getDecorView(), R.id.artist_text));
        }
        assertEquals(descriptions[0], text(info.getWindow().getDecorView(), R.id.description_text));
        close(info);

        info = trackInfo(2);
        assertEquals(titles[2], text(info.getWindow().getDecorView(), R.id.title_text));
        close(info);

        info = trackInfo(3);
        String nl = System.getProperty("line.separator");
        // For the stream, the title joins the list title, an empty line and the song title using
        // the platform's line separator.
        assertEquals(titles[3] + nl + nl + "Sunrise Hour", text(info.getWindow().getDecorView(), R.id.title_text));
        String stats = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // The stats text must contain the online status, the listener count and the bitrate, each
        // formatted through the app's own strings.
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseStatsFailedIsNotAskedAgain() throws Exception {
        launch();
        host.server.stop();
        Dialog info = trackInfo(3);
        assertEquals(titles[3], text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);

        host.startServer();
        info = trackInfo(3);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneAfterBothPermissionsThenNotificationAndAlarmSounds() throws Exception {
        // External storage is mounted and writing system settings is refused at first, so the
        // screen has to ask for both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowSettingsWrites(AppOpsManager.MODE_IGNORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);

        // Writing system settings is asked first; the user allows it on the settings page.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dramelix.rebotaremix", settings.intent.getDataString());
        allowSettingsWrites(AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result is delivered, as when the user turns it on and
        // comes back.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then storage; the user grants it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.pump();
        // The ringtone is set only once both permissions are held.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // The notification sound starts unset; with both permissions held, the next two sounds are
        // set without any further asking.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // Every permission is granted up front, so the only reason for refusing the alarm sound is
        // that the track is a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowSettingsWrites(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        contextMenu(3, R.string.audio_context_menu_alarm_sound);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_share);
        // The asset track is shared as the listening text alone, with no url after it.
        assertEquals(activity.getString(R.string.listening_to, titles[0]), sharedText());

        tap(row(2));
        select(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles[2]) + " " + ScreenHost.BASE + "song.wav", sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        launch();
        // The refresh item is taken from a menu built before the feed is removed, and its action
        // view is checked on that same object.
        Menu menu = menu();
        MenuItem refresh = find(menu, R.id.refresh);
        removeFeed();
        activity.onOptionsItemSelected(refresh);
        // While the expansion runs, refresh carries an action view, presumably as a busy sign; it
        // is cleared once the four rows are shown.
        assertNotNull(refresh.getActionView());

        host.pumpUntil(() -> titles().size() == 4, 10000);
        assertEquals(expanded().subList(0, 4), titles());
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        launch();
        tap(row(0));
        select(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping resets the controls to the no-track title, a zero time and the play button, and
        // no row stays activated.
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertFalse(row(0).isActivated());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
        launch();
        // Nothing has played since the launch, so going to the current track only shows a toast.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra gives the index of the track to play once the list is ready.
        launch(new Intent().putExtra("AutoPlayTrack", 1), 6);
        host.pumpUntil(() -> audio().isPlaying(), 10000);
        assertPlaying(1);
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreate() throws Exception {
        host.server.setSongTitle("Sunrise Hour");
        launch();
        Dialog info = trackInfo(3);
        String title = text(info.getWindow().getDecorView(), R.id.title_text);
        String stats = text(info.getWindow().getDecorView(), R.id.shoutcast_text);

        // Recreating replaces the activity; the DeviceDialogs shadow lets the activity's own code
        // restore its managed dialog.
        controller.recreate();
        activity = controller.get();
        host.pump();
        Dialog again = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new, showing object that carries the same title and stats.
        assertTrue(again != info && again.isShowing());
        assertEquals(title, text(again.getWindow().getDecorView(), R.id.title_text));
        assertEquals(stats, text(again.getWindow().getDecorView(), R.id.shoutcast_text));
    }
}
