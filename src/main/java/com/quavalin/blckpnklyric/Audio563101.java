/*
 * Lists one playlist's tracks in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents, while a bar of play, pause, previous, next, shuffle and repeat
 * controls mirrors what the service reports. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by Audio563101_PlaylistManager, whose
 * broadcasts arrive through PlaylistManagerReceiver and replace the shown list. Playback state
 * reaches the screen through local broadcasts handled by AudioServiceReceiver, plus a one-second
 * position poll while a track plays. Context-menu entries set a track as ringtone, notification or
 * alarm sound after a two-step permission flow, share it, or open a track-info dialog filled by
 * background metadata tasks. The service binding and all three receivers are set up in onStart and
 * released in onStop.
 */
package com.quavalin.blckpnklyric;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity showing an audio playlist with playback controls.
 */
public class Audio563101 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {
    /**
     * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, and
     * its result later opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it to resume the pending ringtone
     * action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    // Permission request codes, equal to the context menu groups
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These values double as request codes for ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can map each grant back to the matching TYPE_ constant.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * TYPE_ALARM is 4, not 3, so these values cannot be used in place of the permission codes;
     * onRequestPermissionsResult and requestWritePermission translate one set into the other.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /*package*/ int appIndex = -1;
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; several branches compare it against the no_track string
     * before overwriting the title.
     */
    private String statusText;
    /**
     * Set from the binder when audioConnection connects and cleared in onDestroy; every use below
     * checks it for null, because most UI actions arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while audioCacheService is null, the context actions fall back to
     * sending AudioCacheService intents instead of direct calls.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass over the playlist stops between
     * items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when the track-info dialog is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ AudioItem pendingItem;
    /*package*/ LoaderTask currentTask;
    /*package*/ volatile String lastBadStreamUri;
    /**
     * True when the resource arrays mark the playlist as needing expansion by the playlist
     * manager; it decides whether onRestart reloads and onStop saves, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both a playlist and the service are available; onCreate
     * clears it, and the two auto-play paths clear it after one use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has no refresh entry;
     * showRefreshMenu and hideRefreshMenu swap its action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /*package*/ boolean showingTrackInfo;
    /**
     * The list shown in the adapter; it can be replaced by the service's matching instance on
     * connect or by the manager's result on load and expand, so code below re-reads it rather than
     * caching it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource metadataTask;
    /**
     * seekBar and titleView are reset to null in onStop, which forces refreshPlayerUi and
     * setTrackTitle to look the views up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Cached because setPlayPauseVisible toggles these two; exactly one of them is visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending ringtone action carried across the permission dialogs and the settings screen, since
     * the permission callbacks do not report which track was chosen; -1 in both means nothing is
     * pending, and every path that finishes or cancels resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the text of one still showing instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Starting tint values, kept until applyColors replaces them from the toolbar theme or from a
     * swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * onStart binds only when both flags are false; serviceBinding marks a bindService call whose
     * connection may not have arrived, and onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries; each is checked both when the menu is built and again
     * when an entry is picked.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blinker tick, so currentTimeView alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * runnables posted to it run on the UI thread; showTrackInfo and onPrepareDialog use it to
     * deliver results there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService; on connect it refreshes the player bar, reconciles the shown
     * playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference, and audioService can still be
            // null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the bar first reflects whatever
            // the service was already doing.
            refreshPlayerUi();
            // A paused service that is on this playlist makes the current time blink, the same cue
            // AudioServiceReceiver gives for a Paused broadcast.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Refresh playlist, if there is one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted as the shown instance,
                // so index and state are shared with the service; an empty or missing one receives
                // ours instead. A non-empty playlist that does not match is left alone, so the
                // service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // errorCount and the resume flag are reset each time the service's
                        // playlist is adopted or replaced here.
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Add the new playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePosition(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayPending, and both are cleared so
                // auto-play runs once; with AutoPlayTrack 3, playTrack(3) runs and autoPlayTrack
                // returns to -1. Unlike refreshPlaylistAdapter, this path plays whatever the
                // service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last, after the service has its playlist, because the mode
            // getters can fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; once bound, the context actions call the service directly
     * instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The two calls run in this order: load "audio_cache.dat" if not found, then switch to
            // this activity's own cache file.
            audioCacheService.startLoadIfNotFound("audio_cache.dat");
            audioCacheService.switchToFile("Audio563101_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
        }
    };
    /**
     * blinkVisible starts false, so the first tick hides the current time and the next one shows
     * it again; the tick rate belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position once a second while a track plays, and stops rescheduling
     * itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // After onStop nulls seekBar, a pending run ends here without rescheduling.
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            // -1 from the service means no position; the time then reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Rescheduled only while playing, so the loop ends by itself when playback pauses or
            // stops; refreshPlayerUi starts it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio563101_activity_title);
    }

    /**
     * Supplies the layout for the base activity, which calls this override rather than this
     * activity calling it directly.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved state, reads the auto-play extra, then
     * either starts a playlist load or builds the playlist from resources; playback itself waits
     * for onStart to bind the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this activity is registered through this local manager, so only
        // broadcasts sent in-process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio563101_activity_title);

        // The stub is inflated once here; if the layout lacks it, the controls are looked up among
        // the existing views instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file. onToolbarSwatchReady looks
            // the panel up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause go into fields for later toggling; the other four buttons only need this
        // activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the lines below dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value set before onCreate is kept; only the -1 default is replaced.
        if (appIndex == -1) {
            appIndex = AppInfo.getDefaultAppIndex(this);
        }

        // configChange records that a track-info dialog or fetch was active. In that case the
        // playlist load passes a max age of 0 instead of one day.
        boolean configChange = false;
        // Every key read here must match the key written in onSaveInstanceState; a mismatch
        // silently gives null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            configChange = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                configChange = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text through setTrackTitle shows it again at once, before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // These three flags restore the refresh spinner state and whether the playlist is
            // expandable.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, its result arrives later through
        // PlaylistManagerReceiver, so nothing is built here; the list it holds is shown until
        // then. A fixed playlist is built synchronously from the resource arrays.
        if (!Audio563101_PlaylistManager.isLoadingOrExpanding(this)) {
            // In the expandable case, playlist stays null until PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED reaches PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio563101_track_types,
                    R.array.Audio563101_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !configChange ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed playlist takes its tracks from four parallel resource arrays, and its
                // shuffle and repeat modes from this activity's preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio563101/playlist_999088_823661_563101";
                builder.addTracks(this,
                        R.array.Audio563101_track_files,
                        R.array.Audio563101_track_titles,
                        R.array.Audio563101_track_descriptions,
                        R.array.Audio563101_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The adapter gets the new playlist at once; auto-play waits, because the service
                // is not bound yet.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the
            // restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio563101_track_types,
                        R.array.Audio563101_track_files);
            }
            // The manager's current list is shown while it works; it may be the empty shell set by
            // expandPlaylist.
            playlist = Audio563101_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistAdapter();
            // Only expansion shows the spinner here; a load in progress does not.
            if (Audio563101_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the control bar: play, pause, previous, next, title and both time labels get the
     * primary color, while shuffle and repeat get the secondary one. With -1 and no toolbar theme,
     * the previous primary color is kept.
     */
    private void applyColors(int primaryColor) {
        // -1 means: take the color from the toolbar theme
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtil.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, toolbarTheme));
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color defaults to the primary and is replaced by the theme's secondary
        // when a toolbar theme exists, so without a theme all controls share one tint.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtil.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.secondaryColor = ThemeUtil.getSecondaryColor(ThemeUtil.createThemedContext(this, toolbarTheme),
                    this.primaryColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView= (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.primaryColor);
    }

    /**
     * A normalColor of -1 leaves the control bar background unchanged, but the colors are applied
     * again either way; a highlightedColor of -1 falls back to the theme color inside applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int highlightedColor) {
        if (normalColor != -1) {
            this.toolbarColor = normalColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyColors(highlightedColor);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three local receivers; every registration is guarded by
     * a null check, so a repeated onStart without an onStop in between does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 is the same intent playTrack may bind with later;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quavalin.blckpnklyric.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Service events: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.broadcast.STATE_CHANGED");
            filter.addAction("com.quavalin.blckpnklyric.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavalin.blckpnklyric.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavalin.blckpnklyric.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavalin.blckpnklyric.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results of SetRingtoneService, which setAsRingtone starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavalin.blckpnklyric.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Results of the playlist manager's load, save and expand work, plus its errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Usually runs before the connection arrives, so the bar first shows the idle "no track"
        // state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity either expands the playlist again or reloads the saved one,
        // which is accepted if it is under one day old.
        if (playlistExpandable) {
            // Statuses other than EXPANDED and SAVED trigger no reload.
            AdHelper.reset();
            PlaylistStatus status = Audio563101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback info on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the service binding and all three receivers so nothing updates a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio563101_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending, or whose service disconnected, is released as well.
        if (serviceBound || serviceBinding) {
            // Unbinding here, rather than in onDestroy, pairs with the bind in onStart.
            unbindService(audioConnection);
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

        // Force refresh
        titleView = null;
        // The spinner is hidden because the receiver that would clear it on PLAYLIST_EXPANDED is
        // now unregistered.
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // A metadata fetch still running is cancelled, so its result cannot open a dialog on a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Flags a configuration-change restart before delegating to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back; the key names on both sides must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise the last
        // stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion: an empty playlist shell carrying the path and modes is stored in the
     * manager, and the manager service is sent the four resource-array ids and the file name. The
     * result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio563101_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio563101/playlist_999088_823661_563101";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shell is placed in the manager before the service intent is sent.
        Audio563101_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio563101_track_files);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio563101_track_titles);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio563101_track_descriptions);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio563101_track_types);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", "Audio563101_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager also saves the expanded list;
        // PLAYLIST_EXPANDED handling does not call savePlaylist.
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshMenu();
    }

    /**
     * Points the adapter at the current playlist, restores the saved scroll position and runs any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio563101));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The position comes from the activity's own preferences, written by savePlaybackState,
        // not from the getPrefs file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPos);
        }

        // See if we need to auto-play
        if (playlist != null && audioService != null) {
            // Auto-play here starts only when the service is stopped, or paused on another
            // playlist; paused on this same playlist, the request is dropped but still cleared.
            // Example: AutoPlayTrack 2 with the service paused on a different list plays track 2.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when the user taps a list item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist index first, then, if the row has an item and the service exists, hands
     * the playlist to the service and sends its play action with the index. With no service, only
     * the local index moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position) : null;
        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePosition(false);
            // The play action comes from the service instance, and the intent is addressed to its
            // runtime class.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX", position);
            startService(intent);

            // Force refresh
            titleView = null;

            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the bar; otherwise the bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavalin.blckpnklyric.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the mode name;
     * commit writes synchronously. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Applies the shuffle mode to both the shown playlist and the service's, updates the icon and
     * stores it. SEQUENTIAL only sets the mode; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling reorders the shown playlist in place.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // the rows show the new order, so a tapped row plays the track it shows
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // The service's playlist gets the mode in any case, but is reordered only when its tracks
        // differ from the shown list's.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service's playlist if it differs from ours
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameTracks(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The stored name wins, defaulting to OFF. Enum valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track index in the
     * activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // If no row is completely visible, 0 is stored, so the list later scrolls to the top
            // instead of receiving an invalid position.
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION)
                listPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);
                    // Store some additional info for resume
                    if (playlist != null) {
                        // playerState is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /*-------- Options and context menu handling --------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: share is pinned as an action when enabled, and refresh is kept
        // only when needRefreshAction is set. A spinner request that arrived before the menu
        // existed is honoured here, once refreshMenuItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is the base activity's own overload, not the framework
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the radio entry matching the stored mode is checked; any shuffle
     * mode other than SEQUENTIAL counts as on, and any repeat mode besides ONE_TRACK and
     * ALL_TRACKS maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                    index = R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(index);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(index);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; only cases that set result to true stop the base class from also
     * handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the list position first, then re-expands the playlist from its
            // resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                result = true;
                break;
            // The shuffle cases leave result false, so the base class also sees these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Shows a fixed "no current track" toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The share text prefers the service's now-playing title and sharable URI; failing
            // that it uses the playlist's current item, and failing that the app name.
            case R.id.share:
                String shareMessage = "";
                // With a loaded track titled "Song A" and a sharable URI U, the text is
                // listening_to("Song A") + " " + U; a title equal to no_track is left out.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasSharableUri()) {
                        if (shareMessage.length() > 0)
                            shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, and the message stays empty.
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildShareText(currentItem);
                    }
                }
                // An empty message falls back to listening_to with the app name.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIndex));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(share);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds a matching one;
     * most UI updates and all seek and skip forwarding depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds a track's context menu: the item id of every entry is the track position and the
     * group id selects the action, which onContextItemSelected decodes.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu,
                                        int position) {
        // An invalid position leaves the menu without entries or header.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Group 6 opens the track-info dialog and is added only when the item exists.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position,
                    0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs telephony; notification, alarm and share depend only on their flags.
        if (contextRingtoneEnabled && isPhoneCapable())
            menu.add(1, position, // Group
                    0, R.string.audio_context_menu_ringtone);
        if (contextNotificationEnabled)
            menu.add(2, position, // Group
                    0, R.string.audio_context_menu_notification_sound);
        if (contextAlarmEnabled)
            menu.add(3, position, // Group
                    0, R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled)
            menu.add(4, position, // Group
                    0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position
        int position = item.getItemId();

        // Do nothing with header
        if (position == -1)
            return super.onContextItemSelected(item);

        // Group 6 is track info, groups 1 to 4 are ringtone, notification, alarm and share, and
        // the switch below handles groups 11 to 19.
        int group = item.getGroupId();
        // The item is stored in pendingItem before showDialog, because onPrepareDialog reads it to
        // start the fetch.
        if (group == 6) {
            // Get item info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Any group outside 1 to 4 that the switch does not handle goes to the base class.
        if (group != 1
                && group != 2
                && group != 3
                && group != 4) {
            AudioItem audioItem;
            switch (group) {
                // Download then play: a PLAY intent for this track is wrapped in a PendingIntent
                // and handed to the cache service, directly if bound, otherwise through a DOWNLOAD
                // intent with AUTOPLAY set.
                case 11:
                    if (playlist == null)
                        break;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate RequestCodes.next() values keep the two PendingIntents
                        // distinct; PendingIntents with equal request codes and equal intents
                        // would be shared.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;

                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.quavalin.blckpnklyric.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX", position);
                        intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio563101_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.quavalin.blckpnklyric.extra.TITLE", trackTitle);
                        // A PendingIntent for loading the saved playlist file travels with the
                        // play intent as an extra.
                        Intent loadIntent = Audio563101_PlaylistManager.createLoadIntent(this,
                                "Audio563101_playlist.json");
                        intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode,
                                        intent, 0);
                        if (pendingIntent != null) {
                            // Bound cache service: the download is started directly with the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                // Start the cache service with an intent for delayed play
                                Intent serviceIntent = new Intent("com.quavalin.blckpnklyric.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download without playing; live streams and items that are not downloadable are
                // skipped.
                case 12:
                    if (playlist == null)
                        break;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.quavalin.blckpnklyric.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Cancelling a download works only while the cache service is bound; otherwise
                // nothing happens.
                case 13:
                    if (playlist == null)
                        break;
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both just play the track.
                case 14:
                    playTrack(position);
                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when the service holds this playlist and the chosen
                // row is its current track, so acting on another row does nothing.
                case 16:
                    if (audioService == null
                            || playlist == null)
                        break;
                    // Make sure playlist and current are the same
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService == null
                            || playlist == null)
                        break;
                    // Make sure playlist and current are the same
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // Resets the saved position: on the current track of this playlist it also seeks
                // the service to 0; on any other track it only clears the stored progress, and
                // only when the cache service is bound.
                case 18:
                    if (audioService == null
                            || playlist == null)
                        break;
                    boolean positionReset = false;
                    // Make sure playlist and current are the same
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }
                        positionReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                            positionReset = true;
                        }
                    }
                    // Rows are redrawn only when a reset actually happened.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                // Removes the cached copy, directly if bound, otherwise through a DELETE intent.
                case 19:
                    if (playlist == null)
                        break;
                    // De-cache item
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent serviceIntent = new Intent("com.quavalin.blckpnklyric.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed, even when a guard skipped the
            // work.
            return true;
        }

        Intent intent = null;

        // Groups 1 to 3 equal the PERMISSION_ codes, which are passed on. Without write-settings
        // access the user is sent to the settings screen first; the storage permission is asked
        // for afterwards in onActivityResult.
        if (group == 1) {
            if (contextRingtoneEnabled) {
                if (canWriteSettings())
                    requestWritePermission(PERMISSION_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
            }
        } else if (group == 2) {
            if (contextNotificationEnabled) {
                if (canWriteSettings())
                    requestWritePermission(PERMISSION_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
            }
        } else if (group == 3) {
            if (contextAlarmEnabled) {
                if (canWriteSettings())
                    requestWritePermission(PERMISSION_ALARM, position);
                else
                    requestWriteSettingsPermission(PERMISSION_ALARM, position);
            }
        } else if (group == 4 && contextShareEnabled) {
            if (playlist != null) {
                // Get item info
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String message = buildShareText(audioItem);
                    if (message.length() == 0)
                        message = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appIndex));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
                startActivity(intent);
        }
        return true;
    }

    /**
     * Returns true if the app has permission to write system settings;
     * if running on devices below API 23, will always return true.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The callback gives no track, so the stored permissionTrackIndex is used; a grant for one of
     * the three codes sets the sound of the matching type. The pending fields are cleared
     * afterwards even for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Records the pending action, then asks for storage permission with an explanation dialog if
     * Android says one is due, asks directly otherwise, or acts at once when the permission is
     * already granted.
     */
    private void requestWritePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both dialog buttons share this listener, so it switches on the button id;
                // positive re-requests with the stored code.
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio563101.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), ok, cancel);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The grant or denial arrives later in onRequestPermissionsResult, which keeps the
            // pending fields until then.
            return;
        }
        // The permission is already granted
        switch (requestCode) {
            // Already granted: the pending fields are used here and then cleared.
            case PERMISSION_RINGTONE:
                setAsRingtone(position, TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                setAsRingtone(position, TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                setAsRingtone(position, TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons; cancelling with back or outside touch goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String aMessage,
                                   DialogInterface.OnClickListener aOkListener,
                                   DialogInterface.OnCancelListener aCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aOkListener)
                .setNegativeButton(android.R.string.cancel, aOkListener)
                .setOnCancelListener(aCancelListener)
                .create()
                .show();
    }

    /**
     * Asks for confirmation before opening the system write-settings screen; it is called only
     * after canWriteSettings returned false.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen reports back through onActivityResult with
                        // WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package so the screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.quavalin.blckpnklyric"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), ok, cancel);
    }

    /**
     * Receives a fetch result, possibly off the UI thread, and posts the dialog update to handler.
     * The task fields are cleared at once so no cancel path acts on a finished task.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamMetadata loaded) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (loaded != null && loaded != StreamMetadata.empty()) {
                        // With metadata, the title becomes the item title, two line separators and
                        // the current song; an empty current song leaves the title alone.
                        String lineSep = System.getProperty("line.separator");
                        if (loaded.getCurrentSong().length() > 0)
                            trackInfoTitle = item.title + lineSep
                                    + lineSep + loaded.getCurrentSong();
                        else
                            trackInfoTitle = item.title;
                        // The status block is five lines: online or offline from serverStatus,
                        // then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                loaded.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSep + getString(
                                R.string.metadata_current_listeners,
                                loaded.currentListeners,
                                loaded.uniqueListeners)
                                + lineSep + getString(
                                R.string.metadata_peak_listeners,
                                loaded.peakListeners)
                                + lineSep + getString(
                                R.string.metadata_max_listeners,
                                loaded.maxListeners)
                                + lineSep + getString(
                                R.string.metadata_bitrate, loaded
                                        .bitrate);
                    } else {
                        // No metadata leaves the status block empty, so onPrepareDialog hides that
                        // section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden for any dialog opened through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * This returns true only for a non-null URI that differs from lastBadStreamUri. A null URI
     * never counts as new.
     */
    private boolean isNewTrack(String uri) {
        return (uri != null)
                && !uri.equals(lastBadStreamUri);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them or starts their work each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {

                // The progress dialog is indeterminate and cancellable; cancelling it stops the
                // running fetch.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached dialog, so the next showDialog creates
                        // a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in the field so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreation does not restore the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For track info, copies the stored fields into the view, hiding each heading, divider and
     * text trio whose value is null or empty. For the progress dialog, starts the right fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The sections are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    // The artist, album, year, status and description sections below all follow
                    // the same three-view pattern.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting the scroll lets it run after layout; the saved offset is
                            // restored only when the description section is visible.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams go through MetadataFetchTask, asset files through AssetTrackTask on
                // an asset file descriptor, and other items through RemoteMetadataTask; each task
                // keeps currentTask so cancelling the dialog can stop it.
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams go through MetadataFetchTask, but only when isNewTrack says the
                    // URI differs from lastBadStreamUri. Otherwise the dialog opens at once with
                    // StreamMetadata.empty(), which shows the title and description without the
                    // listener statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewTrack(item.uri)) {
                            pendingItem = item;
                            ItemLoadListener listener = new ItemLoadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // showTrackInfo clears pendingItem and currentTask and removes this
                            // dialog.
                            showTrackInfo(item,
                                    StreamMetadata.empty());
                        }
                    } else {
                        // The non-live cases below all report through TrackInfoListener.
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackTask task = new AssetTrackTask(listener);
                            currentTask = task;
                            try {
                                // Prepend the playlist's asset folder if there is one
                                String path = item.uri;
                                // Asset paths are relative to the playlist's asset folder: with
                                // folder "music" and URI "a.mp3", the file opened is
                                // "music/a.mp3". An empty or null folder leaves the URI as it is.
                                String sourceFolder = playlist.assetFolder;
                                if (sourceFolder != null
                                        && !"".equals(sourceFolder))
                                    path = sourceFolder + '/' + path;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts
                                // TrackInfoErrorRunnable instead of opening the info dialog.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null)
                    handler.post(new ItemLoadRunnable(this));

                break;
            }
        }
    }

    /**
     * Back from the write-settings screen, the current permission is checked instead of
     * resultCode; if access is now granted and an action is pending, the flow continues with the
     * storage permission, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    requestWritePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true unless the device reports that it has no telephony
     * (PHONE_TYPE_NONE).
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE returns
        // false.
        TelephonyManager phoneMgr
                = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneMgr == null)
                || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and
     * telephony for ringtones, showing a toast and stopping at the first failure; then
     * SetRingtoneService does the work.
     */
    private void setAsRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position leaves item null and shows the could-not-get-item toast.
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone can't be set when there is no telephony available
        if (!isPhoneCapable() && type == TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's asset folder and the type go to the service; its result comes
        // back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three TYPE_ constants are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text from the item's title, artist, album and year, with the URI appended
     * when sharable, and wraps it in listening_to. A null item gives listening_to with an empty
     * string.
     */
    private String buildShareText(AudioItem item) {
        String shareString = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Artist "Band" and album "Live" with no year turn title "Song" into "Song (Band,
                // Live)"; with none of the three, the title is used unchanged.
                boolean appendArtist = artist != null
                        && artist.length() > 0;
                boolean appendAlbum = album != null
                        && album.length() > 0;
                boolean appendYear = year != null
                        && year.length() > 0;
                if (appendArtist || appendAlbum || appendYear) {
                    trackTitle += " (";
                    if (appendArtist) {
                        trackTitle += artist;
                        if (appendAlbum)
                            trackTitle += ", " + album;
                        if (appendYear)
                            trackTitle += ", " + year;
                    } else if (appendAlbum) {
                        trackTitle += album;
                        if (appendYear)
                            trackTitle += ", " + year;
                    } else if (appendYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                shareString = trackTitle;
                // The URI is joined with one space, giving "Song (Band, Live) U" for a sharable
                // URI U.
                if (item.hasSharableUri()) {
                    if (shareString.length() > 0)
                        shareString += " ";
                    shareString += item.uri;
                }
            } else {
                // With an empty title, the URI alone is used if present.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                    shareString = item.uri;
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    /**
     * Handles the control-bar buttons; play, pause and stop need the service, while previous and
     * next move the local playlist when the service is on another list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Play starts the playlist's current index, or index 0 when there is no playlist.
                int trackPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX", trackPosition);
                intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        } else {
            // When the service plays this playlist, skipping is delegated to it; otherwise only
            // the local index moves and the rows are redrawn, with no playback.
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present, its action view becomes a spinner and any pending request is
     * cleared; without it, the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
            return;
        }
        // Show the progress once the menu item exists
        progressPending = true;
    }

    /**
     * Clears the spinner and any pending spinner request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service when it plays this
     * playlist; otherwise resets the bar to its idle "no track" state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call; without one, nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the title view was reset, no status is known, or
                // the status shows no_track, so a message shown earlier survives a refresh.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button appears only when the service is actually playing.
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }
        // The idle state also stops the blink and redraws the rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMillis;
     * onCreate passes one day normally and 0 after a track-info restart. Success arrives as
     * PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.LOAD", null, this,
                Audio563101_PlaylistManager.class);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", "Audio563101_playlist.json");
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is handed to the manager before the SAVE intent, so the manager writes
     * this activity's list to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.SAVE", null, this,
                Audio563101_PlaylistManager.class);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", "Audio563101_playlist.json");
        Audio563101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; in every other
        // case the play button shows.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the primary tint; other modes
     * restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
     * differ only in tint, secondary versus primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The icons follow the stored modes, or the fallbacks in the mode getters.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Empty messages are ignored; the one toast is created lazily and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The time and title setters look their view up lazily and do nothing when it is absent.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so it stays current even when the title
        // view is missing.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Stopping the blink always leaves the current time visible; with no time view found, the
     * blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker that drives the runnable which toggles the current time.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service resolves the path and the file's existence decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the current track
     * position when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist goes to the service unchanged.
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // The identity test uses the playlist field, which the receivers have already set to
            // newPlaylist; an identical playlist skips the index mapping but still copies the
            // state.
            if (!servicePlaylist.isIdentical(playlist)) {
                // A service playlist that does not match the new one keeps playing undisturbed:
                // the method returns before setPlaylist.
                if (!servicePlaylist.matches(newPlaylist))
                    return;
                // The service's index is kept if its item is the service's current item; otherwise
                // the current item is looked up in the new list by item, then by URI. Example:
                // current item at index 5 of the new list moves the new index to 5.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index that stays -1 or falls out of range leaves the new playlist's own
                // index.
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The new playlist takes over the service's player state, so savePlaybackState later
            // stores the real state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart and unregistered in onStop; it tells apart the service's RINGTONE_SET
     * and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavalin.blckpnklyric.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns service broadcasts into control-bar updates; every broadcast is ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is not playing our playlist
            if (!isPlayingPlaylist())
                return;
            // The state string is parsed with valueOf, which throws for a missing or unknown name.
            if ("com.quavalin.blckpnklyric.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.quavalin.blckpnklyric.extra.STATE");
                intent.getIntExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(playerState)) {
                    // Paused shows the play button and blinks the time; the position stays where
                    // it stopped.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    // Stopped rewinds the bar to zero, ends the blink and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the service's now-playing text and the pause button while
                    // rewinding the time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which sets the duration and restarts the
                    // position poll.
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.quavalin.blckpnklyric.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, neither the bar nor the time label is updated.
                if (seekBar == null)
                    return;
                int position = intent.getIntExtra("com.quavalin.blckpnklyric.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else if ("com.quavalin.blckpnklyric.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String streamTitle = intent.getStringExtra("com.quavalin.blckpnklyric.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a real title already
                // on screen is blanked instead, matching the Stopped case above.
                if (streamTitle == null
                        || streamTitle.length() == 0)
                    streamTitle = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    streamTitle = "";
                }
                setTrackTitle(streamTitle);
            } else if ("com.quavalin.blckpnklyric.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavalin.blckpnklyric.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a later refresh only overwrites it when
                // titleView was reset.
                String errorMessage = intent.getStringExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved file triggers an expansion, and errors clear the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service with the
                // previous list; a service with no playlist also counts.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The stored shuffle and repeat modes override whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the shown list and UI untouched.
                Playlist newPlaylist = Audio563101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    // The service also gets the new list when it was on the old one or had none.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();

                    // See if we need to update play button
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that could not be loaded leads to a fresh expansion, whose result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same update as the loaded case, but without saving, refreshing the bar or
                // blinking.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio563101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshMenu();
            } else if ("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name; a missing status string skips the
                    // switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only ERROR_EXPANDING has work, hiding the spinner; loading and saving
                        // errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * disk and with what the service is playing; it returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Not set by a constructor: it must be assigned before execute, because doInBackground
         * dereferences it at once.
         */
        Audio563101 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // dirty becomes true whenever a cache record is changed.
            boolean dirty = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean cacheEnabled = CacheFlags.isEnabled();
                    boolean autoDownload = CacheFlags.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // Update cached items with current stream state
                        boolean isCurrentPlaylist = activity.playlist
                                .matches(activity.audioService.getPlaylist());
                        // When the service is on another list, AudioItem.none() stands in as the
                        // current item, so no row counts as current.
                        AudioItem currentItem = isCurrentPlaylist
                                ? activity.audioService.getCurrentItem() : AudioItem.none();
                        int trackCount = activity.playlist.size();
                        // The loop checks isCancelled before each item, so cancel(true) from
                        // onStop stops it between items.
                        for (int i = 0; i < trackCount && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item == null)
                                continue;
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Items unknown to the cache service are skipped, except for the
                            // current-item status update further down.
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem dbItem =
                                        activity.audioCacheService.getCacheItem(itemUri);
                                // A cached record is kept only while caching is enabled and its
                                // file exists; otherwise the flag is cleared.
                                if (dbItem.cached) {
                                    boolean shouldKeepItem = cacheEnabled
                                            && activity.cachedFileExists(dbItem.fileName);
                                    if (!shouldKeepItem) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dirty = true;
                                    }
                                } else if (dbItem.status == CacheItem.Status.DOWNLOADED) {
                                    // If a cached file no longer exists,
                                    // update status
                                    boolean shouldKeepItem = cacheEnabled
                                            && activity.cachedFileExists(dbItem.fileName);
                                    // A DOWNLOADED record that is not flagged becomes flagged when
                                    // its file exists, or is reset to NONE when it does not.
                                    if (shouldKeepItem)
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.Status.NONE);
                                    dirty = true;
                                }
                                // The status comes from the record fetched at the top of this
                                // iteration, before the changes above.
                                CacheItem.Status status = dbItem.status;
                                // With auto-download on, queued downloadable, non-live items are
                                // queued again; PLAYING or STREAMING records that are not the
                                // service's current item are marked STOPPED.
                                if (autoDownload
                                        && (status == CacheItem.Status.QUEUED)) {
                                    // Re-queue the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (
                                        (status == CacheItem.Status.PLAYING
                                                || status == CacheItem.Status.STREAMING)
                                                && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Items no longer playing are marked as stopped
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; any other service state leaves its record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus
                                            (itemUri, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    } else {
                        // Without the service, only the cached flag and DOWNLOADED status are
                        // reconciled.
                        int trackCount = activity.playlist.size();
                        for (int i = 0; i < trackCount && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item == null)
                                continue;
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem dbItem =
                                        activity.audioCacheService.getCacheItem(itemUri);
                                // Cached records with an existing file are left alone; any other
                                // cached record loses its flag.
                                if (dbItem.cached) {
                                    boolean shouldKeepItem = cacheEnabled
                                            && activity.cachedFileExists(dbItem.fileName);
                                    if (shouldKeepItem)
                                        continue;
                                    activity.audioCacheService.setItemFlag
                                            (itemUri, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no
                                    // change.
                                    if (dbItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    // If a cached file no longer exists,
                                    // update status
                                    boolean shouldKeepItem = cacheEnabled
                                            && activity.cachedFileExists(dbItem.fileName);
                                    if (shouldKeepItem)
                                        activity.audioCacheService.setItemFlag
                                                (itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus
                                                (itemUri, CacheItem.Status.NONE);
                                }
                                // Any record that reaches this point was changed by one of the
                                // branches above.
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // A cancelled pass makes no UI change, even when some records were already changed.
            if (isCancelled())
                return;
            if (dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
