/*
 * Shows a podcast playlist in a RecyclerView and turns list taps, toolbar buttons and context-menu
 * choices into intents for a bound AudioService, which plays audio, and a bound AudioCacheService,
 * which handles downloads and saved positions. The playlist is either built from resource arrays
 * in onCreate or, when those arrays need expanding, loaded or expanded by the
 * Podcast16222_PlaylistManager service. That service answers with broadcasts that replace the
 * playlist field, hand it to the audio service and refresh the adapter. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them, so the
 * receivers only run between those two calls.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times in refreshAdapter, as the context, the
 * row click listener and the context-menu listener. Row taps therefore arrive in onItemClick, long
 * presses in onCreateItemContextMenu, and the player buttons in onClick.
 */
public class Podcast16222
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ItemContextMenuListener
{
    //----------------- local data ------------------

    private static final String PLAYLIST_FILENAME = "Podcast16222_playlist.json";
    /**
     * The cache file name is passed to requestCache when the cache service connects. A LOADED
     * broadcast only triggers a refresh when its FILENAME extra equals this name. The playlist
     * file name above is sent with every load, save and expand request to the playlist manager.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast16222_cache.dat";

    /**
     * getEventName lowercases this prefix and appends "_event", so it always returns
     * "podcast_event".
     */
    private static final String EVENT_NAME_PRIVATE_PREFIX = "Podcast";


    // Dialog values
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Both ids go through the legacy showDialog, onCreateDialog and onPrepareDialog calls. The
     * "get" dialog is a spinner whose prepare step starts the fetch. The "show" dialog displays
     * the fields that the fetch filled in.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;


    // Context menu groups (the first three are also used as permission request codes)
    private static final int C_GROUP_ID_COPY_AS_RINGTONE = 1;
    private static final int C_GROUP_ID_COPY_AS_NOTIFICATION = 2;
    private static final int C_GROUP_ID_COPY_AS_ALARM = 3;
    /**
     * In every context-menu entry, the group id selects the action and the item id carries the
     * playlist position. onContextItemSelected reads both back with getGroupId and getItemId.
     */
    private static final int C_GROUP_ID_SHARE = 4;
    /**
     * onContextItemSelected handles this group by storing the track in pendingTrackInfoItem and
     * opening the progress dialog, which starts the fetch.
     */
    private static final int C_GROUP_ID_GET_TRACK_INFO = 6;
    private static final int C_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int C_GROUP_ID_DOWNLOAD = 12;
    private static final int C_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int C_GROUP_ID_STREAM = 14;
    private static final int C_GROUP_ID_PLAY = 15;
    private static final int C_GROUP_ID_PAUSE = 16;
    private static final int C_GROUP_ID_STOP = 17;
    private static final int C_GROUP_ID_REWIND = 18;
    private static final int C_GROUP_ID_DELETE = 19;

    // Request code for the write settings screen
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Player type passed to the audio service
    private static final int PODCAST_PLAYER_TYPE = 2;


    // Save instance state values
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each key stores one field in onSaveInstanceState, and onCreate reads it back from the
     * restored bundle. If a key is renamed on only one side, that value silently comes back as
     * null, false or 0.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * This key carries the flag that the refresh spinner should start once the options menu has
     * created the refresh item.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    // Playlist names
    private static final String PLAYLIST_NAME = "Podcast16222/podcast_playlist_218649_137436_16222";


    // Track info dialog
    private View trackInfoView;
    /**
     * This flag is static, so every instance shares it. It gates the Download and
     * Download-and-play entries of the context menu; the Cancel, Stream and playback entries are
     * not affected by it.
     */
    private static boolean showDownloadOptions = true;
    /**
     * This is the vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState
     * captures it from the live view, onPrepareDialog reapplies it through a posted scrollTo, and
     * showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * These fields hold the text shown in the info dialog. showTrackInfo fills them and
     * onPrepareDialog reads them. A null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is the track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GET_TRACK_INFO) because onPrepareDialog reads it to start the task. It is
     * parcelled into the saved state so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * This is the running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed. showTrackInfo and the failure paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This holds the stream URI whose metadata fetch last produced no info. isNewTrackHtml
     * compares against it so the same stream is not fetched again. It survives recreation through
     * the saved-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * This is true when Playlist.isExpandable reports that the resource arrays must be expanded by
     * the manager service. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * When this is set, refreshAdapter or the audio service connection plays track 0 and clears
     * it. onCreate resets it to false.
     */
    private boolean refreshPlaylistPending;

    // Background task states
    private boolean activityPaused;
    /**
     * This is true while the info dialog is on screen. The OK and cancel handlers clear it. It is
     * saved across recreation so that onPrepareDialog refills the reopened dialog, and onCreate
     * uses it to skip the day-old saved playlist.
     */
    boolean showingTrackInfo;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * The value -1 means the activity id has not been looked up yet. onCreate fills it from
     * AppResources.getActivityId. It later picks the activity name used in the fallback share
     * text.
     */
    int defaultIconIndex = -1;

    // Runtime permissions
    private int pendingPermissionGroup = -1;
    /**
     * These two fields hold the context-menu group and playlist position while the write-settings
     * or storage permission flow is running. The value -1 means no request is pending. Every
     * completing, refusing or cancelling path resets both to -1.
     */
    private int pendingPermissionItem = -1;

    // Layout properties
    private MenuItem refreshMenuItem;
    /**
     * startRefreshAnimation sets this flag when the refresh menu item does not exist yet, as
     * happens in onCreate. onCreateOptionsMenu then starts the spinner once the item is found. The
     * flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether onCreateOptionsMenu keeps the refresh item. Without that item,
     * startRefreshAnimation can only record the pending flag.
     */
    private boolean needRefreshAction;
    /**
     * This is the last status message set. It is saved across recreation and shown again in
     * onCreate.
     */
    private String statusText;

    // Remember the last colour we captured
    private int toolbarSwatchA = 0xdfffffff;
    private int toolbarSwatchB = 0xdfffffff;
    /**
     * onToolbarSwatchReady updates this field only when the callback's colour is not -1.
     */
    private int toolbarColor;


    // Toast used for status messages
    private Toast statusToast = null;


    // Parent activity support
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * The "requested" flag is set before bindService and the "bound" flag in onServiceConnected.
     * onStart binds only when both are false, and onStop unbinds when either is true, because a
     * requested binding is already registered.
     */
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * These follow the same two-flag binding pattern as the cache service, driven by
     * startAudioService, playTrack and audioServiceConnection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each flag gates one copy-as-sound branch in onContextItemSelected. All three start as false
     * here.
     */
    private boolean allowCopyPermission = false;
    private boolean allowRingtonePermission = false;
    private boolean allowNotificationPermission = false;
    /**
     * shareEnabled gates the per-track Share entry and its handler. showShareAction decides
     * whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * Only the latest refresh task is kept here. startRefreshTask cancels the previous one, and
     * onStop cancels and drops it.
     */
    private RefreshCacheStateTask refreshTask;
    private PageCache cacheSource;
    private boolean blinkVisible = false;
    /**
     * The Handler is created with the activity on the main thread. Dialog updates from task
     * callbacks are posted through it. onDestroy removes every pending runnable so none runs after
     * destruction.
     */
    private final Handler handler = new Handler();
    /**
     * These views are looked up lazily by setStatusText and setCurrentTimeText. onStop nulls
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * This records the display rotation in onCreate. It stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;
    /**
     * onStart overwrites this with the user's default player type from PodcastPreferences each
     * time the activity starts.
     */
    private PlayerType playbackSource = PlayerType.STREAM;


    //******************  Activity cycle methods  ******************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast16222_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only item contents
        // change. Notifications from the adapter still redraw the rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This guard runs the lookup once per instance, since the field starts at -1.
        if(defaultIconIndex == -1)
        {
            defaultIconIndex = AppResources.getActivityId(this);
        }

        // Get the state to restore, if any
        boolean isLoadingTrackInfo = false;
        // A non-null bundle means the activity is being recreated, so the dialog, fetch, status
        // and refresh state are restored before the playlist is set up.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // The flag is true when a fetch was in progress or the dialog was open. For example,
            // no pending item with showingTrackInfo true gives true. With both absent it gives
            // false.
            isLoadingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Saved status text is written back to the track title view at once.
            if(statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // The pending-play flag never carries over into a new instance; it only applies to this
        // instance's own flow.
        refreshPlaylistPending = false;

        // Initialize the playlist
        if(!Podcast16222_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load it from resources
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Podcast16222_track_types, R.array.Podcast16222_track_files);
            // Expandable playlists are fetched by the manager service, and the answer arrives
            // later in PlaylistManagerReceiver. The refresh item stays in the menu so the user can
            // re-expand.
            if(playlistIsExpandable)
            {
                // Determine if we should get it from the saved version
                needRefreshAction = true;
                // The maximum age is passed unchanged as the MAX_AGE_MILLISECS extra. It stays 0
                // while the info dialog is being restored. Otherwise it is 1000 × 60 × 60 × 24 =
                // 86,400,000 ms, which fits in an int before widening to long.
                long maxCacheAge = 0;
                if(!showingTrackInfo && !isLoadingTrackInfo)
                {
                    // Accept a saved playlist up to a day old
                    maxCacheAge = 1000 * 60 * 60 * 24;
                }

                // Ask for the saved version
                loadPlaylist(maxCacheAge);
            }
            else
            {
                // This playlist is not expandable
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The non-expandable branch builds the playlist synchronously from the four
                // resource arrays, so no broadcast is involved.
                builder.playlistName = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Podcast16222_track_files, R.array.Podcast16222_track_titles,
                    R.array.Podcast16222_track_descriptions, R.array.Podcast16222_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                // In a fresh onCreate both playlist and audioService are still null, so
                // getPlaybackMode falls through to SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16222_Episode";
                playlist = resourceBuilder.build();
                // The adapter is created here with a null cache source, because the cache service
                // is only bound in onStart. cacheServiceConnection attaches the cache source once
                // it connects.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, only the flags are computed. On
            // recreation the restored values are kept. The pending result still arrives through
            // the receiver registered in onStart.
            if(savedInstanceState == null)
            {
                playlistIsExpandable
                    = Playlist.isExpandable(this, R.array.Podcast16222_track_types, R.array.Podcast16222_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Show progress while the playlist is being expanded
            if(Podcast16222_PlaylistManager.isExpanding(this))
            {
                // refreshMenuItem is still null during onCreate, so this only sets
                // startProgressWhenReady. The spinner appears when the options menu is created.
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdLoader fills the ad container from the layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // getRotation returns one of the Surface.ROTATION_* constants.
            rotation = display.getRotation();
        }
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics receives the same localised title that is shown in the toolbar.
        return getString(R.string.Podcast16222_activity_title);
    }


    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the recycler, contentAdLayout, track_title and
        // time_current views that the rest of the class looks up.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The default player type is reread from preferences on every start, so a change made on
        // the preferences screen applies when the user returns.
        playbackSource = PodcastPreferences.getDefaultPlayerType(this);

        // Bind to the service
        startAudioService();

        // Bind to the audio cache service
        if(!audioCacheBound && !audioCacheBindRequested)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives cannot bind twice.
            audioCacheBindRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this,
                AudioCacheService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The binder comes back
            // through cacheServiceConnection.
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // Set up the audio cache receiver
        if(audioCacheServiceReceiver == null)
        {
            // The filter covers all seven cache events handled by AudioCacheServiceReceiver. Each
            // receiver is registered only while its field is null, and onStop nulls the field
            // again.
            IntentFilter cacheFilter
                = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }


        // Set up the audio service receiver
        if(audioServiceReceiver == null)
        {
            // These are the five playback actions sent by the audio service. The receiver ignores
            // all of them unless the service is playing this playlist.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }


        // Set up the ringtone receiver
        if(setRingtoneReceiver == null)
        {
            // The ringtone service reports success or failure with these two actions after
            // setAsSound starts it.
            IntentFilter ringtoneFilter
                = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }


        if(playlistManagerReceiver == null)
        {
            // The filter covers the manager's loaded, not-loaded, saved, expanded and error
            // results, which drive the playlist lifecycle in PlaylistManagerReceiver.
            IntentFilter plFilter = new IntentFilter(
                "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, plFilter);
            }
        }
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload the ads and the playlist if it is expandable
        if(playlistIsExpandable)
        {
            // Only expandable playlists are refreshed on return. Status EXPANDED re-expands the
            // list, status SAVED reloads a copy up to a day old, and any other status does
            // nothing.
            AdLoader.onActivityRestarted();

            PlaylistStatus status = Podcast16222_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // The long literals keep the product, 86,400,000 ms, in long arithmetic.
                long maxCacheAge = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxCacheAge);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchIndex)
    {
        // The value -1 means no swatch colour was found, so the previous toolbarColor is kept.
        if(toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isParentReachable()
    {
        // The ParentChecker is static, so every instance of this activity shares it. The
        // "material" argument is passed as it stands.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected void onUserLeaveHint()
    {
        // This is called when the user presses the Home or Recent Apps button.
        // The corresponding method for the Back button is onBackPressed().
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onPause()
    {
        // The scroll position and playback state are written while the activity is still visible,
        // so a later restore can use them.
        super.onPause();

        // Save the state preferences
        savePreferences();

        activityPaused = false;
    }

    private void savePreferences()
    {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list. That case is stored as 0. getPreferences uses a file private
        // to this activity, and refreshAdapter reads the same "listIndex" key back. commit writes
        // the values synchronously.
        if(layoutManager != null)
        {
            // Find the topmost item that is fully visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }

            // Store the position in the shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        // The playback state is stored by enum name and the current track as an
                        // index, which is -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding, so a second
        // write is not started on the same file.
        if(playlistIsExpandable && !Podcast16222_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling interrupts the background cache scan. onPostExecute then skips the redraw
        // because isCancelled returns true.
        if(refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // bindService registers the connection when it is called, so the connection must be
        // released even if onServiceConnected has not arrived yet.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before the cache service is unbound, so rows drawn
        // after stop no longer query it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
        {
            adapter.setCacheSource(null);
        }

        if(audioCacheBound || audioCacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }

        if(audioCacheServiceReceiver != null)
        {
            // Each receiver is unregistered and its field nulled, so the next onStart registers a
            // fresh one and none is registered twice.
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped here and looked up again lazily by setStatusText.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy()
    {
        // A fetch still running when the activity is destroyed is cancelled, so its result is
        // never delivered to showTrackInfo.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Passing null removes every pending callback and message, including posted dialog
        // updates, so none touches a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This is the return from the system write-settings screen. If the permission is now
        // granted and a copy request is pending, the flow continues to the storage permission.
        // Otherwise the pending request is dropped.
        switch(requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    if(pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    {
                        requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context-menu group, 1 to 3, passed to requestPermissions, and
        // the stored pendingPermissionItem supplies the position. grantResults can be empty when
        // the request is interrupted, and then nothing is copied.
        switch(requestCode)
        {
            case C_GROUP_ID_COPY_AS_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case C_GROUP_ID_COPY_AS_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case C_GROUP_ID_COPY_AS_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or not, so a later result cannot
        // reuse a stale position.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched, if any
        if(pendingTrackInfoItem != null)
        {
            // The item is only written when a fetch is pending. A missing key reads back as null
            // in onCreate.
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live ScrollView only while the dialog is shown.
        // Otherwise the last stored value is not saved at all.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewHolder != null)
            {
                // Save the scroll y value
                trackInfoScrollY = scrollViewHolder.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info dialog contents
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The spinner, refresh-item and expandability flags are carried over so the restored menu
        // and progress state match the previous instance.
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set the paused flag
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // onCreateDialog runs once per id until removeDialog is called. The "show" case inflates
        // the layout into trackInfoView, which onPrepareDialog and onSaveInstanceState read later.
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK, and on cancel below, stops a recreated
                            // activity from refilling the dialog.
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
                break;

            case DIALOG_GET_TRACK_INFO:
                // The indeterminate spinner stays up until showTrackInfo or an error path removes
                // it.
                ProgressDialog getTrackInfo = new ProgressDialog(this);
                dialog = getTrackInfo;
                getTrackInfo.setMessage(getString(R.string.getting_track_info));
                getTrackInfo.setIndeterminate(true);
                getTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the fetch task
                        if(trackInfoTask != null)
                        {
                            // The task is cancelled and the dialog removed, not just dismissed.
                            // The next showDialog then builds a fresh dialog and runs
                            // onPrepareDialog, which starts a new fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs on every showDialog, including the automatic reshow after
        // recreation. That is why both the refill and the fetch start here.
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_SHOW_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView text = null;
                View heading = null;
                View line = null;

                // Set the title
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(text != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank field.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }


                // Set the artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only for a non-empty value, and is otherwise GONE so the layout
                // collapses. showTrackInfo sets artist, album and year to "", so those rows stay
                // hidden for info it produces.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                // Set the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                // Set the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                // Set the shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                // Set the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position after we have been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after the dialog has laid out the new
                        // text. Before layout the content has no height, and the scroll would be
                        // clamped to 0.
                        if(scrollView != null)
                        {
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
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GET_TRACK_INFO)
        {
            // Preparing the "get" dialog starts the fetch for the stored item. A null item is
            // reported as an error instead.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                // For a live stream, metadata is fetched only when its URI differs from
                // lastBadHtml. Otherwise the empty info is shown at once, without a network call.
                if(item.trackType.isLiveStream())
                {
                    // Get the stream html
                    if(isNewTrackHtml(item.fileUri))
                    {
                        pendingTrackInfoItem = item;
                        InfoCallback listener
                            = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        // Get the shoutcast metadata
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.fileUri);
                    }
                    else
                    {
                        // Use the empty info
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    // Get the audio track information
                    pendingTrackInfoItem = item;
                    InfoCallback listener = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    // An asset's path gets the playlist's asset folder as a prefix when the folder
                    // is non-empty. For example, folder "audio" and file "ep1.mp3" open
                    // "audio/ep1.mp3".
                    if(item.isAsset())
                    {
                        MetadataLoader loader = new MetadataLoader(listener);
                        trackInfoTask = loader;

                        try
                        {
                            String fileName = item.fileUri;
                            String folder = playlist.assetFolder;
                            if(folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            loader.execute(getAssets().openFd(fileName));
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared.
                            // Removing the dialog and showing the toast are posted, so they run
                            // after the current showDialog call has finished.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast16222.this,
                                            getString(R.string.error_getting_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other non-stream tracks have their metadata read remotely from their
                        // file URI.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.fileUri);
                    }
                }
            }
            else
            {
                // With no pending item, for example when the dialog is reshown without one, the
                // spinner is removed on the next message and a generic error toast is shown.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Podcast16222.this,
                                getString(R.string.error_getting_track_info, ""),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    //******************  Options Menu Methods  ******************

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // This runs each time the menu is shown, and supportInvalidateOptionsMenu forces it after
        // playlist or service changes. "Go to current track" is visible only when the service
        // plays this playlist and the current index is not -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null)
        {
            // Show it if there is a current track
            if(playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int currIndex = playlist.getCurrentIndex();
                if(isSamePlaylist && currIndex != -1)
                {
                    gotoItem.setVisible(true);
                }
                else
                {
                    gotoItem.setVisible(false);
                }
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned as an action or removed. The refresh item is kept, and its
        // reference stored for the spinner, only when needRefreshAction is set. A spinner
        // requested earlier starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Each handled case sets handled. Anything else goes to the superclass in the return
        // statement below.
        switch(item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.share:
            {
                // If the service has a current track, the share text is the listening_to text for
                // the now-playing string, followed by a space and the track's URI. If the
                // now-playing string is empty or equals the no_track text, only the URI is used.
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.fileUri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing was found, the fallback shares the activity's name.
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppResources.getActivityName(this, defaultIconIndex));
                }

                // Open a dialog to share the player link
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The stop request is sent as an intent with the service's own stop action to the
            // service's class, so it goes through the service's start path rather than a direct
            // method call.
            case R.id.stop:
                if(audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;

            // The list position is saved first so refreshAdapter can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                // Get the latest versions of the playlist
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Both shuffle items change only the local playlist object. setRepeatMode, by
            // contrast, also updates the service and the preferences.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if(playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The detail activity gets the index as TRACK_INDEX and the playlist through the
            // manager's static setter, since the Playlist object is not put in the intent.
            // CLEAR_TOP reuses an existing detail activity in the task.
            case R.id.goto_current_track:
                if(playlist != null && audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    int currIndex = playlist.getCurrentIndex();
                    if(isSamePlaylist && currIndex != -1)
                    {
                        // Show the track detail activity for the currently playing track
                        Intent detailIntent = new Intent(this, Podcast16222_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currIndex);
                        Podcast16222_PlaylistManager.setPlaylist(playlist);
                        startActivity(detailIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here fall back to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    //******************  Context Menu Methods  ******************

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Two branches build the menu. Items that are null, not downloadable, local, or expired in
        // the cache get playback controls. All other items get download, stream and cache-based
        // controls. Share is added last in both cases.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null)
            {
                if(item == null || !item.isDownloadable() || item.isLocalFile() || audioCacheService.isExpired(item.fileUri))
                {
                    // A row is current only if the service is bound, is playing an equivalent
                    // playlist, and that playlist's current index equals this position.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    isCurrent = isCurrent && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact row is already Playing. Pause is offered
                    // only while it is Playing or Preparing, and Stop unless it is Stopped.
                    if(!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        // Play
                        menu.add(C_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrent)
                    {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            // Pause
                            menu.add(C_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped)
                        {
                            // Stop
                            menu.add(C_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        // For the current row, Rewind depends on the service's live position.
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            // Rewind
                            menu.add(C_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Rewind
                        if(item != null && audioCacheService.getInt(item.fileUri) > 0)
                        {
                            menu.add(C_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }


                    // Delete is only offered for items the cache reports as expired.
                    if(item != null && audioCacheService.isExpired(item.fileUri))
                    {
                        // Delete from the cache
                        menu.add(C_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
                else
                {
                    // Download options
                    if(showDownloadOptions)
                    {
                        // Download is allowed unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. Download-and-play is also hidden while STREAMING. For
                        // example, a STOPPED item gets both entries, and a STREAMING item gets
                        // only Download.
                        CacheItem.CacheState state = audioCacheService.getItemType(item.fileUri);
                        boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                        if(canDownload)
                        {
                            if(audioCacheService.getItemType(item.fileUri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(C_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(C_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the cache reports DOWNLOADING.
                    if(audioCacheService.getItemType(item.fileUri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        // Cancel the download
                        menu.add(C_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING. A
                    // QUEUED item therefore gets Stream but no download entries.
                    CacheItem.CacheState streamState = audioCacheService.getItemType(item.fileUri);
                    if(streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING)
                    {
                        // Stream
                        menu.add(C_GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Is this item current?
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    isCurrent = isCurrent && playlist.isCurrentIndex(position);

                    // isCurrent is only true when audioService is non-null, so the direct calls
                    // below cannot see a null service.
                    if(isCurrent && audioService.isPlaying())
                    {
                        // Pause
                        menu.add(C_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if(isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        // Stop
                        menu.add(C_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);

                        // Determine if we need a rewind
                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            // Rewind
                            menu.add(C_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Determine if we need a rewind
                        if(audioCacheService.getInt(item.fileUri) > 0)
                        {
                            menu.add(C_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            // Share is appended whenever sharing is enabled, even if the cache service has not
            // connected and no other entry was added.
            if(shareEnabled)
            {
                // Share
                menu.add(C_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id is the playlist position set when the menu was built. An id of -1 means
        // the item is not one of these entries and goes to the superclass.
        boolean handled;
        int position;
        Intent service = null;

        // Get the item position
        position = item.getItemId();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
                // Copying as a sound takes two steps. When the system write setting is allowed,
                // the flow goes straight to the storage permission. Otherwise the write-settings
                // screen comes first, and onActivityResult continues to the storage permission,
                // which ends in setAsSound.
                case C_GROUP_ID_COPY_AS_RINGTONE:
                    if(allowCopyPermission)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(C_GROUP_ID_COPY_AS_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(C_GROUP_ID_COPY_AS_RINGTONE, position);
                        }
                    }
                    break;
                case C_GROUP_ID_COPY_AS_NOTIFICATION:
                    if(allowRingtonePermission)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(C_GROUP_ID_COPY_AS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(C_GROUP_ID_COPY_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                case C_GROUP_ID_COPY_AS_ALARM:
                    if(allowNotificationPermission)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(C_GROUP_ID_COPY_AS_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(C_GROUP_ID_COPY_AS_ALARM, position);
                        }
                    }
                    break;

                // Sharing a single track builds its text with buildNowPlayingText. It shows a
                // toast instead when the playlist or the item is missing.
                case C_GROUP_ID_SHARE:
                    if(shareEnabled)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if(track != null)
                            {
                                String shareText = buildNowPlayingText(track);
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppResources.getActivityName(this, defaultIconIndex));
                                }

                                // Open a dialog to share the text
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The track is stored before showDialog, because onPrepareDialog reads
                // pendingTrackInfoItem to start the fetch.
                case C_GROUP_ID_GET_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            track.trackType.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // When the cache service is bound it is called directly. Otherwise a DOWNLOAD
                // intent starts it. Both paths differ from plain Download only in the last flag or
                // the AUTOPLAY extra. A DOWNLOADED or ALREADY_IN_CACHE broadcast with AUTOPLAY set
                // then starts playback in AudioCacheServiceReceiver.
                case C_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(track.fileUri, false, true);
                            }
                            else
                            {
                                // Start downloading, and play when completed.
                                service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", track.fileUri);
                                service.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
                                startService(service);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case C_GROUP_ID_DOWNLOAD:
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(track.fileUri, false, false);
                            }
                            else
                            {
                                service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", track.fileUri);
                                service.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service, because there is no intent fallback
                // for it.
                case C_GROUP_ID_CANCEL_DOWNLOAD:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            audioCacheService.cancelDownload(track.fileUri);
                        }
                    }
                    break;

                // Stream and Play both go through playTrack, which resumes from the cached
                // position.
                case C_GROUP_ID_STREAM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case C_GROUP_ID_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and Stop act only when this row is the service's current track. They send
                // the service's own action through startService.
                case C_GROUP_ID_PAUSE:
                    // Determine if this is the current track
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(position);
                        if(isCurrent)
                        {
                            // Call pause
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setPlayOnReady(true);
                            service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                case C_GROUP_ID_STOP:
                    // Determine if this is the current track
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(position);
                        if(isCurrent)
                        {
                            // Call stop
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setPlayOnReady(true);
                            service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached position is reset.
                // For other tracks only the cached position is reset, so the next playTrack sends
                // SEEK_TO 0. Either way the rows are redrawn to update the Rewind state.
                case C_GROUP_ID_REWIND:
                    if(audioService != null && playlist != null)
                    {
                        boolean updateTile = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(position);
                        if(isCurrent)
                        {
                            // Set the position to 0
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setPlayOnReady(true);
                            audioService.seekTo(0);

                            // Save the value in the audio cache
                            if(audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getUrl(position), 0);
                            }
                            updateTile = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getUrl(position), 0);
                            updateTile = true;
                        }

                        if(updateTile)
                        {
                            // Redraw the items
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting uses the bound service or falls back to a DELETE intent. The DELETED
                // broadcast later shows a toast if the URI belongs to this playlist.
                case C_GROUP_ID_DELETE:
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(track.fileUri);
                            }
                            else
                            {
                                service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", track.fileUri);
                                startService(service);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly and skip the handled = true
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /**
     * The result is false for a null URI or one equal to lastBadHtml. For example, with
     * lastBadHtml "A" a request for "A" gives false, and the caller shows empty info without
     * fetching.
     */
    protected boolean isNewTrackHtml(String html)
    {
        // Don't keep retrying if we already failed on the same html
        boolean isNewTrack = html != null && !html.equals(lastBadHtml);
        return isNewTrack;
    }


    /** Drops the finished info request (TrackInfoCallback, TrackInfoUpdater). */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }


    /** The info dialog's fields are new: it opens at the top. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }


    /** Nothing to prepare before the info dialog shows. */
    void prepareTrackInfoDialog()
    {
    }


    /**
     * The task fields are cleared at once. The dialog work is posted to the handler, so it runs on
     * the main thread after the current message. The spinner is removed and the fields are filled
     * before showDialog, so onPrepareDialog finds them.
     */
    protected void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Info counts as real only when it is non-null and not the TrackInfo.empty()
                    // instance; the check compares references.
                    if(trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0)
                        {
                            // The song title goes below the track title, separated by two line
                            // separators.
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The shoutcast summary has five lines: online or offline depending on
                        // whether streamStatus is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast
                            = (trackInfo.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // isNewTrackHtml is checked before lastBadHtml is set. A live stream that
                    // returned no info is remembered, so the next request for the same URI skips
                    // the fetch.
                    if(item.trackType.isLiveStream() && isNewTrackHtml(item.fileUri) && (trackInfo == null || trackInfo == TrackInfo.empty()))
                    {
                        lastBadHtml = item.fileUri;
                    }
                }
            });
        }
    }


    //******************  Callback methods  ******************

    /**
     * Response to a user event.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // Play hands the playlist to the service and sends PLAY with the current index, or 0 when
        // there is no playlist. Prev and Next send service actions only while this playlist is
        // playing. Otherwise they move the local index and redraw.
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Set the playlist to start the new track immediately
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;

                    // Play the current track
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", currentIndex);
                    service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    // The audio service is already playing this one, so change the track.
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if(playlist != null)
                {
                    // Just change to the previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    // The audio service is already playing this one, so change the track.
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if(playlist != null)
                {
                    // Just change to the next track
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                String message;
                // The shuffle toggle reads the current mode and flips it. SEQUENTIAL becomes
                // SHUFFLE, and any other mode becomes SEQUENTIAL. Only the local playlist is
                // updated.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                if(playbackMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    playbackMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if(playlist != null)
                {
                    playlist.shuffleMode = playbackMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored. The detail activity starts after the interstitial ad
        // step, and the playlist is handed over through the manager's static setter because it is
        // not in the intent.
        if(position >= 0)
        {
            Intent intent = new Intent(this, Podcast16222_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pass this position to the new activity
            intent.putExtra("TRACK_INDEX", position);
            Podcast16222_PlaylistManager.setPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }


    /**
     * The item is taken from the adapter, so nothing plays before an adapter exists or while the
     * audio service is unbound. The current index is still moved in either case. The PLAY intent
     * carries the index and, when the cache is bound and its stored value is not negative, a
     * SEEK_TO position.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        else
        {
            item = null;
        }

        if(item != null && audioService != null)
        {
            // Set the playlist to start the new track immediately
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setPlayOnReady(true);

            // Play the selected track, resuming from the saved position if there is one
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", position);
            if(audioCacheService != null)
            {
                int seekTo = audioCacheService.getInt(item.fileUri);
                if(seekTo >= 0)
                {
                    service.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);
                }
            }
            startService(service);

            // Clearing the view reference makes setStatusText look up the title view again.
            trackTitleView = null;

            // Bind to the service if required
            if(!serviceBound)
            {
                serviceBindRequested = true;
                // Binding reuses the PLAY intent. A bind does not deliver that intent to
                // onStartCommand, so the track does not start twice.
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * The sound is copied only with mounted external storage and a non-stream track. A ringtone is
     * refused when the phone type is NONE, while notification and alarm sounds are still allowed.
     * SetRingtoneService gets the item, the asset folder and the type, and reports back by
     * broadcast.
     */
    protected void setAsSound(int position, int type)
    {
        // Set the item as a system audio track
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                // Find the audio item
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null)
                {
                    if(!item.trackType.isLiveStream())
                    {
                        // Make sure the device has a phone
                        boolean onSim = true;
                        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if(telephonyService != null)
                        {
                            int phoneType = telephonyService.getPhoneType();
                            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
                            {
                                onSim = false;
                            }
                        }

                        // Call the service to copy the track and set the sound
                        if(!onSim && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                            service.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The result is true only when the service is bound, a playlist exists and the service's
     * playlist is equivalent to it.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Determine if this is the playlist that is currently playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }


    /**
     * The first call creates the adapter with whatever cache source exists, which may be null.
     * Later calls swap in the new playlist and attach the cache source if it is bound. The saved
     * scroll index is then restored.
     */
    private void refreshAdapter()
    {
        if(recyclerView != null)
        {
            // Create or change the items in the adapter
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast16222));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if(audioCacheService != null)
                    {
                        adapter.setCacheSource(audioCacheService);
                    }
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(refreshPlaylistPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // && binds tighter than ||, so the condition reads isPreparing() || (isPaused() &&
                // !isSamePlaylist).
                if(audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist)
                {
                    // Play the first item
                    playTrack(0);
                }
                refreshPlaylistPending = false;
            }

        }
    }


    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxCacheAge)
    {
        // Use the playlist manager service to get the saved playlist
        Intent service = new Intent("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.LOAD", null,
            this, Podcast16222_PlaylistManager.class);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(service);
    }


    /**
     * The playlist object is handed over through the static setter before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        // Use the playlist manager service to save the playlist
        Intent service = new Intent("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.SAVE", null,
            this, Podcast16222_PlaylistManager.class);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast16222_PlaylistManager.setPlaylist(playlist);
        startService(service);
    }


    /**
     * An empty playlist with this list's name and modes is handed over statically, and the four
     * resource array ids go in the intent. SAVE_AFTER_EXPANDING lets the manager write the result,
     * so the EXPANDED handler does not save again.
     */
    private void expandPlaylist()
    {
        // Use the playlist manager service to expand the playlist
        Intent service = new Intent("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast16222_PlaylistManager.class);

        // Hand the playlist over through the static api
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistName = PLAYLIST_NAME;
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16222_Episode";
        Podcast16222_PlaylistManager.setPlaylist(builder.build());
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast16222_track_files);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast16222_track_titles);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast16222_track_descriptions);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast16222_track_types);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        // Show progress
        startRefreshAnimation();
    }


    /**
     * This only binds the service and does not start it. The bind intent carries the podcast
     * player type, and the result arrives in audioServiceConnection.
     */
    private void startAudioService()
    {
        // Bind to the service
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this,
                AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Below API 23 the write-settings permission is granted at install, so the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * The position is stored before the dialog opens, because the settings screen returns through
     * onActivityResult without it. Any button other than OK, and cancelling the dialog, clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int group, final int position)
    {
        // Remember the request so we can continue after the settings screen
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        // Show the dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask for the permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen opens for this app's own package, so the user
                            // only toggles this app's permission.
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app218649"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            });
    }


    /**
     * If the storage permission is already granted, the copy runs at once and the request is
     * cleared. Otherwise a rationale dialog or a direct request follows. Both use the group as the
     * request code, which onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(final int group, final int position)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        int checkPermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkPermission != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the permission here
                                ActivityCompat.requestPermissions(Podcast16222.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                // Ask for the permission here
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    group);
            }
        }
        else
        {
            // Handle the selected menu item
            switch(group)
            {
                case C_GROUP_ID_COPY_AS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case C_GROUP_ID_COPY_AS_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case C_GROUP_ID_COPY_AS_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the saved position
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }


    /**
     * The same listener handles both buttons, and its which argument tells OK from Cancel. The
     * cancel listener covers back-press and outside-tap dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     * setAsSound's callers pass only those three types.
     */
    private String getSoundTypeName(int type)
    {
        String soundType;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }


    /**
     * The mode comes from the playlist if one exists, then from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * This always returns OFF, so every playlist taken in by PlaylistManagerReceiver starts with
     * repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * The mode is written to the service, the playlist and a shared preferences file, whose name
     * is used as it stands. A single toast is reused, so rapid taps replace its text instead of
     * queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Save the repeat mode in the service
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Save the repeat mode in the playlist
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode in the saved preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        // Show the toast (if there is anything to show)
        if(message != null && message.length() > 0)
        {
            if(message != null && message.length() > 0)
            {
                if(statusToast == null)
                {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(statusToast != null)
                {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }


    /**
     * For the prefix "Podcast" this returns "podcast_event".
     */
    private static String getEventName()
    {
        return EVENT_NAME_PRIVATE_PREFIX.toLowerCase() + "_event";
    }


    private static boolean isLoggingEnabled()
    {
        return false;
    }


    private static boolean showsNowPlayingText()
    {
        return false;
    }


    private static boolean showsPlaylistInfo()
    {
        return false;
    }


    private static boolean shouldPlayOnReady()
    {
        return true;
    }


    /**
     * TimeFormatter.formatTime does the formatting. The result is shown in the time_current view.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }


    /**
     * The result is true only with a bound cache service, a non-empty URL, and an existing file at
     * the path the service reports for it.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
            && new File(audioCacheService.getFilePath(url)).exists();
    }


    /**
     * When the service's list is a different but equivalent instance, the new list keeps the
     * service's current track. The old index is kept if it still names the playing item. Otherwise
     * the item is searched by equality and then by URL. For example, old index 4 is applied only
     * if the new list has at least 5 items.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Keep the service's current track when it plays an equivalent playlist
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getCurrentPlaylist();
            if(oldPlaylist != null)
            {
                Playlist.ensureInitialized();
                if(!oldPlaylist.isSameInstance(playlist))
                {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service playing an unrelated playlist is left untouched, and this list
                        // is not handed to it.
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the current item in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.fileUri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist, so the
                // new list reports the live Playing or Paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }


    private void startRefreshTask()
    {
        // Only the most recent task is held in refreshTask, so an earlier one is cancelled first.
        if(refreshTask != null)
        {
            refreshTask.cancel(true);
        }
        // A task can only run once, so a fresh one is created on every refresh.
        refreshTask = new RefreshCacheStateTask();
        if(refreshTask != null)
        {
            refreshTask.execute();
        }
    }


    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            // The refresh item's action view is replaced with an indeterminate progress layout,
            // and stopRefreshAnimation restores the icon by setting the view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }


    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * The text is stored first so onSaveInstanceState keeps it even when the title view is not
     * found.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        // Show the status text
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    /**
     * The time view is looked up once and then reused.
     */
    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }


    /**
     * The text is built as title (artist, album, date) URI, with missing parts left out. For
     * example, "Ep 3", artist "A", no album, and a date give "Ep 3 (A, date) " followed by the
     * URI. Without a title only the URI is used. The result always goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                if(hasArtist || hasAlbum || hasPubDate)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if(hasPubDate)
                        {
                            title += ", "
                                + DateUtils.formatDateTime(this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if(hasAlbum)
                    {
                        title += album;
                        if(hasPubDate)
                        {
                            title += ", "
                                + DateUtils.formatDateTime(this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if(hasPubDate)
                    {
                        title += DateUtils.formatDateTime(this,
                            DateParser.parse(pubDate).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }

                nowPlaying = title;
                if(nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }
                nowPlaying += item.fileUri;
            }
            else
            {
                String url = item.fileUri;
                if(url != null && url.length() > 0)
                {
                    nowPlaying = item.fileUri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }


    //******************  BroadcastReceiver classes  ******************

    /**
     * Receives the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        /**
         * Called when an event matching this broadcast receiver's IntentFilter is processed.
         *
         * @param context The context that is registered to receive this broadcast.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This receiver runs only between onStart and onStop. A status change redraws every
            // row. Downloads with AUTOPLAY set start playback, and deletions toast only for URLs
            // in this playlist.
            shouldPlayOnReady();
            String action = intent.getAction();
            if("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The status of any item might have changed; simply redraw all items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    // Find the item in the playlist
                    int index;
                    if(playlist != null)
                    {
                        index = playlist.indexOfUrl(url);
                    }
                    else
                    {
                        index = -1;
                    }

                    // If this is a track in our list, we might need to play it
                    if(index != -1
                        && intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false))
                    {
                        if(audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setPlayOnReady(shouldPlayOnReady());
                        }

                        // Play the downloaded item
                        Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                            Podcast16222.this, AudioService.class);
                        service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
                        service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                        startService(service);

                        // Bind to the service if it is not connected
                        startAudioService();
                    }
                }
            }
            else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if(url != null && url.length() > 0 && playlist != null && playlist.indexOfUrl(url) != -1)
                {
                    // Notify the user that the file has been deleted
                    Toast.makeText(Podcast16222.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
                // Only the cache file this activity requested triggers a status rescan, followed
                // by an immediate redraw with the current flags.
                if(filename != null && filename.equals(AUDIO_CACHE_FILENAME))
                {
                    // Update the cached status of each item
                    startRefreshTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                // Non-empty error messages from the cache service are shown as a long toast.
                if(error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast16222.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Receives the playback broadcasts of the audio service.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        /**
         * Called when an event matching this broadcast receiver's IntentFilter is processed.
         *
         * @param context The context that is registered to receive this broadcast.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // player's events never update this list.
            String action = intent.getAction();
            boolean isPlaylistPlaying = isPlayingThisPlaylist();

            if(isPlaylistPlaying)
            {
                // Handle the event
                if("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                    int providerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The seek bar and time text move only while the seek bar is set; onStop
                        // nulls it.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        isLoggingEnabled();
                    }
                }
                else if("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    showsNowPlayingText();
                }
                else if("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
                {
                    String errMsg = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                    // Playback errors replace the status text, which is also saved across
                    // recreation.
                    if(errMsg != null)
                    {
                        setStatusText(errMsg);
                    }
                }
            }
        }
    }


    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        /**
         * Called when an event matching this broadcast receiver's IntentFilter is processed.
         *
         * @param context The context that is registered to receive this broadcast.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Determine the type of event
            String action = intent.getAction();
            if("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    //******************  Helper Classes  ******************

    /**
     * This is the callback used to receive events when the playlist has been loaded, saved, etc.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        /**
         * Called when an event matching this broadcast receiver's IntentFilter is processed.
         *
         * @param context The context that is registered to receive this broadcast.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // playNow is decided before the playlist is replaced. It is true when the service is
            // bound and either has no playlist or plays one equivalent to the old list. For
            // example, a service playing an unrelated list gives false.
            String action = intent.getAction();
            boolean playNow;
            if("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new playlist if it has none or plays the current one
                playNow = !(audioService == null
                    || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Replace the existing playlist with the one that was just loaded
                Playlist plist = Podcast16222_PlaylistManager.getPlaylist();
                if(plist != null)
                {
                    // The received list takes the repeat mode from getRepeatMode, which is always
                    // OFF, and the shuffle mode the activity had before the replacement.
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service playlist with the new one
                    syncServicePlaylist(playlist);

                    // Create or change the items in the adapter
                    refreshAdapter();

                    // Save the current playlist to the local cache
                    savePlaylist();

                    if(playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    showsPlaylistInfo();
                    isLoggingEnabled();
                    shouldPlayOnReady();
                    // The menu is rebuilt so "go to current track" reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // Expand the playlist instead
                expandPlaylist();
            }
            else if("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // The service gets the new playlist if it has none or plays the current one
                playNow = !(audioService == null
                    || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Replace the existing playlist with the one that was just expanded
                Playlist plist = Podcast16222_PlaylistManager.getPlaylist();
                if(plist != null)
                {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service playlist with the new one
                    syncServicePlaylist(playlist);

                    // Create or change the items in the adapter
                    refreshAdapter();

                    if(playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    shouldPlayOnReady();
                    supportInvalidateOptionsMenu();
                }

                // Stop progress
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING has an effect here: it stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);
                    switch(statusType)
                    {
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


    /**
     * The task scans the playlist off the main thread and corrects stale cache flags and play
     * states. It returns true when anything was written, and onPostExecute redraws the list only
     * then.
     */
    final class RefreshCacheStateTask
    extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The playlist is copied into a local, so a replacement made by a receiver during the
            // scan does not switch lists mid-loop.
            final Playlist playlist = Podcast16222.this.playlist;
            boolean modified;
            if(playlist != null && audioCacheService != null)
            {
                // Go through the playlist and fix any out of date cache status flags
                boolean isKeepCached = StorageUtils.isExternalStorageMounted();
                boolean isAutoDownload = StorageUtils.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends the scan
                    // early.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.fileUri;
                            boolean isThisTrack = item.isSameTrack(currentItem);
                            if(audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // Uncache a stale item unless its file is kept and still exists
                                if(cacheItem.downloaded && !(isKeepCached && isCachedFilePresent(url)))
                                {
                                    audioCacheService.putBoolean(url, false);
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, QUEUED items that can be downloaded
                                // start downloading. A PLAYING or STREAMING state on any track
                                // other than the service's current one is reset to STOPPED.
                                if(isAutoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        audioCacheService.download(item.fileUri, false, false);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isThisTrack))
                                {
                                    // Another track is playing now
                                    audioCacheService.putItemType(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Fix the state of the current track
                            if(isSamePlaylist && isThisTrack)
                            {
                                // The current track gets STREAMING or PLAYING from the service's
                                // live state, or PAUSED. Other states leave its flag unchanged.
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        audioCacheService.putItemType(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        audioCacheService.putItemType(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if(audioService.isPaused())
                                {
                                    audioCacheService.putItemType(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Fix all items
                    int count = playlist.size();
                    // Without the audio service, only the downloaded flags are checked, because
                    // play states cannot be verified.
                    modified = false;
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String filename = item.fileUri;
                            if(audioCacheService.isCached(filename) && audioCacheService.getItem(filename).downloaded
                                && !(isKeepCached && isCachedFilePresent(filename)))
                            {
                                audioCacheService.putBoolean(filename, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if(playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
                modified = false;
            }
            return modified;
        }


        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the main thread. A cancelled or unchanged scan causes no
            // redraw.
            if(!isCancelled() && result && recyclerView != null)
            {
                // Redraw the adapter view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The binder is cast to ServiceBinder, whose serviceReference yields the service. A non-empty
     * equivalent playlist in the service replaces the local one, so both share one instance. An
     * empty or missing one receives the local list. A non-empty unrelated one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been established, giving us the object we can
            // use to interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();

            if(playlist != null && audioService != null)
            {
                // Get the current playlist
                Playlist serviceList = audioService.getCurrentPlaylist();

                if(serviceList != null && serviceList.size() != 0)
                {
                    if(playlist.isSamePlaylist(serviceList))
                    {
                        // Use the running playlist
                        playlist = serviceList;
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setPlayOnReady(shouldPlayOnReady());
                        shouldPlayOnReady();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setPlayOnReady(shouldPlayOnReady());
                }

                shouldPlayOnReady();
                // The cache flags are rescanned now that the service's playing track is known.
                startRefreshTask();

                if(refreshPlaylistPending)
                {
                    playTrack(0);
                    refreshPlaylistPending = false;
                }
            }

            // The menu is rebuilt so "go to current track" can appear once the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; the audioService reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been unexpectedly disconnected -- process
            // crashed.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been established, giving us the object we can
            // use to interact with the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The bound flag is set before the cache is requested. The receiver reacts to a LOADED
            // broadcast carrying this file name.
            audioCacheBound = true;

            // Load up the current cache
            audioCacheService.requestCache(AUDIO_CACHE_FILENAME);
            shouldPlayOnReady();

            // See if we were currently playing this playlist
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
            {
                // When the service is already playing this playlist, play-on-ready is switched on.
                audioService.setPlayOnReady(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                // Rows drawn from now on can query the cache for download state and resume
                // positions.
                adapter.setCacheSource(audioCacheService);
            }

            startRefreshTask();
        }


        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does not remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter's cache source is cleared with a null PageCache. The audioCacheService
            // reference itself is kept.
            audioCacheBound = false;

            cacheSource = null;
            shouldPlayOnReady();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                PageCache cache = null;
                adapter.setCacheSource(cache);
            }

        }
    };


    /**
     * Each run flips the time view between visible and invisible, and does nothing until the view
     * has been looked up.
     */
    private BlinkTask blinkRunnable = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null)
            {
                if(blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Toggle the blink flag
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * While the service is playing, this runnable moves the seek bar and time text and reposts
     * itself on the seek bar every 1000 ms. A position of -1 shows "0:00". The chain ends when
     * playback stops or the seek bar is null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);

                        // Clear the current time text
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    isLoggingEnabled();
                }
            }
        }
    };

}
