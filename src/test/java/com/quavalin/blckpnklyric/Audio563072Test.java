/*
 * Robolectric tests that drive the Audio563072 screen as a user would, by tapping rows, buttons,
 * options-menu and context-menu items. They check the effect both in the views and in the host's
 * audio service. Every test gets a fresh ScreenHost and activity, and shown() holds each test back
 * until the list has its four tracks and the service has a playlist. Helpers lay the list out at a
 * fixed 480x800 so row holders exist. They also read started activities, started services and
 * permission requests back from Robolectric's shadows, and answer permission requests by calling
 * the screen's callback directly.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio563072Test {

    /**
     * Indexed by adapter position. Position 3 is the live stream: its track info shows server
     * figures and it cannot become a sound.
     */
    private static final String[] TITLES = {"Low Tone", "High Tone", "Remote Tone", "Stand-in Radio"};
    /**
     * SetRingtoneService's extra keys are this prefix plus a name, as in RINGTONE + "AUDIO_ITEM".
     */
    private static final String RINGTONE = "com.quavalin.blckpnklyric.SetRingtoneService.";

    /**
     * Built anew for each test. The helpers take the application and the audio service from it,
     * and use its runUntil to wait for asynchronous work.
     */
    private ScreenHost host;
    private ActivityController<Audio563072> controller;
    private Audio563072 screen;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        host = new ScreenHost();
        // as Activity000 opens it
        controller = Robolectric.buildActivity(Audio563072.class,
                new Intent().setClassName(host.app, host.app.getPackageName() + ".Audio563072")).setup();
        // Waits for the list and the service before any test body runs, so every test starts from
        // a bound, filled screen.
        shown();
    }

    /** Receivers outlive a test in the shared LocalBroadcastManager unless the screen stops. */
    @After
    public void closeScreen() {
        // Tears down whichever controller the field holds last, including the ones that tests
        // build themselves.
        controller.pause().stop().destroy();
    }

    private void shown() throws Exception {
        // Re-read after every recreate, because controller.get() then returns a new activity with
        // new views.
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The adapter can fill before the service connects and receives its playlist, so both
        // conditions are awaited.
        host.runUntil(() -> list.getAdapter().getItemCount() == 4 && host.audioService.getPlaylist() != null);
    }

    private TextView row(int position) {
        // Measuring and laying out with exact specs makes the RecyclerView bind its holders.
        // Without this, findViewHolderForAdapterPosition returns null. It is redone on every call
        // so the rows follow adapter changes such as a shuffle.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Each row's itemView is itself the TextView that shows the title.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id, BooleanSupplier until) throws Exception {
        screen.findViewById(id).performClick();
        host.runUntil(until);
    }

    private void play(int position, String title) throws Exception {
        row(position).performClick();
        // Waiting on the title as well as isPlaying makes sure the screen has caught up with the
        // service, and not only the service with the tap.
        host.runUntil(() -> host.audioService.isPlaying() && title.equals(text(R.id.track_title)));
    }

    private void contextAction(int position, int label) throws Exception {
        // A long press shows the context menu as a platform AlertDialog whose list entries are
        // MenuItems. The title check proves the menu belongs to the pressed row.
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(TITLES[position], shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by label, not by index, so the helper still works when an item is
            // left out, as the ringtone item is without a phone.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context item " + screen.getString(label));
    }

    private Intent sent() {
        // Each call consumes one started activity, so the next call reads a later one.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent;
    }

    private Intent ringtoneIntent() {
        // Drains started services until a SetRingtoneService intent appears. Other services passed
        // over are gone for later lookups, and null means none was started.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private void assertSoundSet(int position, int type) {
        Intent intent = ringtoneIntent();
        AudioItem item = intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
        assertEquals(TITLES[position], item.title);
        assertEquals("Audio563072", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        // The tests expect type 1 for the ringtone item, 2 for the notification item and 4 for the
        // alarm item.
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid. The ringtone tests use it to decide
        // whether the screen first sends the user to the settings page.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStorageRequest(int code, int result) {
        // Only the latest request is checked. Its code tells which item asked: 1 for ringtone, 2
        // for notification, 3 for alarm in these tests.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A grant is also recorded on the shadow, so later permission checks agree with the result
        // passed below. A denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Robolectric shows no system permission dialog, so the result is delivered by calling the
        // callback directly.
        screen.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {result});
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private Dialog trackInfo(int position) throws Exception {
        contextAction(position, R.string.audio_context_menu_track_info);
        // The info loads asynchronously. The wait is for a support-library AlertDialog, which the
        // platform AlertDialog of the context menu never satisfies, so it ends only when the info
        // dialog itself is showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so a test can state that a field is absent with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], row(i).getText().toString());
        }
        // Before anything plays, the title shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        play(1, "High Tone");
        Playlist playlist = host.audioService.getPlaylist();
        assertEquals(4, playlist.size());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("High Tone", host.audioService.getCurrentItem().title);
        // The total is shown as minutes and seconds: the one-minute track reads 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // Advancing the main looper by two seconds moves the player on, and the screen's timer
        // redraws the elapsed time as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void controlButtonsAndSeekBarDrivePlayback() throws Exception {
        play(0, "Low Tone");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds, so 30000 is the halfway point and reads
        // 0:30.
        assertEquals(60000, seekBar.getMax());
        Bundle to = new Bundle();
        to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30000);
        // Setting progress through the accessibility action reports the change as coming from the
        // user, which is what makes the screen seek.
        seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, to);
        host.runUntil(() -> host.audioService.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause, host.audioService::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time is INVISIBLE rather than GONE, so the layout keeps its
        // place.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play, host.audioService::isPlaying);
        assertEquals("Low Tone", host.audioService.getCurrentItem().title);
        // Resuming keeps the seek position instead of starting over.
        assertTrue(host.audioService.getCurrentPosition() >= 30000);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next, () -> host.audioService.isPlaying() && "High Tone".equals(text(R.id.track_title)));
        click(R.id.prev, () -> host.audioService.isPlaying() && "Low Tone".equals(text(R.id.track_title)));

        // Stop is an options-menu item, not a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(host.audioService::isStopped);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreShownAndKept() throws Exception {
        // The off tint is captured first so later states can be compared against it. row(0) lays
        // the list out before the toggle so the rows can be read afterwards.
        ColorFilter off = tint(R.id.indicator_shuffle);
        row(0);
        // The effects are checked right after the click, so the wait condition is simply true.
        click(R.id.indicator_shuffle, () -> true);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // With shuffle on, the rows follow the service's shuffled order position by position.
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(host.audioService.getPlaylist().getItem(i).title, row(i).getText().toString());
        }
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertFalse(on.equals(off));

        click(R.id.indicator_repeat, () -> true);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // Repeat and shuffle use the same on tint.
        assertEquals(on, tint(R.id.indicator_repeat));

        // The menu items set a mode directly instead of stepping through the modes the way the
        // indicator taps do.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        // Shuffle goes back on just before the restart, so the new screen must read both modes
        // from the service.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        controller.recreate();
        shown();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // From ALL_TRACKS one tap turns repeat off, whereas from off the earlier tap went to
        // ONE_TRACK.
        click(R.id.indicator_repeat, () -> true);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_repeat));
    }

    @Test
    public void shareAndGoToCurrentTrackFromTheMenu() throws Exception {
        play(2, "Remote Tone");
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is "Listening to", the title and the track's URL.
        assertEquals("Listening to Remote Tone http://localhost:8000/audio/remote.wav",
                sent().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheLiveStreamFiguresFromItsServer() throws Exception {
        Dialog info = trackInfo(3);
        String title = text(info, R.id.title_text);
        // The title begins with the track's own name and ends with the stream's current artist and
        // song.
        assertTrue(title, title.startsWith("Stand-in Radio") && title.endsWith("Stand-in Artist - Stand-in Song"));
        String server = text(info, R.id.shoutcast_text);
        for (String figure : new String[] {"Server online", "Listeners: 3 (5 unique)", "Peak listeners: 7",
                "Max listeners: 100", "Bitrate: 128 kbps"}) {
            assertTrue(server, server.contains(figure));
        }
        assertEquals("A live stream from the stand-in server", text(info, R.id.description_text));
        // The artist field is hidden for the stream, so it reads as null.
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorage() throws Exception {
        // Storage must be mounted, or the sound request ends at the storage check (see the last
        // test).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings op, the ringtone item first shows a dialog. Its positive
        // button opens the system page for this package.
        allowWriteSettings(false);
        contextAction(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

        // Writing is allowed before the result arrives, so the screen goes on to the storage
        // request with code 1.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertSoundSet(0, 1);
    }

    @Test
    public void notificationAndAlarmSoundsSkipTheStepsAlreadyAllowed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextAction(1, R.string.audio_context_menu_notification_sound);
        // Code 2 belongs to the notification item. The grant recorded here is why the alarm item
        // below asks for nothing and the sound is set at once.
        answerStorageRequest(2, PackageManager.PERMISSION_GRANTED);
        assertSoundSet(1, 2);

        contextAction(2, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(2, 4);
    }

    @Test
    public void shareATrackFromItsContextMenu() throws Exception {
        contextAction(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone http://localhost:8000/audio/remote.wav",
                sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLiveStreamCannotBecomeASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and granted, so only the live-stream rule can stop this request.
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextAction(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
    }

    @Test
    public void trackInfoOfAFileShowsItsOwnTitleAndDescription() throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so each file gets a fresh screen.
        for (int position = 0; position < 3; position += 2) {
            Dialog info = trackInfo(position);
            assertEquals(TITLES[position], text(info, R.id.title_text));
            // The bundled file's description ends "with the app" and the remote one's ends
            // "server".
            assertTrue(text(info, R.id.description_text).endsWith(position == 0 ? "with the app" : "server"));
            assertNull(text(info, R.id.shoutcast_text));
            controller.recreate();
            shown();
        }
    }

    @Test
    public void aRestartKeepsTheTrackAndItsPlayState() throws Exception {
        play(1, "High Tone");
        // The track and its play state live in the service, so the recreated screen shows them
        // again without a new tap.
        controller.recreate();
        shown();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause, host.audioService::isPaused);
        controller.recreate();
        shown();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // A paused track comes back paused after a restart, with the current time hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void aStopBeforeTheServiceConnectsLetsGoOfTheBinding() throws Exception {
        // The default screen is torn down first, so the only binding left is the one made below.
        closeScreen();
        controller = Robolectric.buildActivity(Audio563072.class, new Intent(host.app, Audio563072.class)).create().start();
        // Stopping right after start, before the main looper delivers the connection, must still
        // unbind the pending connection.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        controller.stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
        // After starting again and idling, the screen binds anew and plays normally.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shown();
        play(1, "High Tone");
    }

    @Test
    public void aTrackNamedInTheLaunchIntentPlaysOnConnect() throws Exception {
        controller = Robolectric.buildActivity(Audio563072.class,
                new Intent(host.app, Audio563072.class).putExtra("AutoPlayTrack", 3)).setup();
        shown();
        host.runUntil(() -> host.audioService.isPlaying() && "Stand-in Radio".equals(text(R.id.track_title)));
    }

    @Test
    public void movingOnFromATrackFollowsTheRepeatMode() throws Exception {
        play(3, "Stand-in Radio");
        // At the last track with repeat off, next leaves the current item in place. The wait ends
        // once no started-service command is left pending.
        click(R.id.next, () -> shadowOf(host.app).peekNextStartedService() == null);
        assertEquals("Stand-in Radio", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, next from the last track wraps around to position 0.
        click(R.id.next, () -> "Low Tone".equals(text(R.id.track_title)) && host.audioService.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // 61 seconds outlasts the one-minute track, so it ends. With single repeat the same track
        // starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.runUntil(host.audioService::isPlaying);
        assertEquals("Low Tone", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of Low Tone moves on to High Tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.runUntil(() -> host.audioService.isPlaying() && "High Tone".equals(text(R.id.track_title)));
    }

    @Test
    public void theRingtoneItemNeedsAPhone() throws Exception {
        row(0).performLongClick();
        // With a phone the menu has five items. Without one it has four, and the missing item is
        // the ringtone one.
        assertEquals(5, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(4, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse(((MenuItem) items.getItem(i)).getTitle().toString().contains("ringtone"));
        }
    }

    @Test
    public void deniedStepsEndTheRequestWithoutASound() throws Exception {
        allowWriteSettings(false);
        contextAction(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Cancelling the settings page ends the request: no storage request follows.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        allowWriteSettings(true);
        contextAction(1, R.string.audio_context_menu_alarm_sound);
        // Code 3 belongs to the alarm item. The denial ends that request without a sound, which
        // the final null check covers.
        answerStorageRequest(3, PackageManager.PERMISSION_DENIED);

        // Once a rationale is due, the notification item first shows the explanation, and its
        // negative button drops the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextAction(1, R.string.audio_context_menu_notification_sound);
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // This test never marks storage mounted, so with the permission granted, the notification
        // item stops at the storage check with a toast.
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextAction(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
    }

    @Test
    public void anotherScreensListInTheServiceIsLeftAlone() throws Exception {
        // A one-track list filed under the other screen's name, put into the service before the
        // screen is recreated.
        Playlist other = new Playlist.PlaylistBuilder("Audio563101/other", null)
                .addTracks(new String[] {"other.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"})
                .build();
        host.audioService.setPlaylist(other);
        controller.recreate();
        shown();
        assertSame(other, host.audioService.getPlaylist());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        // With another screen's list in the service, next neither starts playback nor moves that
        // list.
        click(R.id.next, () -> shadowOf(host.app).peekNextStartedService() == null);
        assertTrue(host.audioService.isStopped());
        assertEquals(0, other.getCurrentIndex());
        // The tap moved only the screen's own position, so row 1 is now bold. Sharing then names
        // High Tone without a link.
        assertSame(Typeface.DEFAULT_BOLD, row(1).getTypeface());
        assertNull(row(0).getTypeface());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to High Tone", sent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
