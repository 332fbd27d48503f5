package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Audio563101Test {

    /**
     * SetRingtoneService's extra keys are this prefix plus a name.
     */
    private static final String RINGTONE = "com.quavalin.blckpnklyric.SetRingtoneService.";

    private ScreenHost host;
    private ActivityController<Audio563101> controller;
    private Audio563101 activity;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio563101.class,
                new Intent().setClassName(host.app, host.app.getPackageName() + ".Audio563101")).setup();
        showList();
    }

    /** Receivers outlive a test in the shared LocalBroadcastManager unless the screen stops. */
    @After
    public void stopScreen() {
        controller.pause().stop().destroy();
    }

    private void showList() throws Exception {
        // Re-read after every recreate, because the controller then holds a new activity.
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The adapter can still be null while the feed loads, hence the null check before the
        // count.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The list is laid out once here so row() can find holders. After the adapter is swapped,
        // a test must lay it out again, as the shuffled refresh test does.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Waiting for the pause button as well shows that the screen, not only the service, has
        // taken the change.
        host.runUntil(() -> host.audioService.isPlaying() && shown(R.id.pause));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The wait ends once no started-service intent is left pending in the shadow application.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
    }

    private Menu menu() {
        // The screen's menu lives on a Toolbar found in the view tree. The refresh item is read
        // from there so its action view can be watched.
        return findToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search. The first Toolbar found wins, and null comes back if there is none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a row's context menu as a long press does and picks the item of the given group. */
    private MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the platform's internal ContextMenuBuilder through its own context-menu
        // listener, as a long press would. In these tests, group 1 is ringtone, 2 notification, 3
        // alarm, 4 share and 6 track info.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null means the row offers no item of that group, as for group 1 without a phone.
        return null;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Drains started services until one of the given class turns up, so services passed over
        // are lost to later lookups.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void listShowsFeedTracksAndTappingOnePlaysIt() throws Exception {
        assertEquals("Episode 1", ((TextView) row(0)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(1)).getText().toString());
        // Before playback the play button shows.
        assertTrue(shown(R.id.play));
        play(1);
        assertEquals(2, host.audioService.getPlaylist().size());
        assertEquals("Episode 2", host.audioService.getCurrentItem().title);
        assertEquals("Episode 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void controlButtonsAndSeekBarDrivePlayback() throws Exception {
        play(0);
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused() && shown(R.id.play));
        click(R.id.play);
        host.runUntil(() -> host.audioService.isPlaying() && shown(R.id.pause));
        click(R.id.next);
        host.runUntil(() -> "Episode 2".equals(text(R.id.track_title)) && host.audioService.isPlaying());
        click(R.id.prev);
        host.runUntil(() -> "Episode 1".equals(text(R.id.track_title)) && host.audioService.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds, so 30000 is the middle and reads 0:30.
        assertEquals(60000, seekBar.getMax());
        // Calling the listener with fromUser true is how a drag reports, and it is what makes the
        // screen seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.runUntil(() -> host.audioService.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(() -> host.audioService.isStopped() && shown(R.id.play));
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowAndSurviveRestart() throws Exception {
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The off tint of shuffle differs from the play button's tint.
        assertFalse(shuffle.getColorFilter().equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter()));
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // ONE_TRACK shows the repeat-one drawable, and both indicators then share the on tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        controller.recreate();
        showList();
        repeat = activity.findViewById(R.id.indicator_repeat);
        // After the restart, ALL_TRACKS shows the plain repeat drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        // Shuffle was turned off, so its tint no longer matches the lit repeat indicator.
        assertFalse(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter()
                .equals(repeat.getColorFilter()));
    }

    @Test
    public void shareAndGoToCurrentTrackFromMenu() throws Exception {
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2 http://localhost:8000/audio/episode2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRunsSpinnerWhileExpandingAndReplacesList() throws Exception {
        // The old item is kept so the test can prove the refresh put new objects in the list.
        AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The refresh item has no action view until it is used. A spinner stands in while the list
        // expands and is removed when it ends.
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        AudioItem after = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        assertNotSame(before, after);
        assertEquals("Episode 1", after.title);
    }

    @Test
    public void aScreenRecreatedDuringASlowRefreshKeepsShowingTheList() throws Exception {
        // A request that never ends its headers holds the stand-in server, as a slow network would.
        try (Socket slow = new Socket("localhost", StandInServer.DEFAULT_PORT)) {
            slow.getOutputStream().write("GET /podcast.xml HTTP/1.1\r\n".getBytes());
            // The pause gives the unfinished request time to reach the server before the refresh
            // starts.
            Thread.sleep(200);
            activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
            host.runUntil(() -> Audio563101_PlaylistManager.isExpanding(activity));
            controller.recreate();
            showList();
            assertEquals("Episode 1", ((TextView) row(0)).getText().toString());
            // The recreated screen shows the saved list while the refresh keeps running.
            assertTrue(Audio563101_PlaylistManager.isExpanding(activity));
        }
        // Leaving the try closes the socket, which frees the server so the refresh can finish.
        host.runUntil(() -> !Audio563101_PlaylistManager.isExpanding(activity));
    }

    @Test
    public void stopReleasesADisconnectedServiceAndStartBindsAgain() throws Exception {
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        // The disconnect is faked. Stop must still unbind, and start binds the same connection
        // again.
        connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
        controller.restart().start().resume();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void refreshWithShuffleOnGivesTheFeedShuffled() throws Exception {
        click(R.id.indicator_shuffle);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ColorFilter on = shuffle.getColorFilter();
        MenuItem refresh = menu().findItem(R.id.refresh);
        StandInServer.episodes = 20;
        try {
            activity.onOptionsItemSelected(refresh);
            host.runUntil(() -> refresh.getActionView() == null);
        } finally {
            StandInServer.episodes = 2;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        List<String> feed = new ArrayList<>();
        for (int n = 1; n <= 20; n++) {
            feed.add("Episode " + n);
        }
        // 20 episodes come back in the feed's order once in 20! shuffles.
        assertNotEquals(feed, titles);
        // The same titles, just in another order.
        assertEquals(new HashSet<>(feed), new HashSet<>(titles));
        // Relaying out binds holders for the new adapter before the rows are read.
        list.layout(0, 0, 480, 800);
        assertEquals(titles.get(0), ((TextView) row(0)).getText().toString());
        assertEquals(titles.get(1), ((TextView) row(1)).getText().toString());
        // Shuffle stays lit after the refresh.
        assertEquals(on, shuffle.getColorFilter());
    }

    @Test
    public void trackInfoShowsTheTrackDetails() throws Exception {
        activity.onContextItemSelected(contextItem(1, 6));
        // showingTrackInfo is set while the info dialog is up and cleared when it closes.
        host.runUntil(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stand-in episode 2", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The feed gives the episode no artist, so that field is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !activity.showingTrackInfo && !dialog.isShowing());
    }

    @Test
    public void setAsSoundThroughPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity shadow = shadowOf(activity);
        // Ringtone: write settings first, then the storage rationale, then the storage request.
        canWrite(false);
        // Group 1 is ringtone. With writing forbidden, its first step is the settings dialog.
        activity.onContextItemSelected(contextItem(0, 1));
        clickPositive();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        // The rationale is set before the result comes back, so the next step is the explanation
        // dialog, and its positive button makes the request with code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        clickPositive();
        grantLastRequest(1);
        assertSound(0, 1);
        // Notification and alarm: settings writable, storage already granted.
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(contextItem(1, 2));
        assertSound(1, 2);
        // Group 3 is alarm, which the service receives as type 4.
        activity.onContextItemSelected(contextItem(0, 3));
        assertSound(0, 4);
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app-op for this app's uid, which decides whether the settings
        // step is needed.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantLastRequest(int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Robolectric shows no system dialog, so the grant is delivered by calling the callback
        // directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private void assertSound(int position, int type) {
        Intent intent = nextStarted(SetRingtoneService.class);
        AudioItem item = intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
        // Feed titles count from 1, so position 0 is Episode 1.
        assertEquals("Episode " + (position + 1), item.title);
        // The default of 0 matches none of the expected types, so a missing extra fails the check.
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertTrue(intent.hasExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void shareTrackFromContextMenu() throws Exception {
        activity.onContextItemSelected(contextItem(0, 4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Episode 1 http://localhost:8000/audio/episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusalsAndMissingTracksSetNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        // Group 2 is notification. Cancelling the settings page ends the request before any
        // storage request is made.
        activity.onContextItemSelected(contextItem(0, 2));
        clickPositive();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWrite(true);
        // With writing allowed, the request goes straight to storage, and the denial leaves no
        // service started.
        activity.onContextItemSelected(contextItem(0, 2));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted(SetRingtoneService.class));

        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, 1));
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A RoboMenuItem has no row behind it, so the screen cannot find a track. Each of alarm
        // (3) and share (4) must show exactly one toast and set nothing.
        RoboMenuItem noTrack = new RoboMenuItem(2);
        for (int group : new int[] {3, 4}) {
            int toasts = ShadowToast.shownToastCount();
            noTrack.setGroupId(group);
            activity.onContextItemSelected(noTrack);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void playingTrackSurvivesRefreshAndRestart() throws Exception {
        play(1);
        MenuItem refresh = menu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        host.runUntil(() -> refresh.getActionView() == null);
        // The refresh swaps the list without stopping the playing track.
        assertTrue(host.audioService.isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals("Episode 2", host.audioService.getCurrentItem().title);

        controller.recreate();
        showList();
        host.runUntil(() -> shown(R.id.pause));
        assertEquals("Episode 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));

        controller.pause().stop();
        // After stop, the list's saved status is awaited so the restart restores from it.
        host.runUntil(() -> Audio563101_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        controller.restart().resume();
        host.runUntil(() -> shown(R.id.pause) && "Episode 2".equals(text(R.id.track_title)));
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused() && shown(R.id.play));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() throws Exception {
        // The default screen is torn down first so only the screen with the extra is live.
        stopScreen();
        controller = Robolectric.buildActivity(Audio563101.class, new Intent(host.app, Audio563101.class)
                .putExtra("AutoPlayTrack", 1)).setup();
        showList();
        host.runUntil(() -> host.audioService.isPlaying() && "Episode 2".equals(text(R.id.track_title)));
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        // AutoPlayTrack acts only once: after a restart the track stays paused.
        controller.recreate();
        showList();
        host.runUntil(() -> shown(R.id.play));
        assertTrue(host.audioService.isPaused());
    }

    @Test
    public void timeRunsWhilePlayingAndBlinksWhilePaused() throws Exception {
        play(0);
        // 2100 ms is just over two seconds, so the time reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        boolean hidden = false;
        // Four half-second steps cover two seconds of the pause, and at least one must catch the
        // time hidden.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
        click(R.id.play);
        host.runUntil(() -> host.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1.5 seconds after resuming, the time is steadily shown.
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatModeChosenOnScreen() throws Exception {
        // Two taps go from off through ONE_TRACK to ALL_TRACKS, so the end of Episode 2 wraps
        // round to Episode 1.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.runUntil(() -> "Episode 1".equals(text(R.id.track_title)) && host.audioService.isPlaying());
        // A third tap turns repeat off, so the end of Episode 2 stops playback.
        click(R.id.indicator_repeat);
        row(1).performClick();
        host.runUntil(() -> "Episode 2".equals(text(R.id.track_title)) && host.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.runUntil(() -> host.audioService.isStopped() && shown(R.id.play));
    }

    @Test
    public void unplayableTrackShowsTheServiceError() throws Exception {
        // The shadow MediaPlayer throws for this data source, so Episode 2 cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/episode2.wav"),
                new IOException("unplayable"));
        row(1).performClick();
        host.runUntil(() -> host.audioService.isStopped() && shadowOf(host.app).peekNextStartedService() == null);
        // The service's error replaces the title, and the play button stays visible.
        assertEquals("Cannot play Episode 2", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
