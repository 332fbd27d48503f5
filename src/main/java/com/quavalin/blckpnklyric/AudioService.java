/*
 * Keeps one MediaPlayer for the current track of a shared Playlist and moves it through Stopped,
 * Preparing, Playing and Paused. Commands from onStartCommand, the MediaPlayer callbacks and the
 * load hook lead into play, pause, resume, stop and fail, which release and rebuild the player.
 * Each state change is copied into the playlist's playerState and sent as a local broadcast. Only
 * Playing keeps the service in the foreground with a notification. The static instance lets
 * playlist managers' worker threads reach the service, and their work is posted to the main thread
 * first.
 */
package com.quavalin.blckpnklyric;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets through their file descriptors,
 * everything else by URL. Screens bind to it, hand it their playlist and start it with the play,
 * pause, stop, next and previous actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.quavalin.blckpnklyric.";
    /**
     * The command actions are private; screens get them from the getter methods at the end of this
     * class.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 563;
    /** Failing tracks in a row that are skipped before playback stops. */
    private static final int MAX_ERRORS = 3;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Consecutive playback errors; the screens reset it on each user action. */
    public int errorCount;

    /**
     * Main-looper handler that moves the hooks' work off the playlist managers' worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the static hooks and bound screens read it; methods copy it into a local
     * once, so one call sees one list.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Non-null from play until releasePlayer; it is created on the main thread, so its callbacks
     * come back there.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Together with stoppedUri and stoppedPosition, this decides whether onPrepared seeks back to
     * where stop left the same uri.
     */
    private boolean resumePosition = true;
    /**
     * Recorded by stop and not cleared elsewhere, so any later start of that uri resumes there
     * while resumePosition is true.
     */
    private String stoppedUri;
    private int stoppedPosition;
    /** A download-then-play request waiting for its playlist to be reloaded. */
    private String pendingPlaylistId;
    /**
     * pendingIndex and pendingTitle belong to pendingPlaylistId and are read only after a load
     * with that id arrives.
     */
    private int pendingIndex;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the static hooks can reach the service as soon as it exists;
        // onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels only exist from API 26 on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Next and previous play only when the list reports that its position moved; at either end
        // nothing happens.
        Playlist p = playlist;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && p != null && p.next(Playlist.PlaylistTrigger.MANUAL)) {
            play(p.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && p != null && p.previous()) {
            play(p.getCurrentIndex());
        }
        // START_NOT_STICKY: a killed service is not recreated to replay an old command.
        return START_NOT_STICKY;
    }

    /**
     * A request carrying another playlist's id and a load intent (a download finished after its
     * screen was gone) first reloads that playlist; onPlaylistLoaded then plays the track.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist p = playlist;
        // Reload only when the request names a list other than the one held, or no list is held; a
        // request for the current list plays directly.
        if (playlistId != null && loadIntent != null && (p == null || !playlistId.equals(p.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        // Resume needs the same index, a paused player and the very same item object; a rebuilt
        // list with equal tracks restarts the track instead.
        if (p != null && p.isCurrentIndex(index) && state == State.Paused && p.getItem(index) == currentItem) {
            resume();
        } else {
            play(index);
        }
    }

    /** Called by a playlist manager's worker thread after a fresh load. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, where handlePlay sets the pending fields, so they are
            // read and cleared on the thread that writes them.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with an expanded list, before it replaces the
     * manager's current one. The screen hands the expanded list over itself, so the service keeps
     * playing its copy.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    private void playPending(Playlist loaded) {
        // Loads of other lists, and loads with no request waiting, are ignored.
        if (loaded.id == null || !loaded.id.equals(pendingPlaylistId)) {
            return;
        }
        pendingPlaylistId = null;
        int index = pendingIndex;
        AudioItem item = loaded.getItem(index);
        // The list may have been rebuilt since the request; the title finds the track again.
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            // The loop does not stop at the first hit, so with duplicate titles the last one wins.
            // With no hit the old index stays, and play falls back if it is invalid. Example:
            // pendingIndex 4 with "Song B" moved to 2 gives index 2.
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                }
            }
        }
        setPlaylist(loaded);
        play(index);
    }

    /** Plays the track at index, or the list's current track (else the first) for an invalid one. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        if (!p.isValidIndex(index)) {
            // Example: index -1 (no index extra) with the list's current index 3 plays track 3;
            // with no valid current index it plays track 0.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        // The old player is released before the index moves, so only one player exists at a time.
        releasePlayer();
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = p.assetFolder;
                // Asset uris are relative to the playlist's asset folder, and a null or empty
                // folder means the asset root. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed in every case once setDataSource has returned or
                    // thrown.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync so onPrepared finds Preparing and starts playback; a pause
            // in between turns it into Paused.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks back only for the uri that was last stopped, and only while resumePosition is set.
        if (resumePosition && currentItem != null && currentItem.uri.equals(stoppedUri)) {
            mp.seekTo(stoppedPosition);
        }
        // A pause that came while preparing keeps the track paused.
        if (state == State.Preparing) {
            mp.start();
            // The error run ends only on a track that actually starts.
            errorCount = 0;
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // The list decides with the AUTOMATIC trigger whether another track follows; when none
        // does, playback stops.
        if (p != null && p.next(Playlist.PlaylistTrigger.AUTOMATIC)) {
            play(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /** Reports the failing track, then skips to the next one until MAX_ERRORS fail in a row. */
    private void fail() {
        AudioItem item = currentItem;
        // Example with MAX_ERRORS 3: the first and second failures in a row skip ahead, and the
        // third stops playback.
        errorCount++;
        releasePlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, item != null ? item.title : ""));
        Playlist p = playlist;
        // Skipping uses the MANUAL trigger, and playback stops when the list has no next track.
        if (errorCount < MAX_ERRORS && p != null && p.next(Playlist.PlaylistTrigger.MANUAL)) {
            broadcast(intent);
            play(p.getCurrentIndex());
        } else {
            currentItem = null;
            setState(State.Stopped);
            // After Stopped, which blanks the screens' title, so the message stays shown.
            broadcast(intent);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // While preparing, only the state changes; onPrepared then sees Paused and leaves the
            // player unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        // A player paused during preparation is not ready yet, so returning to Preparing lets
        // onPrepared start it.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    /** Keeps the playlist; a later start of the same track resumes where it stopped. */
    private void stop() {
        AudioItem item = currentItem;
        // Only a prepared player has a position; otherwise the earlier saved position stays.
        if (item != null && prepared) {
            stoppedUri = item.uri;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so prepared never outlives the player it describes.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Screens sharing this Playlist object read the state from it as well as from the
            // broadcast.
            p.playerState = newState;
        }
        if (newState == State.Playing) {
            // Each move to Playing rebuilds the notification, so it shows the current now-playing
            // text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            // Preparing leaves the foreground state as it is; Paused and Stopped drop it and
            // remove the notification.
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent with a category only matches filters that list that category, so receivers
        // must register CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Ongoing while playing; a tap reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        Playlist p = playlist;
        // Uses the owner screen's class when the playlist names one, else the app's launch intent.
        Intent intent = p != null && p.ownerClassName != null ? new Intent().setClassName(this, p.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    public boolean isTrackLoaded() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds, or -1 while unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 while unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int millis) {
        // Ignored until onPrepared; a seek also announces the new position to the screens.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    /** Whether the next start of the last stopped track resumes where it stopped. */
    public void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    /**
     * With no playlist the mode is dropped, and the getters then answer OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
