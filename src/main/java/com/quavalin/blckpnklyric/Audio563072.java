package com.quavalin.blckpnklyric;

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

public class Audio563072 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    // notification extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Both extras are read from the launching intent in onCreate; AutoPlayTrack carries a row
     * index and reads as -1 when the extra is absent, which means no track is queued for automatic
     * play.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // activity lifecycle extras
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; each put in onSaveInstanceState has a
     * matching get in onCreate, so renaming one key means changing both places or the value is
     * silently lost on recreation.
     */
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_REFRESH_ANIMATION = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Stores lastBadStreamUri; the key text differs from the field name, and only the constant
     * ties the two together.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Stores pendingItem as a Parcelable; a non-null value on restore tells onCreate that a
     * track-info lookup was in flight, so the playlist load then asks for age 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Key in the activity's own getPreferences file for the first fully visible row; written by
     * savePlaylistPosition and read back by refreshPlaylistView to scroll the list, default 0.
     */
    private static final String PLAYLIST_LIST_INDEX = "listIndex";
    /**
     * Named shared-preferences file holding the REPEAT_MODE and PLAYLIST_MODE enum names; it is
     * separate from the getPreferences file used for the list index, so the two never collide.
     */
    private static final String PREFS_NAME = "com.quavalin.blckpnklyric.AudioActivity";
    /**
     * Path given to every PlaylistBuilder here, both for the list built directly in onCreate and
     * for the placeholder set in expandPlaylist, so both kinds of playlist carry the same path.
     */
    private static final String PLAYLIST_PATH = "Audio563072/playlist_999088_823661_563072";
    /**
     * File name the playlist manager loads from, saves to and expands into; the same name is also
     * packed into the nested load intent of the download-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio563072_playlist.json";
    /**
     * The age limit for a saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    // shown while no duration or position is known
    private static final String UNKNOWN_TIME = "0:00";

    /**
     * Ids for the framework's showDialog, onCreateDialog and onPrepareDialog sequence;
     * onPrepareDialog runs again on every show, which is where the dialog content is filled in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids pick the action, while each menu item's id is the playlist row
     * position; onItemContextMenu adds groups 1, 2, 3, 4 and 6, and onContextItemSelected
     * dispatches on every group listed here.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_LOAD = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * These three values serve at once as the sound type stored in pendingPermissionRequest and as
     * the request code passed to requestPermissions, so onRequestPermissionsResult can map a
     * result straight back to a sound type.
     */
    private static final int PERMISSIONS_RINGTONE = 1;
    private static final int PERMISSIONS_NOTIFICATION = 2;
    private static final int PERMISSIONS_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone permission chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sShowConstructorStacktrace = true;
    /**
     * One static checker is shared by every instance of this activity and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created when the activity object is constructed, on the main thread, and used to post dialog
     * changes from metadata-task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;

    private int layoutBackgroundColor;
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheQueryTask cacheTask;
    private CacheStatusSource metadataTask;
    private View trackInfoView;

    /**
     * Track-info dialog content, filled by fillTrackInfo, shown by onPrepareDialog and carried
     * through recreation in the instance-state bundle; trackInfoScrollY holds the dialog's scroll
     * offset, with 0 meaning the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), whose prepare step reads it, and is cleared by
     * showTrackInfo, by cancelling the progress dialog, or in onDestroy.
     */
    AudioItem pendingItem;
    LoaderTask pendingTask;
    /**
     * Compared by isNewTrack to decide whether a live stream's metadata is fetched again; it is
     * restored from the bundle in onCreate and saved in onSaveInstanceState.
     */
    volatile String lastBadStreamUri;

    /**
     * playlistExpandable is true when the resource arrays need the playlist manager to expand
     * them; needAutoPlay asks for track 0 to start once the service and playlist are both ready.
     */
    private boolean playlistExpandable;
    private boolean needAutoPlay;
    private boolean configChanging;

    /**
     * refreshItem exists only when refreshAvailable is true at menu creation; refreshSpinning
     * records a spin request made before that item existed, so onCreateOptionsMenu can start it
     * later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    boolean showingTrackInfo;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is set from AppInfo's default index in onCreate; it chooses the app name
     * used in share text when there is nothing better to share.
     */
    int sourceIndex = -1;
    /**
     * The sound type and row position waiting on a permission step; -1 in both means no request is
     * pending, and every path that ends the chain resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors before any control is tinted; primaryColor marks active
     * controls and secondaryColor marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound becomes true only once onServiceConnected runs, while bindRequested is set as
     * soon as bindService is called; onStart binds only when both are false, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches that decide which context-menu entries are added and whether a chosen entry is
     * acted on; shareActionVisible also decides whether the share item appears in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * blinkVisible is the visibility the next blinker tick applies; pendingAutoPlayTrack is the
     * row to play once the service connects, with -1 meaning none.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    private int pendingAutoPlayTrack = -1;

    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through its serviceReference; audioService is
            // null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI refresh runs before the playlist reconciliation, so it compares against
            // whatever playlist the service held at connection time.
            refreshPlayerUi();
            refreshProgressState();

            // A service already paused on this playlist makes the current time start blinking at
            // once, matching what the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // When the service's list matches ours, the activity adopts the service's
                    // instance, so the current index and player state the service changes are the
                    // ones the rows display.
                    if (playlist.matches(p)) {
                        // the service already holds a version of this playlist; show that one
                        playlist = p;

                        // updateCacheStatus always returns false, so this amounts to
                        // setResumePosition(false); the second call only repeats that no-op.
                        audioService.errorCount = 0;
                        audioService.setResumePosition(updateCacheStatus());
                        updateCacheStatus();

                        // The adapter still points at the old instance, so it is rebound to the
                        // adopted playlist to keep rows and service in step.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // the service has no playlist yet, so hand it this one
                    audioService.setPlaylist(playlist);
                    // Reached when the service has no playlist or an empty one; it receives ours
                    // with the error count and resume flag reset, as in playTrack.
                    audioService.errorCount = 0;
                    audioService.setResumePosition(updateCacheStatus());
                }
                updateCacheStatus();

                // An explicit track from the launching intent wins over needAutoPlay; both are
                // cleared afterwards so the play request fires only once per launch.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    needAutoPlay = false;
                }
                else if (needAutoPlay) {
                    playTrack(0);
                    needAutoPlay = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested
            // stays set, so onStart does not bind again until onStop resets both flags.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service first gets a chance to load a default cache file and then switches
            // to this activity's own cache file, before the status refresh runs.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.startLoadIfNotFound("audio_cache.dat");
            cacheService.switchToFile("Audio563072_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the reference to the metadata task along with the binding.
            metadataTask = null;
            updateCacheStatus();
        }
    };

    // toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service is playing, so it stops on its own
        // after a pause or stop; refreshPlayerUi and the Playing broadcast start it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service does not know the position; the time text
                    // then shows UNKNOWN_TIME instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(UNKNOWN_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Reached only when seekBar is null, for example after onStop cleared it; the call
                // returns a fixed false and posts nothing, so the updates end here.
                refreshProgressState();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with a fixed key string.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio563072_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through the setContentView override, so the layout
        // views exist for every lookup below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio563072_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls must be inflated before the button lookups that follow; if inflate returns
        // null the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id it declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // UI CONTROLS
        // --PLAYBACK
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // UI - VISUALS
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if the contents of your RecyclerView
        // don't change in size depending on how they're scrolled
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because refreshPlaylistView scrolls it and
        // savePlaylistPosition reads the first fully visible row from it.
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppInfo.getDefaultAppIndex(this);
        }
        boolean wasShowingTrackInfo;
        // Restores the track-info state, status text and refresh flags; without a bundle these
        // fields keep their defaults and wasShowingTrackInfo is false.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means a lookup was running when the activity was destroyed, so
            // it counts as showing track info even if the dialog itself was not up yet.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTitleText stores the text again and shows it, so a restored status or error
            // message survives rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_REFRESH_ANIMATION);
            refreshAvailable = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The notification flag is read but not stored; only the track index is kept for
            // onServiceConnected or refreshPlaylistView to play.
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        needAutoPlay = false;
        // When the manager is idle the activity decides here between asking it to load an
        // expandable playlist and building a fixed list right away.
        if (!Audio563072_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563072_track_types,
                    R.array.Audio563072_track_files);
            if (playlistExpandable) {
                // In this case, a load task is needed.
                refreshAvailable = true;
                // Example: a fresh start has both flags false, so the manager may reuse a saved
                // playlist up to a day old; a recreation with the track-info dialog up passes 0
                // instead.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                // For a non-expandable list the playlist is built at once from the four resource
                // arrays, with shuffle and repeat taken from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                builder.addTracks(this,
                                R.array.Audio563072_track_files,
                                R.array.Audio563072_track_titles,
                                R.array.Audio563072_track_descriptions,
                                R.array.Audio563072_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // With a bundle the flags were already restored above; only a fresh start recomputes
            // them while the manager is still busy.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio563072_track_types, R.array.Audio563072_track_files);
            }

            // The list the manager holds is shown until its result replaces it.
            playlist = Audio563072_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();

            // The spinner is started only while the manager is expanding; a plain load shows no
            // progress.
            if (Audio563072_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation and is not refreshed later in this class.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme instead of
        // using a given value.
        applyThemeColors(-1);
    }

    /**
     * -1 is the signal to read primaryColor from the toolbar theme, and that read happens only
     * when the theme id is non-zero, otherwise the previous value stays; an opaque white ARGB
     * value also equals -1 as an int, so it takes the same path. secondaryColor starts as
     * primaryColor and is derived from the theme when one is set.
     */
    private void applyThemeColors(int primaryColorValue) {
        if (primaryColorValue == -1) {
            int toolbarThemeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.createThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = primaryColorValue;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtil.getSecondaryColor(
                    ThemeUtil.createThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Transport buttons, title and both time texts use primaryColor; the shuffle and repeat
        // indicators start in secondaryColor, and their update methods recolour them by mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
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

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int sampleTextColor) {
        // A swatch of -1 leaves the controls' background untouched; the sample text colour is
        // passed on even when it is -1, which then falls back to the theme colour.
        if (swatchColor != -1) {
            layoutBackgroundColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(sampleTextColor);
    }

    /**
     * Returns "audio_event" ("Audio" lower-cased plus "_event"); every caller here discards the
     * result.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, but the bind intent below always carries
        // PLAYER_TYPE 0.
        playbackType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; onServiceConnected then syncs the playlist and runs any
        // pending auto-play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.quavalin.blckpnklyric.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so one start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavalin.blckpnklyric.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavalin.blckpnklyric.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavalin.blckpnklyric.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavalin.blckpnklyric.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavalin.blckpnklyric.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavalin.blckpnklyric.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService is cleared only in onDestroy, so after a restart this can still read the
        // reference from the previous binding before the new connection arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart: an EXPANDED status asks for a fresh
        // expansion, SAVED loads the file if it is within a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            switch (Audio563072_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause so refreshPlaylistView
        // can restore the list later.
        savePlaylistPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed back to the manager to save unless the manager already
        // reports it saved.
        if (playlistExpandable) {
            if (!Audio563072_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a connected binding, or one still pending. Both flags reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            // unbindService is called even when only bindRequested is set, covering a bind that
            // had not connected yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView forces setTitleText to look it up again; a null seekBar stops
        // progressUpdater and makes POSITION_CHANGED skip the seek bar until refreshPlayerUi finds
        // it again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the pending item dropped, since their
        // completion posts dialog work to this activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when a lookup is in flight; onCreate uses its presence to
        // reopen the progress dialog state.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadStreamUri);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate's default of 0 applies on restore.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_REFRESH_ANIMATION, refreshSpinning);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager receives an empty placeholder playlist before the service starts, so
     * getCurrentPlaylist has a list with this path and modes during expansion; the result arrives
     * as PLAYLIST_EXPANDED, with SAVE_AFTER_EXPANDING telling the manager to save it too.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio563072_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio563072_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio563072_track_files);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio563072_track_titles);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio563072_track_descriptions);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio563072_track_types);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it, or until onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so row view holders
        // survive a playlist swap.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio563072));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // The stored row index, 0 when none was saved, is reapplied each time the list is
            // refreshed.
            int listIndex = pref.getInt(PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // a pending request to play a track is carried out once the playlist is shown
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean serviceHasThis = playlist.matches(audioService.getPlaylist());
                // The queued track starts only if the service is stopped, or is paused on a
                // different playlist; example: a service paused on this same playlist keeps its
                // track, and the queued index is still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThis)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                needAutoPlay = false;
            }
            else if (needAutoPlay) {
                boolean serviceHasThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThis)) {
                    playTrack(0);
                }
                needAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Both calls' return values are discarded.
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        AudioItem audioItem;

        if (playlist != null) {
            // The local selection moves even if nothing is sent to the service, for example when
            // the adapter has no item at that position.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // update the service playlist before doing anything else
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // The resume flag is cleared here, unlike in onServiceConnected where it comes
                // from updateCacheStatus.
                audioService.setResumePosition(false);

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Clearing titleView forces the next setTitleText to look the view up again.
                titleView = null;

                // If the binding is gone the same intent is used to bind again, and
                // onServiceConnected then refreshes the UI; when bound, the UI is refreshed right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the preferences, in
     * that order; commit writes synchronously, so getRepeatMode sees the value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local list in place, so the rows are redrawn to keep a tapped row
     * playing the track it shows; switching to SEQUENTIAL only changes the mode and does not
     * reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // the rows show the new order, so a tapped row plays the track it shows
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's own list is reshuffled only when hasSameTracks reports a difference from
        // the local list, or when there is no local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing key reads as "OFF" and gives OFF; the fallbacks to the playlist, the service and
     * finally OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode
                        .OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored name must be a ShuffleMode constant, or valueOf throws. The fallbacks apply only
     * when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // With no row fully visible, the first row is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor e = pref.edit();
                if (e != null) {
                    e.putInt(PLAYLIST_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Player state and current index are written under their own keys
                        // alongside the row index, all in one commit.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share entry is forced into the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action is available, and a spin requested before
        // the menu existed is started now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int menuId;

                // The checked radio entry follows the stored mode, and any mode other than SHUFFLE
                // checks the "off" entry.
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        menuId = R.id.shuffle_mode_on;
                        break;

                    default:
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                }

                MenuItem item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int menuId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees them;
        // the repeat entries act only when a playlist exists.
        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.stop) {
            handled = true;

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            handled = true;

            // The scroll position is saved before expanding so the refreshed list opens at the
            // same row.
            savePlaylistPosition();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            handled = true;

            // Share text priority: the service's now-playing text plus a shareable uri; otherwise
            // the local current item through buildShareText; otherwise the app name. Example:
            // now-playing "Song" with shareable uri "x.mp3" gives the formatted listening_to text
            // for "Song", then a space and "x.mp3".
            String track = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    track = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.hasSharableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += currentTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                track = buildShareText(playlist.getCurrentItem());
            }

            if (track.length() == 0) {
                track = getString(R.string.listening_to,
                        AppInfo.getAppName(this, sourceIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
            startActivity(intent);
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and holds a playlist that matches the local one; most
        // service-driven UI updates are gated on this.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Each entry uses the row position as its item id, which onContextItemSelected reads
            // back; the track title becomes the header, or a generic title when the row has no
            // item.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position,
                            0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // only devices with a phone can use a ringtone
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position,
                            0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position,
                            0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position,
                            0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, position,
                            0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position and goes straight to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // the item must be set before showDialog, which starts the lookup
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two steps. First comes system-settings write access
                    // (API 23 and up), then storage permission. The menu position travels in
                    // pendingPermissionPosition between the steps.
                    if (!canWriteSettings()) {
                        requestSettingsPermission(PERMISSIONS_RINGTONE, position);
                    }
                    else {
                        requestStoragePermission(PERMISSIONS_RINGTONE, position);
                    }
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(PERMISSIONS_NOTIFICATION, position);
                    }
                    else {
                        requestStoragePermission(PERMISSIONS_NOTIFICATION, position);
                    }
                }

                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(PERMISSIONS_ALARM, position);
                    }
                    else {
                        requestStoragePermission(PERMISSIONS_ALARM, position);
                    }
                }

                break;
            }

            case MENU_GROUP_SHARE: {
                // Builds a plain-text send intent for the chosen row; a missing playlist or item
                // shows a toast and sends nothing.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String track = buildShareText(audioItem);

                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, sourceIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams qualify; two separate
                    // RequestCodes values keep the play PendingIntent and the nested load
                    // PendingIntent from resolving to the same PendingIntent.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        // this intent starts playback once the download is complete
                        Playlist currentPlaylist = playlist;
                        String autoPlayTitle = track.title;

                        Intent autoPlayIntent = new Intent(
                                "com.quavalin.blckpnklyric.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the track index, player type 0, playlist id,
                        // manager action prefix, optional title, and a PendingIntent that loads
                        // PLAYLIST_FILENAME through the manager.
                        autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio563072_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.TITLE", autoPlayTitle);
                        }

                        Intent loadIntent =
                                Audio563072_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.quavalin.blckpnklyric.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this,
                                        requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        track.uri, false, true,
                                        autoPlayPendingIntent);
                            }
                            else {
                                Intent service = new Intent(
                                        "com.quavalin.blckpnklyric.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", track.uri);
                                service.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", true);
                                service.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);

                                startService(service);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                // A plain download: the same track checks as above, but without an auto-play
                // intent; AUTOPLAY is false on the intent path.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.quavalin.blckpnklyric.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_REMOVE_FROM_CACHE: {
                // Acts only when the cache service is bound, and cancels the item's download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case MENU_GROUP_PLAY: {
                // Play and load behave the same way here: both call playTrack and then the
                // analytics helpers.
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case MENU_GROUP_LOAD: {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a stale menu on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePosition(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePosition(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                break;
            }

            case MENU_GROUP_REWIND: {
                boolean reloaded = false;

                // On the current track the service seeks to 0 and the stored progress resets; on
                // any other row only the stored progress resets, and only when the cache service
                // is bound. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }

                        reloaded = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(position), 0);

                        reloaded = true;
                    }

                    if (reloaded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_DELETE: {
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent service = new Intent("com.quavalin.blckpnklyric.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", track.uri);

                            startService(service);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestSettingsPermission(final int typeOfRequest, final int position) {
        // The pair is stored before the dialog because the answer arrives later, in
        // onActivityResult after the settings screen; refusing or cancelling clears it.
        pendingPermissionRequest = typeOfRequest;
        pendingPermissionPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // the stored request is resumed in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavalin.blckpnklyric"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
     * the result back to a type. The row position can't travel with the request and stays in
     * pendingPermissionPosition.
     */
    private void requestStoragePermission(int typeOfRequest, int position) {
        pendingPermissionRequest = typeOfRequest;
        pendingPermissionPosition = position;

        // Without the permission the user either sees the rationale dialog first or gets the
        // system prompt directly; with it the sound is set at once and the pair cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as the request code, the same
                                        // value typeOfRequest had when this dialog was built.
                                        ActivityCompat.requestPermissions(Audio563072.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeOfRequest);
            }
        }
        else {
            switch (typeOfRequest) {
                case PERMISSIONS_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_NOTIFICATION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_ALARM:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons, and it tells them apart through the which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // On a grant the sound is set for the stored row; a denial shows nothing. The pair is
        // cleared for every request code, including ones passed to super.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so this always returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending fields are cleared at once, while the dialog swap is posted to the main
        // thread so task callbacks on other threads never touch dialogs.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showDialog
                    // builds and prepares it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A url counts as new unless it is null or equals lastBadStreamUri.
     */
    private boolean isNewTrack(String uri) {
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is inflated without a parent and kept in trackInfoView so
                // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                // Cancelling stops the running task and removes the dialog; if no task was stored,
                // the dialog just closes and the pending fields stay as they are.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Content is filled only while the dialog is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections follows one rule: a non-empty value shows its heading,
                // divider line and text, and an empty or null value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // restore the previous scroll position once laid out
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // With no pending item, for example on a restore without one, the dialog is
                // removed on a later main-thread pass instead of during its own prepare call.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLiveStream()) {
                    // A live stream whose url matches lastBadStreamUri (or is null) is not
                    // fetched again. Empty metadata is shown instead.
                    if (!isNewTrack(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    // The pending item is reassigned before the task starts, so a cancel or
                    // destroy can find it.
                    pendingItem = item;

                    LoaderTask.Listener listener = new LoaderTask.Listener() {
                        @Override
                        public void onLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    pendingTask = fetchTask;
                    fetchTask.execute(item.uri);
                }
                else {
                    pendingItem = item;

                    LoaderTask.Listener listener = new LoaderTask.Listener() {
                        @Override
                        public void onLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Asset tracks open a file descriptor for the background task; example:
                    // assetFolder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                    // empty folder uses "a.mp3" alone.
                    if (item.isAsset()) {
                        AssetTrackTask assetTask = new AssetTrackTask(listener);
                        pendingTask = assetTask;

                        try {
                            String audioFilename = item.uri;
                            String audioFolder = playlist.assetFolder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFilename = audioFolder + "/" + audioFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFilename);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other, non-asset track has its metadata read from its uri by a
                        // remote task.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed and a request is stored, the
        // storage step runs next; otherwise the stored request is dropped. super sees every
        // result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSound(int position, int type) {
        // Checks run in order — storage mounted, playlist present, valid row, not a live stream, a
        // phone for ringtones — and each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the asset folder and the
                    // RingtoneManager type; its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // Alarm is tested first; ringtone and notification map to their names, and any other value
        // throws, though setSound only ever passes those three RingtoneManager types.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private String buildShareText(AudioItem item) {
        String text = "";
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", and with a
        // shareable uri "u" it becomes "T (A, Y) u". A missing title falls back to the uri alone,
        // or to empty text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasSharableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the item gave no
        // text.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts the current index, or 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                intent.putExtra("com.quavalin.blckpnklyric.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, previous and next only move the local
            // selection and redraw the rows; otherwise the service changes track.
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes; any mode other than SEQUENTIAL turns it off.
            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                case SHUFFLE:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The progress layout replaces the menu item's icon, and the deferred flag is cleared
            // once it has been applied.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            // started once the menu item exists, in onCreateOptionsMenu
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // The action view is removed only when the item exists, but the deferred flag is
            // cleared either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshSpinning = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call because onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it has no view yet, is unset, or shows
                    // no_track, so an error message set by the ERROR broadcast stays up.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int timeCurrent = audioService.getCurrentPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setCurrentTimeText(TimeFormat.format(timeCurrent));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(UNKNOWN_TIME);
                    }

                    int timeTotal = audioService.getDuration();
                    if (timeTotal != -1) {
                        setTotalTimeText(TimeFormat.format(timeTotal));
                    }
                    else {
                        setTotalTimeText(UNKNOWN_TIME);
                    }

                    // The first progress tick is scheduled a second out, and progressUpdater keeps
                    // it going while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is reattached on every refresh; a user drag seeks only while the
                // service plays this playlist, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(formatTime(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // The idle state disables the seek bar, zeros progress and times, shows the play
                // button, stops blinking and redraws the rows.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText(UNKNOWN_TIME);
                setTotalTimeText(UNKNOWN_TIME);
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long allowedAgeInMilliseconds) {
        // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.action.LOAD",
                null, this, Audio563072_PlaylistManager.class);

        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.MAX_AGE_MILLISECS",
                allowedAgeInMilliseconds);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.action.SAVE",
                null, this, Audio563072_PlaylistManager.class);

        intent.putExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list is handed to the manager through setCurrentPlaylist before the service starts.
        Audio563072_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause shows only while the service is playing this playlist, so exactly one of the two
        // buttons is visible at a time.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SEQUENTIAL resets the icon in the inactive colour; SHUFFLE only switches to
            // primaryColor and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so primaryColor is what
                    // the ALL_TRACKS icon shows.
                    repeat.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid toggles replace the text instead of stacking
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is stored even when the view is missing, so it is saved with the instance
        // state and checked by refreshPlayerUi.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking()
    {
        // The time view is made visible again only if it was already looked up, which
        // setCurrentTimeText does.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // A null or empty file name counts as absent, and so does an unbound cache service;
        // otherwise the file path comes from the cache service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata counts as present unless it is null or the very StreamMetadata.empty()
        // instance, compared by identity; the current song is appended after a blank line, and a
        // server-stats block is built with one line each for status, listeners, peak, maximum and
        // bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getCurrentSong();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always reset to empty here, so onPrepareDialog hides those
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(UNKNOWN_TIME);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the service's current-track check depends on the service having a playlist; with
        // none, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list that is not identical to ours and does not match the new one is
                // left in place, and the method returns without replacing it.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise that item is searched for in the new list, first by item and
                    // then by uri. Example: a current item found at row 5 of the new list makes 5
                    // the index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so the rows show the right
                // playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * These return fixed values; callers here discard them, except updateCacheStatus, whose false
     * is passed to setResumePosition.
     */
    private static boolean checkPlayingState() {
        return true;
    }

    private static boolean refreshProgressState() {
        return false;
    }

    private static boolean checkNowPlayingText() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quavalin.blckpnklyric.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quavalin.blckpnklyric.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to re-push the list is decided against the old playlist before it is
                // replaced: true when the service has no list or holds one matching ours.
                boolean refreshPlayer = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    refreshPlayer = pl == null || pl.matches(playlist);
                }
                // The saved preference modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist p = Audio563072_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    // The freshly loaded list is handed back to the manager to save.
                    savePlaylist();

                    // refreshPlayer can be true only when audioService was non-null above.
                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    checkPlayingState();
                    refreshPlayerUi();
                    refreshProgressState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    updateCacheStatus();
                }
            }

            else if ("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except there is no extra save, since the expand request already
                // asked the manager to save, and the spinner stops even when no playlist came
                // back.
                boolean refreshPlayer = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    refreshPlayer = pl == null || pl.matches(playlist);
                }
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist p = Audio563072_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateCacheStatus();
                }

                stopRefreshAnimation();
            }

            else if ("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.quavalin.blckpnklyric.Audio563072.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        intent.getStringExtra("com.quavalin.blckpnklyric.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING changes anything visible here, by stopping the spinner;
                // save and load errors change nothing.
                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name. valueOf
                    // throws for anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateCacheStatus();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // playlist's events never touch these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quavalin.blckpnklyric.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString =
                        intent.getStringExtra("com.quavalin.blckpnklyric.extra.STATE");

                intent.getIntExtra("com.quavalin.blckpnklyric.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; valueOf throws for any
                // other name and for a null extra.
                switch (AudioService.State.valueOf(stateString))
                {
                    // Preparing shows the pause button, stops blinking and zeros the progress
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(UNKNOWN_TIME);
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Stopping clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                    {
                        checkPlayingState();
                        // Playing rebuilds the player UI, which also restarts progressUpdater.
                        refreshPlayerUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.quavalin.blckpnklyric.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing; a null seek bar
                    // means the activity is stopped, and nothing is drawn.
                    int seekPosition = intent.getIntExtra("com.quavalin.blckpnklyric.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else {
                    refreshProgressState();
                }
            }

            else if ("com.quavalin.blckpnklyric.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                checkNowPlayingText();
                String trackTitle = intent.getStringExtra("com.quavalin.blckpnklyric.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track. Example: stopped with
                // title "Song", new text "Next" gives an empty title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTitleText(trackTitle);
            }

            else if ("com.quavalin.blckpnklyric.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.quavalin.blckpnklyric.broadcast.ERROR".equals(action))
            {
                // The error message becomes the title and stays there, since refreshPlayerUi
                // overwrites only an unset or no_track title.
                String errorMessage = intent.getStringExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // brings the cache status of every track in line with the files and the player
    final class CacheQueryTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The outer activity is reached through this field, which must be assigned before execute;
         * every check reads its playlist and services.
         */
        Audio563072 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only if some record changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With file checks disabled, every cached flag is cleared and every DOWNLOADED
                // record falls back to NONE, since isCachedFilePresent is never consulted.
                boolean doCheck = CacheFlags.isEnabled();
                boolean autoDownload = CacheFlags.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a playlist other than the service's, no row is treated as the current
                    // track, so no row keeps a playing mark.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();

                    final int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

                                // Example: a record marked cached whose file is gone loses its
                                // flag; a DOWNLOADED record whose file exists gains the cached
                                // flag, and one whose file is missing drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(doCheck && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (doCheck && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.Status previousStatus = cacheItem.status;
                                // A queued download starts when auto-download is on, if the track
                                // is downloadable and not live; a PLAYING or STREAMING record on a
                                // row that is no longer current becomes STOPPED.
                                if (autoDownload && previousStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((previousStatus == CacheItem.Status.PLAYING ||
                                        previousStatus == CacheItem.Status.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(
                                            uriString, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and untouched when the service
                            // is stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                uriString,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                uriString, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(
                                            uriString, CacheItem.Status.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; no playing, queued or
                    // paused statuses are touched.
                    final int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

                                if (cacheItem.cached) {
                                    if (doCheck && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uriString, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (doCheck && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override protected void onCancelled() { }
    }
}
