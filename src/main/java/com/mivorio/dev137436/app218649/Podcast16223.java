/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService,
 * download and resume state through a bound AudioCacheService, and loading, expanding and saving
 * of the playlist through the Podcast16223_PlaylistManager service. onCreate either asks the
 * manager to load a saved playlist or builds one from resource arrays; the manager answers by
 * broadcast, and PlaylistManagerReceiver installs the result, syncs it to the audio service and
 * rebinds the list adapter. onStart binds both services and registers four receivers, and onStop
 * undoes each of these and saves the playlist, so registrations are paired within one start/stop
 * cycle. Context menu entries carry the track position as item id and an action code as group id,
 * which onContextItemSelected dispatches on. Track info runs from progress dialog 3, through a
 * background fetch started in onPrepareDialog, to showTrackInfo, which fills the trackInfo fields
 * and opens dialog 2.
 */
package com.mivorio.dev137436.app218649;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

public class Podcast16223 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Cache file the cache service is asked to load when it connects; the LOADED broadcast is
     * matched against this exact name before cleanup and a list redraw run.
     */
    private static final String CACHE_FILENAME = "Podcast16223_cache.dat";
    /**
     * Name given to the playlist expander both in onCreate and in expandPlaylist, so a playlist
     * built from resources and one built by an expand carry the same name.
     */
    private static final String RINGTONE_PLAYLIST = "Podcast16223/podcast_playlist_218649_137436_16223";
    /**
     * File the playlist manager loads from, saves to and saves into after expanding; every manager
     * intent in this class passes this same name.
     */
    private static final String PLAYLIST_FILENAME = "Podcast16223_playlist.json";
    private static final long MILLISECS_PER_SECOND = 1000;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Passed as the maximum age to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * MILLISECS_PER_SECOND;

    /**
     * Request codes 1 to 3 double as the ringtone selector given to
     * requestStoragePermissionAndSave; onRequestPermissionsResult maps them back to ringtone types
     * 1, 2 and 4.
     */
    private static final int REQUEST_RINGTONE_CODE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_CODE = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_CODE = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_STORAGE_FOR_WRITE_SETTINGS_CODE = 50;

    /**
     * Static, so it is shared by every instance of this activity; it gates the download entries in
     * the item context menu.
     */
    private static boolean downloadingEnabled = true;

    /**
     * Static helper used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache service connection callback and cleared in onStop or on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Set when bindService is requested, before the connection arrives; onStart checks it together
     * with cacheServiceBound so a second bind is not requested while one is pending.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheCleanupTask cacheCleanupTask;
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState while the dialog shows
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by applyTrackInfo, carried through the saved-state
     * bundle, and read by onPrepareDialog, where an empty or null field hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3) and saved as a Parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the fileUri of the last live stream whose fetch produced no info; volatile because it
     * is written from a handler-posted runnable and read when preparing dialog 3.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate and consumed by refreshList and the audio service connection, each of
     * which clears it after use so playback is started at most once per request.
     */
    private boolean startPlaybackWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistIsExpandable in
     * onCreate and restored from the bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PageCache cache;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private int swatchColor;
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it from AppResources.getActivityId, and it is used to
     * pick the activity name for share text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request kept across the permission dialog, the runtime permission prompt
     * and the write-settings screen; -1 in both fields means nothing is pending.
     */
    private int requestCode = -1;
    private int itemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so repeated presses replace the shown text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int backgroundColor = -536870913;
    private int foregroundColor = -536870913;
    /**
     * Bound is set when the connection arrives; binding is set when the bind is requested. onStop
     * unbinds if either is set and clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread; used to run dialog work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for the audio service; on connect it reconciles this activity's playlist with
     * whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; its get() result is cast to
            // AudioService.
            Podcast16223.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast16223.this.audioServiceBound = true;
            if (Podcast16223.this.playlist != null && Podcast16223.this.audioService != null)
            {
                // The service may already hold a playlist from an earlier visit to this activity
                // or from elsewhere.
                final Playlist existingPlaylist = Podcast16223.this.audioService.getCurrentPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0)
                {
                    // When the service holds the same playlist, the service's object is adopted so
                    // activity, service and adapter share one instance with its current index and
                    // state; a different non-empty service playlist is left alone.
                    if (Podcast16223.this.playlist.isSamePlaylist(existingPlaylist))
                    {
                        // existing playlist should be preferred
                        Podcast16223.this.playlist = existingPlaylist;
                        Podcast16223.this.audioService.playerType = 2;
                        Podcast16223.this.audioService.setPlayOnReady(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast16223.this.list.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist or an empty one, so this activity's playlist is
                    // handed over.
                    Podcast16223.this.audioService.setPlaylist(Podcast16223.this.playlist);
                    Podcast16223.this.audioService.playerType = 2;
                    Podcast16223.this.audioService.setPlayOnReady(true);
                }

                // Cleanup reads the audio service's current item and state, so it is rerun now
                // that the service is available.
                Podcast16223.this.startCacheCleanup();
                // A playback request made before the service connected is carried out here, from
                // the first track.
                if (Podcast16223.this.startPlaybackWhenReady)
                {
                    Podcast16223.this.playTrack(0);
                    Podcast16223.this.startPlaybackWhenReady = false;
                }
            }
            // The goto_current_track item's visibility depends on audioService, so the menu is
            // rebuilt.
            Podcast16223.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            Podcast16223.this.audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it loads the cache file and gives the adapter
     * the service as its cache source.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Podcast16223.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast16223.this.cacheServiceBound = true;
            // The load finishes asynchronously; the LOADED broadcast for CACHE_FILENAME triggers
            // another cleanup and a redraw.
            Podcast16223.this.audioCacheService.requestCache(CACHE_FILENAME);
            if (Podcast16223.this.audioService != null)
            {
                if (Podcast16223.this.playlist != null)
                {
                    // If the service is already playing this playlist, it is told to play once
                    // ready.
                    if (Podcast16223.this.playlist.isSamePlaylist(Podcast16223.this.audioService.getCurrentPlaylist()))
                    {
                        Podcast16223.this.audioService.setPlayOnReady(true);
                    }
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast16223.this.list.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(Podcast16223.this.audioCacheService);
            }

            // Runs cleanup now that the cache service is available.
            Podcast16223.this.startCacheCleanup();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Drops the cache reference and detaches the adapter so rows stop reading cache state.
            Podcast16223.this.cacheServiceBound = false;
            Podcast16223.this.cache = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast16223.this.list.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run toggles the time text between visible and invisible; blinkVisible starts false, so
     * the first run hides the text.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast16223.this.timeCurrentText != null)
            {
                if (Podcast16223.this.blinkVisible)
                {
                    Podcast16223.this.timeCurrentText.setVisibility(View.VISIBLE);
                }
                else
                {
                    Podcast16223.this.timeCurrentText.setVisibility(View.INVISIBLE);
                }

                Podcast16223.this.blinkVisible = !Podcast16223.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, then reschedules itself on
     * the seek bar every 1000 ms while the service is playing; it stops once the service is not
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast16223.this.audioService != null) {
                if (Podcast16223.this.seekBar != null) {
                    int position = Podcast16223.this.audioService.getCurrentPosition();
                    // -1 means no position: the seek bar still gets -1 and the time text reads
                    // "0:00".
                    if (position != -1) {
                        Podcast16223.this.seekBar.setProgress(position);
                        Podcast16223.this.setTimeCurrentText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast16223.this.seekBar.setProgress(position);
                        Podcast16223.this.setTimeCurrentText("0:00");
                    }

                    if (Podcast16223.this.audioService.isPlaying()) {
                        Podcast16223.this.seekBar.postDelayed(Podcast16223.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: title, then a parenthesised list of artist, album and
     * formatted date, then the file URI, all wrapped in the listening_to string. For title "Talk",
     * artist "Ann", album "Show" and no date, the inner text is "Talk (Ann, Show) " plus the URI;
     * an item with no title gives just its URI, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String metaData = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                metaData = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is opened only when at least one of artist, album or date
                // exists; each later part is prefixed with ", " only when an earlier one was
                // written.
                if (hasArtist || hasAlbum || hasYear)
                {
                    metaData = title + " (";
                    if (hasArtist)
                    {
                        metaData += artist;
                        if (hasAlbum) metaData += ", " + album;
                        // The date comes from DateParser.parse(pubDate) and is formatted as an
                        // abbreviated date in the device locale.
                        if (hasYear)
                            metaData += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasAlbum)
                    {
                        metaData += album;
                        if (hasYear)
                        {
                            metaData += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        metaData += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    metaData += ")";
                }

                // In this branch the title is non-empty, so a space always separates the metadata
                // from the URI.
                if (metaData.length() > 0)
                {
                    metaData += " ";
                }
                metaData += item.fileUri;
            }
            else
            {
                String uri = item.fileUri;
                if (uri != null && uri.length() > 0)
                {
                    metaData = item.fileUri;
                }
            }
        }
        return getString(R.string.listening_to, metaData);
    }

    /**
     * Stores the pending request, then takes one of three paths: a rationale dialog whose OK
     * button asks for the permission, a direct permission prompt, or, when storage permission is
     * already held, the save itself. The request code for the prompt is ringtoneType, so values 1
     * to 3 match the REQUEST_ constants.
     */
    private void requestStoragePermissionAndSave(int ringtoneType, int trackIndex)
    {
        this.requestCode = ringtoneType;
        this.itemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored requestCode, which equals ringtoneType
                                        // here, so onRequestPermissionsResult can map it back.
                                        ActivityCompat.requestPermissions(Podcast16223.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast16223.this.requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission result does not act on it.
                                        Podcast16223.this.requestCode = -1;
                                        Podcast16223.this.itemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                Podcast16223.this.requestCode = -1;
                                Podcast16223.this.itemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted, do the save task.
            switch (ringtoneType)
            {
                case 1:
                    saveToRingtoneType(trackIndex, 1);
                    break;

                case 2:
                    saveToRingtoneType(trackIndex, 2);
                    break;

                case 3:
                    saveToRingtoneType(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // The save has been handed off, so the pending request is cleared.
            this.requestCode = -1;
            this.itemIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action; the answer arrives later as PLAYLIST_LOADED, which
     * installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate
     * passes 0 when it is restoring track-info state and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.action.LOAD", null,
                this, Podcast16223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /** Ends the finished info request (Podcast16223InfoCallback, Podcast16223ShowInfoTask). */
    void endTrackInfoRequest()
    {
        // Clears the same two fields that showTrackInfo clears when a result arrives.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** The info dialog's fields are new: it opens at the top. */
    void ensureImageUrl()
    {
        this.trackInfoScrollY = 0;
    }

    /** Nothing to lay out before the info dialog shows. */
    void ensureInfoLayout()
    {
    }

    /**
     * Called from fetch callbacks with the result; the dialog work is posted to the main-thread
     * handler so dialogs are only touched there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops the progress dialog from the managed dialogs, then fills the fields
                    // and opens the info dialog scrolled to the top.
                    Podcast16223.this.removeDialog(3);
                    Podcast16223.this.applyTrackInfo(item, trackInfo);
                    Podcast16223.this.trackInfoScrollY = 0;
                    Podcast16223.this.showingTrackInfo = true;
                    Podcast16223.this.showDialog(2);
                    // A live stream that gave no info is remembered by URI, so the next request
                    // for that stream skips the network fetch and shows the empty info at once.
                    if (((trackInfo == null) || (trackInfo == TrackInfo.empty())) && item.trackType.isLiveStream() && Podcast16223.this.isDifferentFromLastBad(item.fileUri))
                    {
                        Podcast16223.this.lastBadHtml = item.fileUri;
                    }
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE; a toast appears only for non-empty text, so menu callers pass null to change
     * the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        // This is a named preferences file, separate from the getPreferences file used for list
        // position; commit writes synchronously.
        android.content.SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            if (statusText != null && statusText.length() > 0)
            {
                // The toast is created once and its text replaced on later calls.
                if (this.toast == null)
                {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null)
                {
                    this.toast.setText(statusText);
                    this.toast.show();
                }
            }
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        // The comparison is by reference, so only the exact object returned by TrackInfo.empty()
        // counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo.empty())
        {
            // Lines are joined with the platform line separator.
            String crlf = System.getProperty("line.separator");

            // With a song title the dialog title becomes the item title, a blank line, and the
            // song title.
            if (trackInfo.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            String status;
            // Any non-zero streamStatus counts as online.
            if (trackInfo.streamStatus != 0)
            {
                status = getString(R.string.metadata_status_online);
            }
            else
            {
                status = getString(R.string.metadata_status_offline);
            }
            // Five lines: online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each from a formatted string resource.
            this.trackInfoShoutcast = status + crlf
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those sections; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons, so each caller switches on which; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, final android.content.DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * The cache service maps the URI to a local path string; the result is whether that file
     * exists. Without a cache service or with a null or empty URI the answer is false.
     */
    private boolean isCacheFileExisting(String uri)
    {
        if (this.audioCacheService != null && uri != null && uri.length() > 0)
        {
            String cachePath = this.audioCacheService.getString(uri);
            File cacheFile = new File(cachePath);
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isDifferentFromLastBad(final String html)
    {
        if (html != null && !(html.equals(lastBadHtml)))
            return true;
        else
            return false;
    }

    /**
     * Stores the pending request and asks, by confirm dialog, to open the system screen where the
     * user grants WRITE_SETTINGS for this package; its return is handled in onActivityResult under
     * code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        this.requestCode = ringtoneType;
        this.itemIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app218649"));
                                startActivityForResult(settingsIntent, REQUEST_STORAGE_FOR_WRITE_SETTINGS_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast16223.this.requestCode = -1;
                                Podcast16223.this.itemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        Podcast16223.this.requestCode = -1;
                        Podcast16223.this.itemIndex = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the audio service, keeping the current track in step with the service.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist is a different object from this activity's, it must
                // describe the same playlist, or the method returns and the service keeps what it
                // has.
                if (!servicePlaylist.isSameInstance(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when it points at the item the service is playing;
                    // otherwise finds that item in the new playlist, first by item and then by
                    // URL. If the service's index 3 holds item A but it plays item B, found at 5
                    // in the new playlist, index becomes 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.fileUri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service had a playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // With no service playlist the new one is handed over without index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looking the view up
     * again when the cached reference was cleared.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (this.trackTitleText == null)
        {
            this.trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null)
        {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Plays a track by position: sets the playlist index, hands the playlist to the service and
     * sends the play action with the index and any saved resume position. It does nothing while
     * audioService is null, which is why early requests go through startPlaybackWhenReady.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.list.getAdapter();
        if (adapter != null)
        {
            // The item is taken from the adapter, so the adapter must show the same playlist as
            // this.playlist.
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlayOnReady(true);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null)
                {
                    // The cache service stores a resume position per URI; only values of 0 or more
                    // are sent as SEEK_TO.
                    int cachePosition = audioCacheService.getInt(item.fileUri);
                    if (cachePosition >= 0)
                    {
                        intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", cachePosition);
                    }
                }
                this.startService(intent);

                // Forces setStatusText to look the view up again.
                trackTitleText = null;

                // Binds with the same play intent when not bound yet, so the connection callback
                // can reconcile playlists.
                if (!this.audioServiceBound)
                {
                    this.audioServiceBinding = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Validates and starts a ringtone save: external storage must be mounted, a playlist and an
     * item at trackIndex must exist, live streams are refused, and type 1 is refused when the
     * phone reports no radio. Otherwise SetRingtoneService is started with the item, the asset
     * folder and the type, and each refusal shows a toast instead.
     */
    private void saveToRingtoneType(final int trackIndex, final int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    boolean isLiveStream = item.trackType.isLiveStream();
                    if (isLiveStream)
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean canSetRingtone = true;
                        // Without a TelephonyManager the device is assumed able to take a
                        // ringtone.
                        if (telephony != null)
                        {
                            canSetRingtone = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        // Only the ringtone type is blocked on devices without a phone radio;
                        // notification and alarm sounds still go ahead.
                        if (!canSetRingtone && (ringtoneType == 1))
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value, including selector 3,
     * throws IllegalArgumentException, so callers must pass the mapped type.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch (ringtoneType)
        {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName()
    {
        String baseName = "Podcast";
        return (baseName.toLowerCase() + "_" + "event");
    }

    /**
     * Starts the manager's EXPAND action, which builds the playlist from the resource arrays and
     * saves it afterwards. A skeleton playlist holding the name and modes is put in the manager's
     * static slot first, and the result arrives as PLAYLIST_EXPANDED, which also hides the refresh
     * spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast16223_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = RINGTONE_PLAYLIST;
        expander.sourceType = Playlist.SourceType.MANUAL;
        // The current shuffle mode is carried over into the rebuilt playlist; repeat is reset to
        // OFF.
        expander.shuffleMode = playlistOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16223_Episode";
        Playlist expandedPlaylist = expander.build();
        // Set before startService so the playlist is already in place when the service runs.
        Podcast16223_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16223_track_files);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16223_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16223_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16223_track_types);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache service, then scrolls to the saved list position and, if requested, starts playback.
     */
    private void refreshList()
    {
        if (this.list != null)
        {
            RecyclerView listView = this.list;
            RecyclerView.Adapter adapterBase = listView.getAdapter();
            PlaylistAdapter adapter = null;
            if (adapterBase == null)
            {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                        R.layout.podcast_list_row_podcast16223);
                listView.setAdapter(adapter);
            }
            else
            {
                adapter = (PlaylistAdapter) adapterBase;
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                    // A null cache service is not pushed onto an existing adapter, so it keeps
                    // whatever source it had.
                    if (this.audioCacheService != null)
                    {
                        adapter.setCacheSource(this.audioCacheService);
                    }
                }
            }

            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Position written by savePreferences; 0 when nothing was saved.
                int position = preferences.getInt("listIndex", 0);
                LinearLayoutManager manager = this.layoutManager;
                if (manager != null)
                {
                    manager.scrollToPosition(position);
                }
            }

            if (this.startPlaybackWhenReady && this.playlist != null && this.audioService != null)
            {
                boolean playingPlaylistObject = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                // Playback starts only when the service is preparing, or is paused on a different
                // playlist; the request is cleared either way.
                boolean startPlayback = this.audioService.isPreparing() || (this.audioService.isPaused() && !playingPlaylistObject);
                if (startPlayback)
                {
                    playTrack(0);
                }
                this.startPlaybackWhenReady = false;
            }
        }
    }

    /**
     * Shuffle mode in order of preference: the playlist's, then the service's, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode playlistOrderMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index in this
     * activity's preferences; needs the layout manager.
     */
    private void savePreferences()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up when the cached reference is null, then sets the text.
     */
    private void setTimeCurrentText(String text)
    {
        if (this.timeCurrentText == null)
        {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null)
        {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist;
     * playback controls and the service receiver use it to decide whether to act.
     */
    private boolean isServicePlayingPlaylist()
    {
        if ((this.audioService != null) && (this.playlist != null))
        {
            return this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the indeterminate progress action view on the refresh item, or defers it when the menu
     * has not been created yet.
     */
    private void showRefreshIndicator()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenActionReady = false;
        }
        else
        {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Removes the progress view and drops any deferred request.
     */
    private void hideRefreshIndicator()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Asks the manager to save the current playlist; the playlist goes through the manager's
     * static slot rather than the intent, so it is set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.action.SAVE", null,
                this, Podcast16223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast16223_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * An AsyncTask executes only once, so a running cleanup is cancelled and a new task is started
     * each time.
     */
    private void startCacheCleanup()
    {
        if (this.cacheCleanupTask != null)
        {
            this.cacheCleanupTask.cancel(true);
        }
        this.cacheCleanupTask = new CacheCleanupTask();
        if (this.cacheCleanupTask != null)
        {
            this.cacheCleanupTask.execute(new Void[0]);
        }
    }

    /**
     * Binds to the audio service unless bound or already binding. bindService does not call
     * onStartCommand, so the START action and player type extra reach the service only through its
     * onBind intent.
     */
    private void startAudioService()
    {
        if (!this.audioServiceBound)
        {
            if (!this.audioServiceBinding)
            {
                this.audioServiceBinding = true;
                Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Opens the episode screen for the tapped track, sharing the playlist through the
        // manager's static slot; the start is handed to AdLoader.showInterstitial wrapped in an
        // ActivityStarter.
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast16223_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast16223_PlaylistManager.setLoadedPlaylist(this.playlist);

            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // Each entry uses a group id as the action code for onContextItemSelected and the position
        // as item id.
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (this.audioCacheService != null)
            {
                // First branch: a downloadable remote item whose cache entry is not expired gets
                // download, cancel, stream, pause, stop and rewind entries driven by its cache
                // state.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.isExpired(item.fileUri))
                {
                    // Download/Stream section:
                    if (downloadingEnabled)
                    {
                        boolean canDownload = false;
                        if (this.audioCacheService != null)
                        {
                            CacheItem.CacheState state = this.audioCacheService.getItemType(item.fileUri);
                            // Download is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden
                            // while STREAMING.
                            canDownload = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                    && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload)
                        {
                            if (this.audioCacheService.getItemType(item.fileUri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = (this.audioCacheService != null)
                            && (this.audioCacheService.getItemType(item.fileUri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (this.audioCacheService != null)
                    {
                        CacheItem.CacheState state = this.audioCacheService.getItemType(item.fileUri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrent = false;
                    // this.playlist is non-null here because of the outer check.
                    if ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()))
                    {
                        isCurrent = this.playlist.isCurrentIndex(position);
                    }
                    // For the current track, pause needs playing, stop needs playing or paused,
                    // and rewind needs a position above 0; any other track gets rewind when it has
                    // a saved resume point above 0.
                    if (isCurrent && this.audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getInt(item.fileUri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Second branch: local, non-downloadable or expired items use the playlist's
                    // own playback state.
                    boolean isCurrent = false;
                    if ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()))
                    {
                        isCurrent = this.playlist.isCurrentIndex(position);
                    }
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is hidden only when this is the current track and the playlist state is
                    // Playing.
                    if (!isCurrent || (playbackState != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        boolean canPausePlay = (playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing);
                        if (canPausePlay)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        boolean canStop = (playbackState != AudioService.PlaybackState.Stopped);

                        if (canStop)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int resumePoint = (item != null) ? this.audioCacheService.getInt(item.fileUri) : 0;
                        boolean canResume = (resumePoint > 0);
                        if (canResume)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items whose cache entry is expired.
                    if ((item != null) && this.audioCacheService.isExpired(item.fileUri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid position, with or without a cache service.
            if (this.contextShareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast16223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reports whether the parent can be reached, through the shared static helper.
        boolean reachable = themeHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the permission now held the pending request
        // continues to the storage check, otherwise it is dropped. super still sees every result.
        if (requestCode == REQUEST_STORAGE_FOR_WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                if ((this.requestCode != -1) && (this.itemIndex != -1))
                {
                    requestStoragePermissionAndSave(this.requestCode, this.itemIndex);
                }
            }
            else
            {
                this.requestCode = -1;
                this.itemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // The play button hands over this playlist and plays its current index.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (this.playlist != null)
                    {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                    this.startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(audioIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the playlist's index moves and the list is redrawn.
                if (isServicePlayingPlaylist())
                {
                    Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.list.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent audioIntent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(audioIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = this.list.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from playlistOrderMode; the new
                // mode is written only to the playlist, and the toast shows either way.
                Playlist.ShuffleMode curShuffleMode = playlistOrderMode();
                Playlist.ShuffleMode newShuffleMode;
                String resultString;
                if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    resultString = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    resultString = getString(R.string.audio_shuffle_is_off);
                }
                if (this.playlist != null)
                {
                    this.playlist.shuffleMode = newShuffleMode;
                }
                Toast.makeText(this, resultString, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat
                // mode counts as OFF.
                Playlist.RepeatMode curRepeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (curRepeatMode)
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
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean usedEvent = true;
        boolean startAsyncTask = false;
        // The item id is the track position set in onCreateItemContextMenu; -1 sends the event to
        // super.
        int position = item.getItemId();
        if (position != -1)
        {
            boolean executeMenuOperation = true;
            switch (item.getGroupId())
            {
                case 1:
                    // Groups 1 to 3 set a ringtone, notification sound or alarm; each is gated by
                    // its enabled flag and asks for WRITE_SETTINGS before storage permission.
                    executeMenuOperation = this.ringtoneEnabled && executeMenuOperation;
                    if (executeMenuOperation)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionAndSave(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    executeMenuOperation = this.notificationSoundEnabled && executeMenuOperation;
                    if (executeMenuOperation)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionAndSave(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    executeMenuOperation = this.alarmSoundEnabled && executeMenuOperation;
                    if (executeMenuOperation)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionAndSave(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.contextShareEnabled)
                    {
                        Intent sendIntent = null;
                        if (this.playlist != null)
                        {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null)
                            {
                                String metaText = buildNowPlayingText(item2);
                                // Falls back to the activity name when the built text is empty.
                                if (metaText.length() == 0)
                                {
                                    metaText = getString(R.string.listening_to, AppResources.getActivityName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, metaText);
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

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null)
                        {
                            item2.trackType.isLiveStream();

                            // Track info: the item is recorded and the progress dialog opened;
                            // onPrepareDialog then starts the matching fetch.
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && ! item2.trackType.isLiveStream())
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent carries the URI and the autoplay flag. Group 11
                            // asks for autoplay, group 12 does not.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.fileUri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && ! item2.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.fileUri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.fileUri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null)
                    {
                        if (this.playlist != null)
                        {
                            // Pause and stop act only when the service plays this playlist and
                            // position is its current index.
                            boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                            if (isCurrent)
                            {
                                isCurrent = this.playlist.isCurrentIndex(position);
                            }
                            if (isCurrent)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setPlayOnReady(true);
                                Intent intent = new Intent(this.audioService.getPauseAction(),
                                        null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null)
                    {
                        if (this.playlist != null)
                        {
                            boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                            if (isCurrent)
                            {
                                isCurrent = this.playlist.isCurrentIndex(position);
                            }
                            if (isCurrent)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setPlayOnReady(true);
                                Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                                        null, this, this.audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                        if (isCurrent)
                        {
                            isCurrent = this.playlist.isCurrentIndex(position);
                        }
                        // Rewinding the current track seeks to 0 and clears its saved position;
                        // another track only has its saved position cleared, which needs the cache
                        // service. The list is redrawn only when something changed.
                        if (isCurrent)
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setPlayOnReady(true);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(this.playlist.getUrl(position), 0);
                            }
                            startAsyncTask = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(this.playlist.getUrl(position), 0);
                                startAsyncTask = true;
                            }
                        }
                        if (startAsyncTask)
                        {
                            RecyclerView.Adapter adapterBase = this.list.getAdapter();
                            if (adapterBase != null)
                            {
                                adapterBase.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Delete goes directly to the bound cache service, or by DELETE
                                // intent when it is not bound.
                                audioCacheService.deleteItem(item2.fileUri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group consumes the event.
            usedEvent = true;
        }
        else
            usedEvent = super.onContextItemSelected(item);

        return usedEvent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16223_activity_title);

        // The list and layout manager are set up before anything below can call refreshList.
        this.list = ((RecyclerView) findViewById(R.id.recycler));
        this.list.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.list.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1)
            this.themeColor = AppResources.getActivityId(this);

        boolean otherInstanceSavedState = false;
        // Restores the track-info dialog and menu state; a pending fetch or a showing dialog marks
        // that another instance saved dialog state.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
                otherInstanceSavedState = true;
            else
                otherInstanceSavedState = this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setStatusText(this.statusText);

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playback is never requested on creation.
        this.startPlaybackWhenReady = false;
        // When the manager is already loading, no second request is sent; the spinner is shown
        // only if it is expanding.
        if (Podcast16223_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16223_track_types,
                        R.array.Podcast16223_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Podcast16223_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else {

            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast16223_track_types, R.array.Podcast16223_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // One day when no info dialog was showing or pending, and 0 when one was, so
                // restoring dialog state passes a maximum age of 0 to the load.
                long ageMillis = this.showingTrackInfo == false && ! otherInstanceSavedState ? MAX_PLAYLIST_AGE_MILLISECS : 0;
                loadPlaylist(ageMillis);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays and
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = RINGTONE_PLAYLIST;
                expander = expander.withResources(this, R.array.Podcast16223_track_files,
                        R.array.Podcast16223_track_titles,
                        R.array.Podcast16223_track_descriptions,
                        R.array.Podcast16223_track_types);
                expander.sourceType = Playlist.SourceType.MANUAL;
                expander.shuffleMode = playlistOrderMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16223_Episode";
                this.playlist = expander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset; closing by OK or cancel clears showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                Podcast16223.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Podcast16223.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels a running fetch and removes the dialog;
                // without a running task the cancel changes nothing here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (Podcast16223.this.trackInfoTask != null)
                        {
                            Podcast16223.this.trackInfoTask.cancel(true);
                            Podcast16223.this.trackInfoTask = null;
                            Podcast16223.this.pendingTrackInfoItem = null;
                            Podcast16223.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is shown as an action with an icon, or removed when options sharing is
        // off.
        boolean showShare = this.optionsShareEnabled;
        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded; a deferred spinner
        // request is applied now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels an unfinished info fetch and drops the service reference after the base
        // teardown.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item)
    {
        int itemId = item.getItemId();
        boolean usedEvent = true;

        switch (itemId)
        {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;

            case R.id.share:
                String metaData = "";
                // Share text comes from the service's now-playing text plus the current item's
                // URI, ignoring the no_track placeholder; without a current service track it comes
                // from the playlist's current item; the activity name is the last fallback.
                if (this.audioService != null && this.audioService.hasCurrentTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                    {
                        metaData = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (metaData.length() > 0)
                        {
                            metaData += " ";
                        }
                        metaData += currentItem.fileUri;
                    }
                }
                else if (this.playlist != null)
                {
                    if (this.playlist.getCurrentIndex() != -1)
                    {
                        metaData = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }

                if (metaData.length() == 0)
                {
                    metaData = getString(R.string.listening_to, AppResources.getActivityName(this, this.themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, metaData);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved first so refreshList can restore it after the expand.
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null)
                {
                    this.playlist.shuffleMode = shuffleMode;
                }
                else
                    usedEvent = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null)
                {
                    this.playlist.shuffleMode = shuffleMode;
                }
                else
                    usedEvent = false;
                break;

            // Repeat mode menu choices pass null text, so setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    usedEvent = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    usedEvent = false;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    usedEvent = false;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the track the service is playing from this
                // playlist, or toasts no_current_track.
                if ((this.playlist != null) && (this.audioService != null))
                {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    int index = this.playlist.getCurrentIndex();
                    if (isCurrent && (index != -1))
                    {
                        Intent intent = new Intent(this, Podcast16223_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast16223_PlaylistManager.setLoadedPlaylist(this.playlist);
                        startActivity(intent);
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
                break;

            default:
                usedEvent = false;
        }

        // Unhandled ids fall through to super.
        return usedEvent || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves list position and playback state each time the activity leaves the foreground.
        savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section's heading, divider and text are shown with the stored value or
        // hidden together when it is empty; an empty title shows track_has_no_title instead.
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog content has been
                            // laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Podcast16223.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for the pending item; without one the dialog is removed by
            // a posted runnable.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A live stream already known to give no info skips the network fetch and
                    // shows empty info at once.
                    if (isDifferentFromLastBad(item.fileUri))
                    {
                        this.pendingTrackInfoItem = item;
                        InfoCallback listener = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info)
                            {
                                Podcast16223.this.showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.fileUri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = item;
                    InfoCallback listener = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info)
                        {
                            Podcast16223.this.showTrackInfo(item, info);
                        }
                    };
                    // Assets are read from the APK through an AssetFileDescriptor; other items are
                    // fetched remotely by URI.
                    if (item.isAsset())
                    {
                        MetadataLoader task = new MetadataLoader(listener);
                        this.trackInfoTask = task;
                        try
                        {
                            String uri = item.fileUri;
                            String folder = this.playlist.assetFolder;
                            // Folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a null or
                            // empty folder leaves the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the request and shows empty
                            // info.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Podcast16223.this.showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.fileUri});
                    }
                }
            }
            else if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Podcast16223.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // goto_current_track is visible only when the service plays this playlist and it has a
        // current index.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null)
        {
            boolean show = false;
            if (this.playlist != null)
            {
                if (this.audioService != null)
                {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    int index = this.playlist.getCurrentIndex();
                    show = isCurrent && (index != -1);
                }
            }
            currentItem.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code maps to its ringtone type, 1, 2 or 4, and uses the stored itemIndex;
        // denial does nothing.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtoneType(this.itemIndex, 1);
                }
                break;

            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtoneType(this.itemIndex, 2);
                }
                break;

            case REQUEST_STORAGE_FOR_ALARM_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtoneType(this.itemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset the values
        this.requestCode = -1;
        this.itemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, an EXPANDED manager status leads to another expand
        // and SAVED to a reload with the one-day maximum age.
        if (this.playlistIsExpandable)
        {
            AdLoader.onActivityRestarted();
            PlaylistStatus status = Podcast16223_PlaylistManager.getStatus(this);
            boolean expanded = (status == PlaylistStatus.EXPANDED);
            boolean saved = (status == PlaylistStatus.SAVED);
            if (expanded)
            {
                expandPlaylist();
            }
            else if (saved)
            {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
        // Marks that the instance is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys written here are the ones onCreate reads back.
        if (this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reads the default player type from preferences each time the activity starts.
        this.playerType = PodcastPreferences.getDefaultPlayerType(this);
        startAudioService();
        // Binds the cache service unless bound or a bind is pending.
        if ((!this.cacheServiceBound) && (! this.cacheServiceBinding))
        {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so no receiver is registered twice.
        if (this.audioCacheServiceReceiver == null)
        {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null)
            {
                registerReceiver(this.audioCacheServiceReceiver, cacheIntentFilter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistIsExpandable && !Podcast16223_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheCleanupTask != null)
        {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag check; a requested bind counts. Clearing the binding flag lets onStart
        // bind again.
        if (this.audioServiceBound || this.audioServiceBinding)
        {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)this.list.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }
        if (this.cacheServiceBound || this.cacheServiceBinding)
        {
            unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }

        if (this.audioCacheServiceReceiver != null)
        {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are cleared and looked up again after restart.
        this.trackTitleText = null;
        this.seekBar = null;

        // The refresh spinner is removed on stop.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 leaves the previous swatch colour.
        if (bgColor != -1)
        {
            this.swatchColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout; onCreate looks up R.id.recycler and the other views in
        // it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result broadcasts registered in onStart; neither action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, falls back to expanding when nothing was
     * loaded, and hides the spinner on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced: true when the service holds no
                // playlist or one matching the old playlist.
                boolean isCurrent = (Podcast16223.this.audioService != null)
                        && ((Podcast16223.this.audioService.getCurrentPlaylist() == null)
                        || Podcast16223.this.audioService.getCurrentPlaylist().isSamePlaylist(Podcast16223.this.playlist));
                // Repeat resets to OFF; shuffle is read before the replacement, so it carries over
                // from the previous playlist.
                Playlist.RepeatMode curRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode curShuffleMode = Podcast16223.this.playlistOrderMode();
                Playlist pl = Podcast16223_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    Podcast16223.this.playlist = pl;
                    Podcast16223.this.playlist.repeatMode = curRepeatMode;
                    Podcast16223.this.playlist.shuffleMode = curShuffleMode;
                    Podcast16223.this.syncServicePlaylist(Podcast16223.this.playlist);
                    Podcast16223.this.refreshList();
                    // A loaded playlist is saved straight back through the manager.
                    Podcast16223.this.savePlaylist();
                    if (isCurrent)
                    {
                        Podcast16223.this.audioService.setPlaylist(Podcast16223.this.playlist);
                        Podcast16223.this.audioService.playerType = 2;
                    }
                    Podcast16223.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                Podcast16223.this.expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrent = (Podcast16223.this.audioService != null)
                        && ((Podcast16223.this.audioService.getCurrentPlaylist() == null)
                        || Podcast16223.this.audioService.getCurrentPlaylist().isSamePlaylist(Podcast16223.this.playlist));
                Playlist.RepeatMode curRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode curShuffleMode = Podcast16223.this.playlistOrderMode();
                Playlist pl = Podcast16223_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    Podcast16223.this.playlist = pl;
                    Podcast16223.this.playlist.repeatMode = curRepeatMode;
                    Podcast16223.this.playlist.shuffleMode = curShuffleMode;
                    Podcast16223.this.syncServicePlaylist(Podcast16223.this.playlist);
                    Podcast16223.this.refreshList();
                    if (isCurrent)
                    {
                        Podcast16223.this.audioService.setPlaylist(Podcast16223.this.playlist);
                        Podcast16223.this.audioService.playerType = 2;
                    }
                    Podcast16223.this.supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                Podcast16223.this.hideRefreshIndicator();
            }
            else if ("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app218649.Podcast16223.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Podcast16223.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws on state changes, plays finished downloads that
     * asked for autoplay, reports deletions and errors, and reruns cleanup after the cache file
     * loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = Podcast16223.this.list.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    int index = -1;
                    if (Podcast16223.this.playlist != null)
                    {
                        index = Podcast16223.this.playlist.indexOfUrl(uri);
                    }
                    // A URI not in this playlist is ignored.
                    if (index != -1)
                    {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            if (Podcast16223.this.audioService != null)
                            {
                                Podcast16223.this.audioService.setPlaylist(Podcast16223.this.playlist);
                                Podcast16223.this.audioService.playerType = 2;
                                Podcast16223.this.audioService.setPlayOnReady(true);
                            }

                            // An explicit PLAY intent names the index, then startAudioService
                            // makes sure the activity is bound.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, Podcast16223.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                            Podcast16223.this.startService(playIntent);

                            Podcast16223.this.startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // The toast appears only for URIs in this playlist.
                    boolean itemExists = (Podcast16223.this.playlist != null) && (Podcast16223.this.playlist.indexOfUrl(uri) != -1);
                    if (itemExists)
                    {
                        Toast.makeText(Podcast16223.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
                if (fileName != null)
                {
                    // Only the load of this activity's own cache file triggers cleanup.
                    if (fileName.equals(CACHE_FILENAME))
                    {
                        Podcast16223.this.startCacheCleanup();
                        RecyclerView.Adapter adapter = Podcast16223.this.list.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast16223.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            if (isServicePlayingPlaylist())
            {
                if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                    RecyclerView listView = Podcast16223.this.list;
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Podcast16223.this.seekBar != null)
                    {
                        // The seek bar and time text follow the position carried in the broadcast,
                        // defaulting to 0.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
                        Podcast16223.this.seekBar.setProgress(position);
                        Podcast16223.this.setTimeCurrentText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        // Error messages from the service appear in the track title view.
                        Podcast16223.this.setStatusText(message);
                    }
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    // Brings the cache entries of the playlist's items in line with the playback state.
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheCleanupTask()
        {
        }

        @Override
        protected final Boolean doInBackground(final Void[] params)
        {
            // Runs on a background thread and reads the activity's playlist and service fields
            // from there.
            boolean changed = false;
            final Playlist playlist = Podcast16223.this.playlist;
            if (playlist != null && Podcast16223.this.audioCacheService != null)
            {
                // Downloaded flags are cleared when storage is not mounted; queued items are
                // downloaded only when auto-download is on.
                boolean cleanupEnabled = StorageUtils.isExternalStorageMounted();
                boolean downloadEnabled = StorageUtils.isAutoDownloadEnabled();
                if (Podcast16223.this.audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(Podcast16223.this.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() rather than a real current item.
                    AudioItem currentItem = (playingPlaylist ? Podcast16223.this.audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.fileUri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (Podcast16223.this.audioCacheService.isCached(uri))
                            {
                                CacheItem info = Podcast16223.this.audioCacheService.getItem(uri);
                                if (info.downloaded)
                                {
                                    // A downloaded entry keeps its flag only if storage is mounted
                                    // and its file still exists; for example a file removed from
                                    // mounted storage has its flag cleared.
                                    boolean deleteFile = cleanupEnabled && Podcast16223.this.isCacheFileExisting(uri);

                                    if (deleteFile == false)
                                    {
                                        Podcast16223.this.audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = info.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.trackType.isLiveStream())
                                    {
                                        Podcast16223.this.audioCacheService.download(item.fileUri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING state left on an entry that is not
                                    // the service's current item is reset to STOPPED.
                                    if (! playingPlaylist || ! isCurrent)
                                    {
                                        Podcast16223.this.audioCacheService.putItemType(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's entry is set to STREAMING, PLAYING or PAUSED from
                            // the service.
                            if (playingPlaylist && isCurrent)
                            {
                                if (Podcast16223.this.audioService.isPlaying())
                                {
                                    if (Podcast16223.this.audioService.isStreaming()) {
                                        Podcast16223.this.audioCacheService.putItemType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast16223.this.audioCacheService.putItemType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (Podcast16223.this.audioService.isPaused()) {
                                    Podcast16223.this.audioCacheService.putItemType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked.
                    int size = playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.fileUri;
                            if (Podcast16223.this.audioCacheService.isCached(uri)
                                    && Podcast16223.this.audioCacheService.getItem(uri).downloaded
                                    && ! (cleanupEnabled && Podcast16223.this.isCacheFileExisting(uri)))
                            {
                                Podcast16223.this.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (Podcast16223.this.playlist != null)
                {
                    AudioCacheService service = Podcast16223.this.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean changed)
        {
            // Runs on the main thread and redraws the list only when the finished task changed an
            // entry.
            if (! isCancelled() && changed && Podcast16223.this.list != null)
            {
                RecyclerView.Adapter adapterBase = Podcast16223.this.list.getAdapter();
                if (adapterBase != null)
                {
                    adapterBase.notifyDataSetChanged();
                }
            }
        }
    }
}
