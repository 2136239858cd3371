/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and per-item
 * actions through two bound services, AudioService and AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by Podcast16228_PlaylistManager, whose
 * results come back as broadcasts and are handed over through its static current-playlist slot.
 * Both services are bound and four broadcast receivers registered in onStart, and all of them are
 * released in onStop. Context-menu choices carry the action as group id and the row position as
 * item id, so one dispatcher can act on any row. Track info is fetched by a task that
 * onPrepareDialog starts and is displayed through showTrackInfo, while CacheStatusTask brings each
 * item's cache state in line with what the service is playing.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click handler for the transport buttons and shuffle and repeat indicators, and as
 * the PlaylistAdapter's item-click and context-menu listener; setupAdapter passes this activity
 * into the adapter's constructor.
 */
public class Podcast16228 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing the
     * progress dialog (3) starts the info fetch, and the info dialog (2) displays its result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to retry the pending sound action.
     */
    private final static int REQUEST_SETTINGS_MANAGER = 50;

    /**
     * Context-menu action ids, stored as each menu entry's group id while the item id carries the
     * list position. The first three also serve as permission request codes in setRingtone, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private final static int CONTEXT_MENU_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_SET_ALARM = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_STREAM = 14;
    private final static int CONTEXT_MENU_PLAY = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_REWIND = 18;
    private final static int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Static, so shared by every instance; when false, onCreateItemContextMenu leaves out the two
     * download entries, while cancel and stream entries are still decided separately.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both references come from the ServiceBinder in the connection callbacks and stay null until
     * those run; most handlers check for null and then do nothing.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    private int bodyBackgroundColor;
    private View trackInfoView;
    /**
     * Content and scroll offset of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState saves them so onCreate
     * can restore the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the running fetch task. Both are cleared when a result
     * is shown, the fetch fails or the progress dialog is cancelled; a non-null trackInfoItem is
     * also saved in the instance state.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request gave nothing; isNewHtml compares against it,
     * so a repeated request for that same stream skips the fetch and shows the title-only dialog
     * at once.
     */
    volatile String lastBadHtml;
    /**
     * The bound flag is set only in onServiceConnected, the requested flag as soon as bindService
     * is called, so no second bind starts while one is pending. onStop unbinds when either flag is
     * set and clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it. It is kept across recreation in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh entry; onCreate sets it to true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it gates loading in
     * onCreate, saving in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the audio service are available;
     * setupAdapter and onServiceConnected check it and clear it after acting.
     */
    private boolean startPlaybackPending;
    private boolean configChangePending;
    /**
     * Feature switches checked by the context menu and its handler; the constructor turns share on
     * and the three sound-setting actions off.
     */
    private boolean shareEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean ringtoneEnabled;
    private boolean blinkVisible;
    /**
     * Decides whether onCreateOptionsMenu shows share as an action icon or removes it from the
     * menu.
     */
    private boolean showShareAction;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * True while the info dialog is on screen; cleared by its OK button and by cancelling, and
     * saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Resolved in onCreate from AppResources.getActivityId when still -1; used to name this screen
     * in the fallback share text.
     */
    int categoryId = -1;

    /**
     * Sound type (one of the CONTEXT_MENU_SET_* ids) and list position remembered while a
     * permission dialog or the settings screen is outstanding; -1 means nothing pending. Each path
     * that completes or abandons the request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. It is replaced wholesale when the manager reports a loaded or
     * expanded playlist, and by the service's own instance of the same playlist on connect.
     */
    private Playlist playlist;
    private PageCache pageCache;
    /**
     * At most one reconciliation task is kept: every place that starts one cancels the previous
     * task first.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and reused by setRepeatMode, so repeated toggles update one toast instead of
     * queuing several.
     */
    private Toast toast;
    private int lastSeekPosition;
    private int lastProgress;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Null until onCreateOptionsMenu finds the refresh entry; the animation helpers only attach
     * the progress view when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created together with the activity, so posted runnables run on the main looper;
     * showTrackInfo and onPrepareDialog post to it so dialog changes happen after the current
     * callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Sets the defaults: share and the share action on, the three sound-setting actions off, both
     * audio-service bind flags cleared and no toast yet.
     */
    public Podcast16228() {
        toast = null;
        lastSeekPosition = -536870913;
        lastProgress = -536870913;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        audioServiceBound = false;
        audioServiceBindRequested = false;
        blinkVisible = false;
        shareEnabled = true;
        showShareAction = true;
    }

    /**
     * Builds the share text for one item: the title, then a parenthesized group of artist, album
     * and formatted publication date, each only when non-empty and joined with ", ", then a space
     * and the file uri, all passed to the listening_to string. Example: title "Ep 1", artist
     * "Ann", no album and a pubDate give "Ep 1 (Ann, <date>) <uri>". Without a title the text is
     * only the uri, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is opened only when at least one part exists, so a title alone
                // gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = trackTitle + " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            // The pubDate string goes through DateParser and DateUtils renders it
                            // as a date only, with abbreviated month and weekday names.
                            String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            fullTitle += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            fullTitle += ", " + yearString;
                        }
                    } else if (hasYear) {
                        String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        fullTitle += yearString;
                    }
                    fullTitle += ")";
                    trackTitle = fullTitle;
                }
                // The title is non-empty here, so a separating space always precedes the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.fileUri;
                nowPlaying = trackTitle;
            } else {
                String trackUri = item.fileUri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlaying = item.fileUri;
                }
            }
        }

        // The composed text becomes the argument of the listening_to format string.
        String str = getString(R.string.listening_to, nowPlaying);
        return str;
    }

    /**
     * Sets a track as ringtone, notification or alarm once the external-storage write permission
     * is held. type is a CONTEXT_MENU_SET_* id; it is stored with the position before any request
     * because the grant arrives later in onRequestPermissionsResult, which receives the same id as
     * request code. When a rationale is due a dialog asks first, and declining or cancelling it
     * clears the pending values.
     */
    private void setRingtone(int type, int audioItemIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = audioItemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    // Using pendingRingtoneType as the request code routes the
                                    // result to the matching sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast16228.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the menu id is mapped to the RingtoneManager type and
            // applied at once, then the pending values are cleared; any other type does nothing.
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the accepted age of that file; onCreate uses 86400000 ms (24 hours) or 0.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.LOAD", null, this, Podcast16228_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16228_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Drops the finished info request (Podcast16228TrackInfoCallback, Podcast16228ShowInfoTask). */
    void clearGetInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog's fields are new: it opens at the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to arrange before the info dialog shows. */
    void scheduleDismissTrackInfo() {
    }

    /**
     * Target of every info fetch. It clears the fetch state at once, then on the UI handler
     * removes the progress dialog, fills the trackInfo* fields and opens the info dialog.
     * Non-empty info adds the stream's song title below the item title and builds a status block;
     * otherwise the title and description alone are shown. Artist, album and year are always
     * blanked, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo.empty() is compared by reference, so only that exact marker, or
                    // null, takes the title-only branch.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block starts with online when streamStatus is non-zero,
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // max listeners and bitrate, one per line.
                        trackInfoShoutcast = (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no info is remembered in lastBadHtml, so the next
                    // request for the same uri goes straight to showTrackInfo with empty info.
                    if (((trackInfo == null) || (trackInfo == TrackInfo.empty())) && item.trackType.isLiveStream() && isNewHtml(item.fileUri)) {
                        lastBadHtml = item.fileUri;
                    }
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the bound service and the local playlist, stores the enum name
     * under REPEAT_MODE in a private preferences file, and shows message in the shared toast when
     * it is non-empty. Options-menu choices pass null and change the mode silently; the repeat
     * indicator passes a message. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping its current
     * track. If the service holds a different playlist, the method returns and the service is left
     * alone; a service with no playlist simply receives the new one. For another instance of the
     * same playlist, the selection comes from the service's current index, or, when that is -1 or
     * no longer matches the service's current item, from looking the item up in the new list, and
     * the playback state is copied over.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist curPlaylist = audioService.getCurrentPlaylist();
            if (curPlaylist != null) {
                Playlist.ensureInitialized();
                if (!curPlaylist.isSameInstance(this.playlist)) {
                    if (!curPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int selection = curPlaylist.getCurrentIndex();
                    if ((selection == -1) || (!AudioItem.isSameTrack(curPlaylist.getItem(selection), audioService.getCurrentItem()))) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            selection = playlist.indexOf(curItem);
                            // Lookup is by item first, then by uri. Example: the service's item is
                            // not in the new list as an object but its uri is at position 5, so
                            // indexOfUrl gives 5 and that becomes the current index; if both
                            // lookups fail, selection stays -1 and is only applied if isValidIndex
                            // accepts it.
                            if (selection == -1) {
                                selection = playlist.indexOfUrl(curItem.fileUri);
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    if (playlist.isValidIndex(selection)) {
                        playlist.setCurrentIndex(selection);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText, which is saved and reapplied by onCreate, and shows it in the
     * track_title view. The view lookup is cached; playTrack and onStop null the cache so the next
     * call finds the view again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts one list position through the audio service. The item is read from the adapter, and
     * nothing happens unless it exists and the service reference is set, because the play action
     * and service class come from that instance. The start intent carries the track index and,
     * when the cache holds a value of 0 or more for the item's uri, a SEEK_TO with that value.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (pa != null) {
            ai = (AudioItem) pa.getItem(position);
        }

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", position);
                if (audioCache != null) {
                    int seekTo = audioCache.getInt(ai.fileUri);
                    if (seekTo >= 0) {
                        startIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);
                    }
                }
                startService(startIntent);
                trackTitleView = null;
                // When the bound flag is off although a service reference exists, the same start
                // intent is used to bind again.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the
     * position holds an item; each failure shows its own long toast. Live streams are refused, and
     * a plain ringtone is refused on devices reporting no phone radio, while notification and
     * alarm sounds are still allowed there. The work is handed to SetRingtoneService with the
     * item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) Podcast16228.this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as a phone, so only an explicit
                        // PHONE_TYPE_NONE blocks ringtones.
                        boolean mobile = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!mobile && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            i.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of the three RingtoneManager types, used in the refusal toasts; any other
     * value throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Lowercases "Podcast" and adds the suffix, giving "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays (files,
     * titles, descriptions, track types) and save it to the same JSON file afterwards. A new
     * playlist with name, manual source type, the current shuffle mode, repeat OFF and the episode
     * screen's class is placed in the manager's static slot before the service is started. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16228_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistName = "Podcast16228/podcast_playlist_218649_137436_16228";
        pe.sourceType = Playlist.SourceType.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16228_Episode";
        Podcast16228_PlaylistManager.setCurrentPlaylist(pe.build());
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16228_track_files);
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16228_track_titles);
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16228_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16228_track_types);
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16228_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Opens the episode screen for a tapped row. The index travels as TRACK_INDEX and the playlist
     * through the manager's static slot, set just before; CLEAR_TOP clears any activities above an
     * existing episode screen in the task. The start is handed to AdLoader.showInterstitial inside
     * an ActivityStarter. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent trackIntent = new Intent(Podcast16228.this, Podcast16228_Episode.class);
            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackIntent.putExtra("TRACK_INDEX", position);
            Podcast16228_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityStarter(this, trackIntent));
        }
    }

    /**
     * Attaches the playlist to the list, creating the PlaylistAdapter with the row layout on first
     * use or swapping the playlist and cache source into the existing one. The row saved by
     * savePlaybackState under listIndex is scrolled to on each call.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast16228));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                    if (audioCache != null) {
                        pa.setCacheSource(audioCache);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist, and the flag is cleared either way; while the service is unbound the flag
            // stays set for onServiceConnected.
            if (startPlaybackPending && (playlist != null)) {
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the local playlist, then from the bound service, and falls back
     * to SEQUENTIAL. PlaylistManagerReceiver calls it before replacing playlist, so a new playlist
     * inherits the old one's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences; nothing is written without a layout manager. onPause
     * and the refresh action call it, and setupAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is saved as row 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whatever its playback state; prev
     * and next routing and AudioServiceReceiver depend on it.
     */
    private boolean isServicePlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * Before Android M (API 23) apps hold the write-settings permission without asking, so only M
     * and later query Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Shows the indeterminate progress view on the refresh menu item. If the menu has not been
     * created yet, the request is parked in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and also drops any parked request, so a later menu creation does
     * not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to write the playlist to its JSON file; the intent carries only the
     * file name, and the playlist itself travels through the static slot set just before.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.SAVE", null, this, com.mivorio.dev137436.app218649.Podcast16228_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16228_playlist.json");
        Podcast16228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Binds AudioService only once: the requested flag blocks further binds until onStop clears
     * it. The intent names the START action and player type 2, the value this activity also stores
     * in audioService.playerType.
     */
    private void bindAudioService() {
        if (!audioServiceBound) {
            if (!audioServiceBindRequested) {
                audioServiceBindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * False for a null uri and for the uri already known to give no info; only then is the
     * live-stream fetch skipped.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = (url != null) && (!url.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * The cache's string for the uri is taken as the local file path; false when the cache is
     * unbound or the uri is null or empty. CacheStatusTask calls it from its background thread.
     */
    private boolean cacheFileExists(String uri) {
        return (audioCache != null) && (uri != null) && (uri.length() > 0) && new File(audioCache.getString(uri)).exists();
    }

    /**
     * Connection for AudioService. On connect, if the service already has a non-empty instance of
     * the same playlist, the activity adopts that instance and points the adapter at it, so both
     * share selection and state; a service with no or an empty playlist receives ours. The
     * reconciliation task is then restarted, a pending playback start runs, and the options menu
     * is rebuilt so goto_current_track visibility is recomputed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // The whole reconciliation needs the local playlist; without it only the menu is
            // rebuilt.
            if ((playlist != null) && (audioService != null)) {
                Playlist curPlaylist = audioService.getCurrentPlaylist();
                if ((curPlaylist != null) && (curPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayOnReady(true);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayOnReady(true);
                }
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it asks the cache for this screen's
     * Podcast16228_cache.dat, gives the adapter the cache as status source and restarts the
     * reconciliation task; the LOADED broadcast for the same file name restarts it once more.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The file name here must match the one AudioCacheServiceReceiver checks in its LOADED
            // branch.
            audioCache.requestCache("Podcast16228_cache.dat");
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist()))) {
                audioService.setPlayOnReady(true);
            }
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCacheSource(audioCache);
            }
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pageCache = null;
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current-time label.
    private Runnable blinkerRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The flag is flipped after each use, so successive runs alternate between visible
                // and invisible.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * BlinkTask is given the toggle runnable; each activity instance has its own.
     */
    private BlinkTask blinker = new BlinkTask(blinkerRunnable);

    /**
     * Refreshes the seek bar and current-time label from the service's position and, while the
     * service reports playing, reposts itself on the seek bar every 1000 ms; once playback stops
     * the loop ends until something posts it again. Without the service or the seek bar it does
     * nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;
            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" as the time, but -1 itself is still handed to
                    // the seek bar.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatTime(progress);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(currentTime);
                        }
                    } else {
                        seekBar.setProgress(progress);
                        String currentTime = "0:00";
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(currentTime);
                        }
                    }
                    // Reposting on the seek bar ties the next run to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the transport controls. Play gives the playlist to the service and starts its play
     * action at the playlist's current index, or 0 without a playlist; pause and stop only send
     * the service's action. Shuffle and repeat toggle the local modes and show a short toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, only the local selection moves and the
                // list is redrawn, so what is playing is not disturbed.
                Intent startIntent;
                if (isServicePlaying()) {
                    startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                Intent startIntent;
                if (isServicePlaying()) {
                    startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles SEQUENTIAL to SHUFFLE and any other value to SEQUENTIAL; only the local
                // playlist is updated, not the service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);

                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, counting a missing
                // playlist or null mode as OFF; setRepeatMode pushes the new mode to the service
                // and preferences.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action constant as group id and
     * the position as item id, which is how onContextItemSelected recovers both. Cache-based
     * entries need the bound cache; without it only the header and share remain. Downloadable
     * remote items that are not expired get entries by cache state, all other items by the
     * playlist's playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache no download, playback, rewind or delete entries are offered.
            if (audioCache != null) {
                boolean downloadable = (item != null) && (item.isDownloadable()) && (!item.isLocalFile()) && (!audioCache.isExpired(item.fileUri));
                if (downloadable) {
                    CacheItem.CacheState state;
                    String itemUri = item.fileUri;
                    if (downloadEnabled) {
                        // Download is offered unless the uri is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        // Example: a STOPPED item gets download-and-play, download and stream,
                        // while a DOWNLOADING one gets cancel but neither download nor stream.
                        boolean canDownload = (audioCache != null) && ((state = audioCache.getItemType(itemUri)) != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCache.getItemType(item.fileUri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = (audioCache != null) && (audioCache.getItemType(itemUri) == CacheItem.CacheState.DOWNLOADING);
                    if (downloading) {
                        menu.add(CONTEXT_MENU_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered in the other states, QUEUED included, but not while
                    // streaming, downloading, downloaded or playing.
                    boolean canStream = (audioCache != null) && ((state = audioCache.getItemType(itemUri)) != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // curItem means this row is the current index of the playlist the service
                    // holds: pause needs playback, stop accepts playing or paused, and rewind
                    // needs a position above 0. For other rows rewind depends on the position
                    // saved in the cache.
                    boolean curItem = (audioService != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(position));
                    if (curItem && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (curItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = audioCache.getInt(item.fileUri);
                        if (seekPos > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean curItem = (audioService != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(position));
                    // Here the local playlist's playbackState decides: play unless this row is
                    // current and Playing, pause for Playing or Preparing, stop for anything but
                    // Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!curItem || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (curItem) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = (item != null) ? audioCache.getInt(item.fileUri) : 0;
                        if (seekPos > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for expired cache entries, which are also what kept a
                    // downloadable item out of the branch above.
                    if ((item != null) && (audioCache.isExpired(item.fileUri))) {
                        menu.add(CONTEXT_MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, cache or not.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if the permission is now granted and a sound
     * action is pending, setRingtone retries it and then checks the storage permission; if it is
     * still refused, the pending action is dropped. Every request code also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS_MANAGER:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches a context-menu choice, taking the list position from the item id and the action
     * from the group id. Each recognized group reports handled even when a guard such as a
     * disabled feature or missing playlist makes it do nothing; unknown groups and position -1 go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The three sound actions need write-settings permission first; without it
                // requestWriteSettingsPermission parks the action and the settings screen's result
                // resumes it.
                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtone(CONTEXT_MENU_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtone(CONTEXT_MENU_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtone(CONTEXT_MENU_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                // Builds the same listening_to text as the options menu, but from the chosen row
                // instead of the playing track; the screen's name is used when the text comes out
                // empty.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppResources.getActivityName(this, categoryId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Remembers the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_VIEW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.trackType.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // With the cache bound the download is requested directly; otherwise
                // AudioCacheService is started with the uri and AUTOPLAY true.
                // AudioCacheServiceReceiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE
                // broadcast carries AUTOPLAY true.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isDownloadable()) && (!item2.trackType.isLiveStream())) {
                            if (audioCache != null) {
                                audioCache.download(item2.fileUri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same as download-and-play but with AUTOPLAY false; non-downloadable items and
                // live streams are skipped.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isDownloadable()) && (!item2.trackType.isLiveStream())) {
                            if (audioCache != null) {
                                audioCache.download(item2.fileUri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache; there is no intent route as for downloading.
                case CONTEXT_MENU_STOP_DOWNLOAD:
                    if ((playlist != null) && (audioCache != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCache.cancelDownload(item2.fileUri);
                        }
                    }
                    handled = true;
                    break;
                // Stream and play both go through playTrack; they differ only in which menu state
                // offered them.
                case CONTEXT_MENU_STREAM:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current item of the playlist the
                // service holds; otherwise the choice is consumed without effect.
                case CONTEXT_MENU_PAUSE:
                    boolean playingNow = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(position));
                    if (playingNow) {
                        audioService.playerType = 2;
                        audioService.setPlayOnReady(true);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STOP:
                    playingNow = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(position));
                    if (playingNow) {
                        audioService.playerType = 2;
                        audioService.setPlayOnReady(true);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    handled = true;
                    break;
                // On the current row of the service's playlist, rewind seeks the service to 0; on
                // any row it resets the cache's saved position for the url to 0, so a later
                // playTrack sends SEEK_TO 0 and the rewind entry no longer appears. The list is
                // redrawn when something changed.
                case CONTEXT_MENU_REWIND:
                    boolean needRefresh = false;
                    playingNow = (audioService != null) && (playlist != null);
                    if (playingNow) {
                        boolean playingList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        if (playingList && (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 2;
                            audioService.setPlayOnReady(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.putInt(playlist.getUrl(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCache != null) {
                            audioCache.putInt(playlist.getUrl(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter pa = recyclerView.getAdapter();
                            if (pa != null) {
                                pa.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly or through a DELETE intent to the cache
                // service; a DELETED broadcast for a uri in this playlist then shows a toast.
                case CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCache != null) {
                                audioCache.deleteItem(item2.fileUri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
            if (!handled) {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores the info-dialog and status fields, then obtains the playlist. If
     * the manager is idle and the playlist is expandable, a load of the saved file starts and the
     * list waits for the broadcast; a non-expandable playlist is built at once from the resource
     * arrays. If the manager is already busy, a fresh start only recomputes the refresh flags, and
     * the animation shows during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16228_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (categoryId == -1) {
            categoryId = AppResources.getActivityId(this);
        }

        boolean continueGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including the LastBad7Html
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Records that the info dialog or its fetch was in progress; used only to choose the
            // load's maximum age below.
            continueGettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPlaybackPending = false;

        if (!Podcast16228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16228_track_types, R.array.Podcast16228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while the info dialog or its fetch is being restored
                // the maximum age is 0.
                long maxAge = ((!showingTrackInfo) && (!continueGettingTrackInfo)) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable: the playlist comes straight from the four resource arrays and
                // the list shows it with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistName = "Podcast16228/podcast_playlist_218649_137436_16228";
                pe = pe.withResources(this,
                        R.array.Podcast16228_track_files,
                        R.array.Podcast16228_track_titles,
                        R.array.Podcast16228_track_descriptions,
                        R.array.Podcast16228_track_types);
                pe.sourceType = Playlist.SourceType.MANUAL;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16228_Episode";
                playlist = pe.build();
                setupAdapter();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16228_track_types, R.array.Podcast16228_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast16228_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once per instance; showDialog reuses it and calls
     * onPrepareDialog every time. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds it anew; the removal only happens while a fetch task is set.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Share is shown as an action icon when showShareAction is set and removed otherwise. The
     * refresh entry is kept only when needRefreshAction is set; its reference lets the animation
     * helpers attach the progress view, and an animation parked before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any info fetch still running and drops the fetch item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu. Refresh saves the scroll state before expanding, so setupAdapter
     * returns to the same row with the new playlist. Shuffle and repeat choices report handled
     * only when a playlist exists; anything unhandled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.stop:
                Intent startIntent;
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Share prefers the service's now-playing text plus the current item's uri,
                    // ignoring text that is empty or equals no_track; next comes the local current
                    // item, and last the screen's name.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += curItem.fileUri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppResources.getActivityName(this, categoryId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Opens the episode screen on the current track only when the service holds this
            // playlist and it has a current index, the same test onPrepareOptionsMenu uses for
            // visibility; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (samePlaylist && (position != -1)) {
                        Intent playerIntent = new Intent(this, Podcast16228_Episode.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", position);
                        Podcast16228_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playerIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state on every pause so setupAdapter can restore them, and clears
     * configChangePending.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChangePending = false;
    }

    /**
     * For the info dialog, copies the trackInfo* fields into the inflated view. Each optional
     * section (artist, album, year, status, description) shows its heading, divider and text only
     * when the value is non-empty, and hides all three with GONE otherwise. The title falls back
     * to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View trackInfoText;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoText = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoText = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoText = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoText = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoText = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the dialog's
                                // content has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs inside showDialog, so the fetch for the progress dialog starts
            // here. Live streams use MetadataFetchTask, unless their uri equals lastBadHtml.
            // Assets use MetadataLoader, and everything else uses RemoteTrackInfoTask. A null
            // result from any task is shown as TrackInfo.empty().
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.fileUri);
                    if (newHtml) {
                        // trackInfoItem stays set during the fetch so onSaveInstanceState can keep
                        // it.
                        trackInfoItem = item;
                        InfoCallback tc = new InfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfoHolder) {
                                if (trackInfoHolder != null) {
                                    showTrackInfo(item, trackInfoHolder);
                                } else {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(tc);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.fileUri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback tc = new InfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfoHolder) {
                            if (trackInfoHolder != null) {
                                showTrackInfo(item, trackInfoHolder);
                            } else {
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        }
                    };
                    boolean needInfo = (item != null) && (item.isAsset());
                    if (needInfo) {
                        MetadataLoader loader = new MetadataLoader(tc);
                        trackInfoTask = loader;
                        try {
                            // Asset uris are relative; the playlist's asset folder, when
                            // non-empty, is prefixed with a slash.
                            String filename = item.fileUri;
                            String path = playlist.assetFolder;
                            if ((path != null) && (!"".equals(path))) {
                                filename = path + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed; the catch then clears the fetch state and shows
                            // title-only info through the UI handler.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                final AudioItem finalItem = item;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(finalItem, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tc);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.fileUri});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is removed through the handler, after
                // the current showDialog call has returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int position = playlist.getCurrentIndex();
                boolean visible = samePlaylist && (position != -1);
                menuItem.setVisible(visible);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request from setRingtone, whose request code is the sound's
     * context-menu id. On a grant the pending position is set as that sound type; in every case,
     * refusal and unrelated codes included, the pending values are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED triggers another expansion and SAVED a load accepting a file up to 24
     * hours old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestarted();
            PlaylistStatus playlistStatus = Podcast16228_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets configChangePending when the instance is retained across a configuration change, then
     * defers to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The scroll offset is taken from the live
     * dialog only while it is showing; otherwise the key is absent and onCreate restores 0. The
     * fetch item is written only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Rebinds both services and registers the four receivers for cache, audio, ringtone and
     * playlist-manager broadcasts. Each registration is guarded by its null field, and onStop
     * unregisters and nulls them, so each start and stop pair registers every receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        bindAudioService();
        if (!audioCacheBound) {
            if (!audioCacheBindRequested) {
                audioCacheBindRequested = true;
                Intent openCacheIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this, AudioCacheService.class);
                bindService(openCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The reconciliation task is cancelled, and the adapter's cache source is cleared
     * before the cache is unbound, so the adapter no longer reads the cache afterwards. Cached
     * view references are dropped and the refresh animation stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Podcast16228_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding also when a bind was only requested matches the bindService call, which
        // registers the connection before onServiceConnected runs.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A value of -1 leaves the stored body color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackground, int titleBackground) {
        if (bodyBackground != -1) {
            bodyBackgroundColor = bodyBackground;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the list; a finished or already-cached
     * download with AUTOPLAY starts that item and binds the service; a deletion toasts if the uri
     * is in this playlist; LOADED for this screen's cache file restarts reconciliation; errors
     * with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUrl(uri);
                    }
                    if (index != -1) {
                        if (intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPlayOnReady(true);
                            }
                            // The PLAY action and service class are named here instead of coming
                            // from audioService, so this path works before the service is bound.
                            Intent startIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, Podcast16228.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                            startService(startIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean show = (playlist != null) && (playlist.indexOfUrl(uri) != -1);
                    if (show) {
                        Toast.makeText(Podcast16228.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
                if ((filename != null) && (filename.equals("Podcast16228_cache.dat"))) {
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast16228.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service holds this playlist. State changes redraw
     * the list, position changes move the seek bar and time label when the seek bar exists, and an
     * error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingNow = isServicePlaying();
            if (playingNow) {
                if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatTime(progress);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(currentTime);
                        }
                    }
                } else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Consumes the manager's results. On LOADED or EXPANDED the manager's static playlist becomes
     * the shown one with repeat reset to OFF and the previous shuffle mode kept, is synced into
     * the service and rebuilt in the adapter; only LOADED saves it again. NOT_LOADED falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the previous one, in which case it is switched to the new list after
                // syncPlaylist.
                boolean playingNow = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the mode comes from the previous playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Podcast16228_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingNow = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Podcast16228_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    if (playingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant; only ERROR_EXPANDING has an effect, stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with storage and
     * playback and reports whether anything changed, so onPostExecute redraws only when needed. It
     * clears the downloaded flag when the file is gone or external storage is unmounted, starts
     * queued downloads when auto-download is allowed, and keeps the PLAYING, STREAMING and PAUSED
     * states on the service's current item. isCancelled is checked between items, because a new
     * task replaces this one whenever a service connects or the cache reloads.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Local copy of the field, so a playlist swapped in on the UI thread during the loop
            // does not change the list being walked.
            final Playlist playlist = Podcast16228.this.playlist;
            boolean isDirty = false;
            if ((playlist != null) && (audioCache != null)) {
                boolean externalAvailable = StorageUtils.isExternalStorageMounted();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    AudioItem curAudioItem = null;
                    if (playlistPlaying) {
                        curAudioItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the empty item is compared
                        // instead of the service's, and every PLAYING or STREAMING state in this
                        // playlist is reset to STOPPED.
                        curAudioItem = AudioItem.empty();
                    }
                    // Example: item A is marked PLAYING but the service now plays B in this
                    // playlist; A becomes STOPPED and B becomes PLAYING, or STREAMING if the
                    // service streams, and isDirty ends true.
                    int len = playlist.size();
                    for (int i = 0; (i < len) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.fileUri;
                            boolean currentItem = item.isSameTrack(curAudioItem);
                            if (audioCache.isCached(itemUri)) {
                                CacheItem cacheItem = audioCache.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = externalAvailable && cacheFileExists(itemUri);
                                    if (!cacheExists) {
                                        audioCache.putBoolean(itemUri, false);
                                        isDirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                                        audioCache.download(item.fileUri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!playlistPlaying) || (!currentItem))) {
                                    audioCache.putItemType(itemUri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                            if ((playlistPlaying) && (currentItem)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.putItemType(itemUri, CacheItem.CacheState.STREAMING);
                                        isDirty = true;
                                    } else {
                                        audioCache.putItemType(itemUri, CacheItem.CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCache.putItemType(itemUri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded-file check runs; playing states are
                    // left as they are.
                    int len = playlist.size();
                    for (int i = 0; (i < len) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.fileUri;
                            if (audioCache.isCached(itemUri)) {
                                CacheItem cacheItem = audioCache.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = externalAvailable && cacheFileExists(itemUri);
                                    if (!cacheExists) {
                                        audioCache.putBoolean(itemUri, false);
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is true when any entry changed; a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            if ((!isCancelled()) && (isDirty)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows a message with OK and Cancel that both go to okListener, which tells them apart by
     * button code: BUTTON_POSITIVE proceeds and anything else drops the pending action. Dismissing
     * the dialog by cancelling it, such as with the back key, calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the sound action and asks whether to open the system write-settings screen for this
     * package; the screen is started with REQUEST_SETTINGS_MANAGER so onActivityResult can retry.
     * Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218649"));
                                Podcast16228.this.startActivityForResult(intent, REQUEST_SETTINGS_MANAGER);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
}
