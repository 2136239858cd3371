/*
 * Runs a podcast episode list: a RecyclerView of a Playlist whose playback goes through a bound
 * AudioService and whose download state comes from a bound AudioCacheService. onStart binds both
 * services unless a bind is already pending or done, and registers four broadcast receivers;
 * onStop saves the playlist when it is expandable, cancels the cache task, unbinds and
 * unregisters. The playlist is either built in onCreate from four resource arrays or, when
 * expandable, loaded from or rebuilt into a JSON file by Podcast16224_PlaylistManager. That
 * manager's broadcasts replace the playlist field, sync it with the service and refresh the
 * adapter. Context menu entries carry the action as group id and the track index as item id, and
 * onContextItemSelected dispatches on both. Track info is fetched while progress dialog 3 shows,
 * then displayed in dialog 2, whose text survives recreation through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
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

public class Podcast16224 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Static, so every instance shares it; the static block sets it true and it is read only when
	 * the context menu decides whether to add the download entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * One static checker shared by all instances; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only once cacheConnection reports the service connected; cacheBindRequested, set as soon
	 * as bindService is called, keeps a second onStart from binding again before the connection
	 * arrives. onStop unbinds if either flag is set and clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one reconciliation task is kept: startCacheUpdate cancels the previous one before
	 * starting another, and onStop cancels and drops it.
	 */
	private UpdateCacheTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it while dialog
	 * 2 shows, onPrepareDialog reapplies it, and fresh info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the sections of dialog 2; setTrackInfo fills them, the instance
	 * state carries them across recreation, and onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info fetch is pending; onPrepareDialog for dialog 3 starts the fetch for
	 * this item, and it is saved as a Parcelable so a recreated activity knows a fetch was under
	 * way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch (MetadataFetchTask, MetadataLoader or RemoteTrackInfoTask); cancelled when
	 * the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNewStatus compares against; a live stream whose URL equals it skips the fetch.
	 * Being volatile, a write made on any thread is seen by the next read on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable over the track resources; it picks the load-or-expand path
	 * in onCreate, the reload in onRestart and the save in onStop, and it is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0; onServiceConnected and refreshAdapter act on it and clear it.
	 */
	private boolean pendingRefresh;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it, and onCreate uses it to
	 * choose the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PageCache cacheSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	int accentColor;
	/**
	 * Pending sound request while a permission dialog or the settings screen is open: type 1
	 * ringtone, 2 notification, 3 alarm, with its track index; -1 means none. The grant, denial,
	 * cancel and result paths reset both to -1.
	 */
	private int pendingPermissionType;
	private int pendingTrackIndex;
	private PlayerType playerType;
	/**
	 * One toast is reused by setRepeatMode, so successive repeat changes update the same toast's
	 * text.
	 */
	private Toast toast;
	private int backgroundColor;
	private int foregroundColor;
	/**
	 * Same pairing as the cache flags: serviceBound is set by audioConnection,
	 * serviceBindRequested as soon as a bind is issued, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * These gate the ringtone, notification and alarm context actions (groups 1, 2 and 3); the
	 * constructor starts all three false.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	/**
	 * shareEnabled gates the context share entry (group 4) and its handler; shareVisible decides
	 * whether the options-menu share item is kept.
	 */
	private boolean shareEnabled;
	private boolean shareVisible;
	/**
	 * Flipped on every run of timeBlinker to alternate the time view between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so posts run on the thread that built it, the main thread; dialog
	 * changes from info callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display read at the end of onCreate; -1 until then.
	 */
	private int displayRotation;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			// The service object is taken from the binder's serviceReference; the null check below
			// covers an empty reference.
			audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null)
			{
				// If the service already holds a non-empty copy of this playlist, the activity
				// adopts the service's object so both share one current index and state. A
				// different non-empty service playlist is left untouched, and an empty or missing
				// one is replaced by this playlist.
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(playlistadapter != null)
							playlistadapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayOnReady(true);
				}
				// Reconciliation reruns now that the service can say which track is current.
				startCacheUpdate();
				// Honours a play request that was waiting for the service to connect, then clears
				// it so it fires once.
				if(pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The goto_current_track item depends on audioService (see onPrepareOptionsMenu), so
			// the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
			cacheServiceBound = true;
			// Asks the cache service for this activity's own cache file; AudioCacheServiceReceiver
			// reruns startCacheUpdate when a LOADED broadcast names this file.
			audioCacheService.requestCache("Podcast16224_cache.dat");
			// Re-arms play-on-ready only when the service is on this same playlist.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
				audioService.setPlayOnReady(true);
			// The adapter reads each row's download state from the cache service, so it gets the
			// new source here.
			PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistadapter != null)
				playlistadapter.setCacheSource(audioCacheService);
			startCacheUpdate();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			// The adapter is detached from the cache so its rows stop asking a disconnected
			// service.
			cacheServiceBound = false;
			cacheSource = null;
			PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistadapter != null)
				playlistadapter.setCacheSource(null);
		}
	};

	// Toggles the visibility of the current time view on each run.
	private BlinkTask timeBlinker = new BlinkTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// The view may still be null before the first lookup in setCurrentTime; the toggle
			// then does nothing.
			if(timeCurrentView != null)
			{
				if(blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 from the service shows as 0:00.
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Reschedules itself one second later only while playing, so after pause or stop
				// it ends and must be posted again to resume.
				if(audioService.isPlaying())
					seekBar.postDelayed(Podcast16224.this.progressUpdater, 1000L);
			}
		}
	};
	
	static
	{
		downloadEnabled = true;
		reachabilityChecker = new MivorioActivity.ParentChecker();
	}
	
	public Podcast16224()
	{
		// accentColor -1 marks it unresolved until onCreate asks AppResources; the other -1 values
		// mean no pending permission request and no known rotation.
		accentColor = -1;
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		backgroundColor = -536870913;
		foregroundColor = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = false;
		notificationSoundEnabled = false;
		alarmSoundEnabled = false;
		shareEnabled = true;
		shareVisible = true;
		blinkVisible = false;
		displayRotation = -1;
	}
		
	private String describeTrack(AudioItem audioitem)
	{
		String label;
		// Label layout is "title (artist, album, date) fileUri", with only the parts present and a
		// comma between them. Example: title "Ep 1", album "Show", no artist or date, fileUri
		// "e1.mp3" gives "Ep 1 (Show) e1.mp3". An item without a title gives its fileUri alone,
		// and a null item an empty label.
		if(audioitem != null)
		{
			String title = audioitem.title;
			if(title != null && title.length() > 0)
			{
				String artist = audioitem.artist;
				String album = audioitem.album;
				String date = audioitem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if(hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
							details = details + ", " + album;
						if(hasDate)
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 0x80010);
					} else
					if(hasAlbum)
					{
						details = details + album;
						if(hasDate)
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 0x80010);
					} else
					if(hasDate)
					{
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 0x80010);
					}
					title = details + ")";
				}
				label = (title.length() > 0 ? title + " " : title) + audioitem.fileUri;
			} else
			{
				String url = audioitem.fileUri;
				if(url != null && url.length() > 0)
					label = audioitem.fileUri;
				else
					label = "";
			}
		} else
		{
			label = "";
		}
		// The label is passed as the format argument of the listening_to string resource.
		return getString(com.mivorio.dev137436.app218649.R.string.listening_to, label);
	}

	private void setTrackAsSound(int permissionType, int trackIndex)
	{
		// Remembered before any dialog so the rationale buttons and onRequestPermissionsResult can
		// resume the same request.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		// A result other than 0 (PERMISSION_GRANTED) means external-storage writing is not yet
		// allowed.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(com.mivorio.dev137436.app218649.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface, int which)
					{
						switch(which)
						{
						// -1 is the positive (OK) button; the request code is the pending type,
						// which onRequestPermissionsResult maps back to a sound. Any other button
						// drops the request.
						case -1:
							ActivityCompat.requestPermissions(Podcast16224.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingPermissionType);
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}

				});
			} else
			{
				// The request code is the type 1, 2 or 3 that onRequestPermissionsResult switches
				// on.
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, permissionType);
			}
		} else
		{
			// Menu types map to sound types 1 to 1, 2 to 2 and 3 to 4, the values getSoundTypeName
			// accepts. Example: an alarm request from group 3 reaches saveTrackSound with 4.
			switch(permissionType)
			{
			case 1:
				saveTrackSound(trackIndex, 1);
				break;

			case 2:
				saveTrackSound(trackIndex, 2);
				break;

			case 3:
				saveTrackSound(trackIndex, 4);
				break;

			default:
				break;
			}
			// Nothing waits on a dialog in the granted path, so the pending request is cleared at
			// once.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the saved playlist file, with maxAgeMillis as the maximum age in milliseconds. The answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager service does the reading; its answer comes back as a broadcast to
		// PlaylistManagerReceiver, registered in onStart.
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.LOAD", null, this, Podcast16224_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16224_playlist.json");
		// onCreate passes 0 when track info is showing or being fetched; the other callers pass a
		// fixed nonzero limit.
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Drops the finished info request (Podcast16224TrackInfoCallback, Podcast16224ShowInfoTask). */
	void clearGetInfoTask()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog's fields are new: it opens at the top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing to arrange before the info dialog shows. */
	void scheduleDismissTrackInfo()
	{
	}

	/**
	 * Called when status loading ends, with real data or TrackInfo.empty(). Clearing the task
	 * and pending item first keeps a recreated activity from restarting the fetch.
	 */
	void showTrackInfo(final AudioItem audioitem, final TrackInfo shoutcastinfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			// Posting moves the dialog switch onto the handler's thread, the one that built the
			// activity.
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					// The progress dialog is removed, not just hidden, so the next showDialog(3)
					// creates it afresh; dialog 2 is filled before it shows.
					removeDialog(3);
					setTrackInfo(audioitem, shoutcastinfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(audioitem.fileUri);
				}

			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
	{
		// The mode is applied to the service and the playlist, then kept in shared preferences
		// under REPEAT_MODE.
		if(audioService != null)
			audioService.setRepeatMode(repeatmode);
		if(playlist != null)
			playlist.repeatMode = repeatmode;
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity", 0);
		if(sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatmode.name());
				// commit writes synchronously before the toast appears.
				editor.commit();
			}
		}
		// Menu callers pass null, so only the indicator tap shows a toast.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem audioitem, TrackInfo shoutcastinfo)
	{
		// TrackInfo.empty() is compared by identity. Both it and null give the plain title and
		// no status block.
		if(shoutcastinfo != null && shoutcastinfo != TrackInfo.empty())
		{
			// The song title is placed after a blank line. Example: title "Ep 1" and song "Live"
			// give "Ep 1", an empty line, then "Live".
			String separator = System.getProperty("line.separator");
			if(shoutcastinfo.getSongTitle().length() > 0)
				trackInfoTitle = audioitem.title + separator + separator + shoutcastinfo.getSongTitle();
			else
				trackInfoTitle = audioitem.title;
			// Status block, one value per line: online or offline (streamStatus not 0 means
			// online), current and unique listeners, peak, max, bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(shoutcastinfo.streamStatus != 0 ? getString(com.mivorio.dev137436.app218649.R.string.metadata_status_online) : getString(com.mivorio.dev137436.app218649.R.string.metadata_status_offline))
				.append(separator)
				.append(getString(com.mivorio.dev137436.app218649.R.string.metadata_current_listeners, Integer.valueOf(shoutcastinfo.currentListeners), Integer.valueOf(shoutcastinfo.uniqueListeners))).append(separator)
				.append(getString(com.mivorio.dev137436.app218649.R.string.metadata_peak_listeners, Integer.valueOf(shoutcastinfo.peakListeners))).append(separator)
				.append(getString(com.mivorio.dev137436.app218649.R.string.metadata_max_listeners, Integer.valueOf(shoutcastinfo.maxListeners))).append(separator)
				.append(getString(com.mivorio.dev137436.app218649.R.string.metadata_bitrate, Integer.valueOf(shoutcastinfo.bitrate))).toString();
		} else
		{
			trackInfoTitle = audioitem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied on both paths, so onPrepareDialog hides those
		// sections; only title, status and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private boolean isFileDownloaded(String url)
	{
		// The cache's string value for the URL is used as a local file path and checked on disk;
		// without a cache service or URL the answer is false.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getString(url)).exists();
	}

	private boolean isNewStatus(String url)
	{
		// True for any non-null URL other than the last one recorded as failing in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		// OK opens the system's manage-write-settings screen for this package with request code
		// 50; onActivityResult(50) checks the grant and resumes the pending request.
		showPermissionDialog(getString(com.mivorio.dev137436.app218649.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int which)
			{
				switch(which)
				{
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app218649"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialoginterface)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if(servicePlaylist != null)
			{
				// If the service's playlist is the activity's current playlist object, the index
				// step is skipped and only playback state is copied over.
				Playlist.ensureInitialized();
				if(!servicePlaylist.isSameInstance(playlist))
				{
					// A service busy with a different playlist keeps it: the method returns before
					// setPlaylist.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carries the service's track over: its current index if that slot still holds
					// the service's current item, else the item's position in the new list by
					// item, then by fileUri. Example: service on index 3 holding its current item
					// puts the new playlist on 3.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioitem = audioService.getCurrentItem();
						if(audioitem != null)
						{
							index = newPlaylist.indexOf(audioitem);
							if(index == -1)
								index = newPlaylist.indexOfUrl(audioitem.fileUri);
						} else
						{
							index = -1;
						}
					}
					// An index out of range, -1 included, leaves the new playlist's own index in
					// place.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, held this one, or held an equal one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String text)
	{
		statusText = text;
		// The view is looked up lazily; playTrackAt and onStop null it so the next call finds it
		// again.
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.mivorio.dev137436.app218649.R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Selects track trackIndex and asks the service to play it. The item comes from the adapter, so nothing
	 * plays before an adapter exists or while the service is unbound.
	 */
	private void playTrackAt(int trackIndex)
	{
		// The index is set on the playlist even when nothing can play, so a later play button
		// starts there.
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioitem;
		if(playlistadapter != null)
			audioitem = (AudioItem)playlistadapter.getItem(trackIndex);
		else
			audioitem = null;
		if(audioitem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayOnReady(true);
			// The service supplies its own play action; TRACK_INDEX picks the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
			if(audioCacheService != null)
			{
				// A stored per-URL position of 0 or more is sent as SEEK_TO; rewind (group 18)
				// stores 0 there.
				int position = audioCacheService.getInt(audioitem.fileUri);
				if(position >= 0)
					intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", position);
			}
			// Starting the service before binding keeps it running after onStop unbinds; the bind
			// reuses the same intent only if no binding exists yet.
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, 1);
			}
		}
	}

	private void saveTrackSound(int trackIndex, int soundType)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and a phone for ringtones; only then does SetRingtoneService get the item, asset folder
		// and type.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioitem;
				if(playlist.isValidIndex(trackIndex))
					audioitem = playlist.getItem(trackIndex);
				else
					audioitem = null;
				if(audioitem != null)
				{
					if(audioitem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(com.mivorio.dev137436.app218649.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else
					{
						TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
						// A device counts as phoneless only when the telephony manager exists and
						// reports phone type 0; a null manager counts as a phone. A phoneless
						// device can still set notification (2) and alarm (4) sounds.
						boolean hasPhone = !(telephonymanager != null && telephonymanager.getPhoneType() == 0);
						if(!hasPhone && soundType == 1)
						{
							Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", audioitem);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(com.mivorio.dev137436.app218649.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String name;
		switch(soundType)
		{
		case 1:
			name = getString(com.mivorio.dev137436.app218649.R.string.ringtone);
			break;

		case 2:
			name = getString(com.mivorio.dev137436.app218649.R.string.notification_sound);
			break;

		case 4:
			name = getString(com.mivorio.dev137436.app218649.R.string.alarm_sound);
			break;

		default:
			// Only 1, 2 and 4 are valid; saveTrackSound's callers pass just these.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private static String getAnalyticsEventName()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it to Podcast16224_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16224_PlaylistManager.class);
		// The expander's settings (name, manual source, current shuffle, repeat off, detail
		// activity) are built and stored with the manager before the service starts; the extras
		// name the four resource arrays and ask for a save after expanding.
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.playlistName = "Podcast16224/podcast_playlist_218649_137436_16224";
		playlistexpander.sourceType = Playlist.SourceType.MANUAL;
		playlistexpander.shuffleMode = getShuffleMode();
		playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistexpander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16224_Episode";
		Podcast16224_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16224_track_files);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16224_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16224_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16224_track_types);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16224_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING
		// stops it.
		startRefreshAnimation();
	}

	private void refreshAdapter()
	{
		if(recyclerView != null)
		{
			// The first call creates the adapter; later calls only swap its playlist and, when
			// bound, its cache source.
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, com.mivorio.dev137436.app218649.R.layout.podcast_list_row_podcast16224));
			} else
			{
				PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(playlistadapter != null)
				{
					playlistadapter.setPlaylist(playlist);
					if(audioCacheService != null)
						playlistadapter.setCacheSource(audioCacheService);
				}
			}
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null)
			{
				// Restores the scroll position stored by savePreferences, 0 when none was saved.
				int listIndex = sharedpreferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if(pendingRefresh && playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// By operator precedence this plays track 0 when the service is stopped, or paused
				// on another playlist. Example: paused on this playlist does not restart.
				if(audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
					playTrackAt(0);
				// The request is cleared whether or not playback started, but only when both a
				// playlist and a service exist.
				pendingRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shufflemode = null;
		if(shufflemode == null)
		{
			// Priority: the activity's playlist, then the service, then SEQUENTIAL.
			if(playlist != null)
				shufflemode = playlist.shuffleMode;
			else
			if(audioService != null)
				shufflemode = audioService.getShuffleMode();
			else
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	private void savePreferences()
	{
		if(layoutManager != null)
		{
			// No fully visible row gives -1, stored as 0; nothing is written while layoutManager
			// is null.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
				position = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null)
			{
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						// Playback state name and current index are written only when a playlist
						// exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(com.mivorio.dev137436.app218649.R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 no runtime grant exists for system settings, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void startRefreshAnimation()
	{
		// With the menu item present its action view becomes an indeterminate progress bar;
		// without it the request is remembered for onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else
		{
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		// Clearing the action view restores the refresh icon; the remembered request is dropped
		// too.
		refreshInProgress = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.SAVE", null, this, Podcast16224_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16224_playlist.json");
		// The manager is given this playlist before the save starts; PLAYLIST_SAVED is received
		// but not acted on.
		Podcast16224_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startCacheUpdate()
	{
		if(cacheUpdateTask != null)
			cacheUpdateTask.cancel(true);
		cacheUpdateTask = new UpdateCacheTask();
		if(cacheUpdateTask != null)
			cacheUpdateTask.execute(new Void[0]);
	}

	private void bindAudioService()
	{
		// Binds without starting the service (flag 1 creates it for the binding); the requested
		// flag blocks further binds until onStop clears it.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, 1);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; the manager gets this playlist before the detail
		// activity for the tapped index is launched.
		if(position >= 0)
		{
			Intent intent = new Intent(this, Podcast16224_Episode.class);
			intent.addFlags(0x4000000);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16224_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch is handed to AdLoader.showInterstitial as an ActivityStarter rather than
			// started here.
			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
	{
		// The group id of each entry picks the action in onContextItemSelected, and the item id
		// carries the track index position.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioitem = playlist.getItem(position);
			if(audioitem != null)
				contextmenu.setHeaderTitle(audioitem.title);
			else
				contextmenu.setHeaderTitle(com.mivorio.dev137436.app218649.R.string.audio_context_menu_title);
			// Without a bound cache service only the share entry can be added.
			if(audioCacheService != null)
			{
				// Downloadable remote items whose cache entry is not expired get the download and
				// stream controls; every other item gets the play controls below.
				if(audioitem != null && audioitem.isDownloadable() && !audioitem.isLocalFile() && !audioCacheService.isExpired(audioitem.fileUri))
				{
					if(downloadEnabled)
					{
						String downloadUrl = audioitem.fileUri;
						boolean canDownload;
						if(audioCacheService != null)
						{
							CacheItem.CacheState cachestate = audioCacheService.getItemType(downloadUrl);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; "download and play" (11) is also hidden while
							// streaming.
							canDownload = cachestate != CacheItem.CacheState.QUEUED && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING;
						} else
						{
							canDownload = false;
						}
						if(canDownload)
						{
							if(audioCacheService.getItemType(audioitem.fileUri) != CacheItem.CacheState.STREAMING)
								contextmenu.add(11, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_download_and_play);
							contextmenu.add(12, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_download);
						}
					}
					String cancelUrl = audioitem.fileUri;
					boolean isDownloading;
					if(audioCacheService != null && audioCacheService.getItemType(cancelUrl) == CacheItem.CacheState.DOWNLOADING)
						isDownloading = true;
					else
						isDownloading = false;
					if(isDownloading)
						contextmenu.add(13, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_cancel_download);
					String streamUrl = audioitem.fileUri;
					boolean canStream;
					if(audioCacheService != null)
					{
						CacheItem.CacheState streamState = audioCacheService.getItemType(streamUrl);
						// Streaming (14) is offered unless the item is already streaming,
						// downloading, downloaded or playing.
						canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
					} else
					{
						canStream = false;
					}
					if(canStream)
						contextmenu.add(14, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stream);
					boolean isCurrent;
					// Current means the service holds this playlist and the row is its current
					// index.
					if((audioService == null ? false : playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && playlist.isCurrentIndex(position))
						isCurrent = true;
					else
						isCurrent = false;
					// The current track gets pause while playing, and stop plus rewind (if its
					// position is past 0) while playing or paused; any other row gets rewind only
					// when a stored position above 0 exists.
					if(isCurrent && audioService.isPlaying())
						contextmenu.add(16, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_pause);
					if(isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						contextmenu.add(17, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stop);
						if(audioService != null ? audioService.getCurrentPosition() > 0 : false)
							contextmenu.add(18, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					} else
					if(audioCacheService.getInt(audioitem.fileUri) > 0)
						contextmenu.add(18, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
				} else
				{
					boolean isCurrent;
					if((audioService == null ? false : playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && playlist.isCurrentIndex(position))
						isCurrent = true;
					else
						isCurrent = false;
					// This branch reads the playlist's own playback state. Example: the current
					// row while Paused gets play, stop and, with a position past 0, rewind.
					AudioService.PlaybackState playbackstate = playlist.playbackState;
					if(!isCurrent || playbackstate != AudioService.PlaybackState.Playing)
						contextmenu.add(15, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_play);
					if(isCurrent)
					{
						if(playbackstate == AudioService.PlaybackState.Playing || playbackstate == AudioService.PlaybackState.Preparing)
							contextmenu.add(16, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_pause);
						if(playbackstate != AudioService.PlaybackState.Stopped)
							contextmenu.add(17, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stop);
						if(audioService != null ? audioService.getCurrentPosition() > 0 : false)
							contextmenu.add(18, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					} else
					if(audioitem != null && audioCacheService.getInt(audioitem.fileUri) > 0)
						contextmenu.add(18, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					// Delete (19) appears only for expired cache entries.
					if(audioitem != null && audioCacheService.isExpired(audioitem.fileUri))
						contextmenu.add(19, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_delete);
				}
			}
			// Share is added for every valid row while enabled, whatever the cache state.
			if(shareEnabled)
				contextmenu.add(4, position, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev137436.app218649.R.string.Podcast16224_activity_title);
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
		return getResources().getStringArray(com.mivorio.dev137436.app218649.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 is the write-settings screen from requestWriteSettingsPermission; when writing
		// is now allowed the stored request resumes, which may still ask for storage permission.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					setTrackAsSound(pendingPermissionType, pendingTrackIndex);
			} else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == com.mivorio.dev137436.app218649.R.id.play)
			{
				// The play button does nothing while unbound; otherwise it gives the service this
				// playlist and plays the playlist's current index, or 0 without a playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.prev)
			{
				// While the service plays this playlist it moves the track; otherwise only the
				// playlist's cursor moves and rows redraw, so the next play starts there.
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shufflemode;
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE; only playlist.shuffleMode is set.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shufflemode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(com.mivorio.dev137436.app218649.R.string.audio_shuffle_is_on);
				} else
				{
					shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(com.mivorio.dev137436.app218649.R.string.audio_shuffle_is_off);
				}
				if(playlist != null)
					playlist.shuffleMode = shufflemode;
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else
			if(id == com.mivorio.dev137436.app218649.R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or
				// mode counts as OFF, so that tap sets ONE_TRACK.
				Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatmode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev137436.app218649.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev137436.app218649.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev137436.app218649.R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		Intent intent = null;
		// The item id carries the track index set in onCreateItemContextMenu; -1 goes straight to
		// the superclass.
		int position = menuitem.getItemId();
		boolean handled;
		if(position != -1)
		{
			switch(menuitem.getGroupId())
			{
			case 1:
				// Groups 1 to 3 go straight to setTrackAsSound when settings may be written, else
				// through the settings screen. Example on API 23 without the grant: group 3 calls
				// requestWriteSettingsPermission(3, i), then onActivityResult(50) calls
				// setTrackAsSound(3, i) and saveTrackSound(i, 4).
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						setTrackAsSound(1, position);
						break;
					}
					requestWriteSettingsPermission(1, position);
				}
				break;

			case 2:
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
					{
						setTrackAsSound(2, position);
						break;
					}
					requestWriteSettingsPermission(2, position);
				}
				break;

			case 3:
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
					{
						setTrackAsSound(3, position);
						break;
					}
					requestWriteSettingsPermission(3, position);
				}
				break;

			case 4:
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioitem = playlist.getItem(position);
						if(audioitem != null)
						{
							String label = describeTrack(audioitem);
							// Share text comes from describeTrack; an empty label falls back to
							// listening_to with the activity's name.
							String shareText = label.length() == 0 ? getString(com.mivorio.dev137436.app218649.R.string.listening_to, AppResources.getActivityName(this, accentColor)) : label;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else
						{
							Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
						startActivity(intent);
				}
				break;

			case 6:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(position);
					if(audioitem != null)
					{
						audioitem.trackType.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for
						// dialog 3 starts the fetch for pendingTrackItem.
						pendingTrackItem = audioitem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(position);
					if(audioitem != null && audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
					{
						// With a bound cache the download starts directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true goes to the cache service.
						// AudioCacheServiceReceiver starts playback when a finished broadcast
						// carries AUTOPLAY true.
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem.fileUri, false, true);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem.fileUri);
							downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(position);
					if(audioitem != null && audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem.fileUri, false, false);
							// This break leaves the switch, so handled still becomes true.
							break;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem.fileUri);
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;

			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioitem = playlist.getItem(position);
					if(audioitem != null)
						audioCacheService.cancelDownload(audioitem.fileUri);
				}
				break;

			case 14:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only if the row is still the service's current track on this
				// playlist, since the menu may be out of date.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setPlayOnReady(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setPlayOnReady(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if(audioService != null && playlist != null)
				{
					boolean rewound;
					// On the current track the service seeks to 0 and the stored position is
					// zeroed; other tracks only get the stored position zeroed, which needs the
					// cache service. Rows redraw when either happened.
					if(playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.putInt(playlist.getUrl(position), 0);
						rewound = true;
					} else
					if(audioCacheService != null)
					{
						audioCacheService.putInt(playlist.getUrl(position), 0);
						rewound = true;
					} else
					{
						rewound = false;
					}
					if(rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(position);
					if(audioitem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(audioitem.fileUri);
							break;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem.fileUri);
						startService(deleteIntent);
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly and skip handled = true.
				return super.onContextItemSelected(menuitem);
			}
			// Every listed group counts as handled, even when it did nothing, such as a disabled
			// ringtone action.
			handled = true;
		} else
		{
			handled = super.onContextItemSelected(menuitem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(com.mivorio.dev137436.app218649.R.string.Podcast16224_activity_title);
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev137436.app218649.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; the constructor's -1 marks it unset.
		if(accentColor == -1)
			accentColor = AppResources.getActivityId(this);
		boolean gettingTrackInfo;
		if(bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A fetch counts as under way if an item was pending or the info dialog was open.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setStatusText(statusText);
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			gettingTrackInfo = false;
		}
		pendingRefresh = false;
		// When no load or expand is running: an expandable playlist is loaded from its file, with
		// max age 0 if track info is showing or pending; otherwise the playlist is built straight
		// from the resource arrays and shown.
		if(!Podcast16224_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_types, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis;
				if(!showingTrackInfo && !gettingTrackInfo)
					maxAgeMillis = 0x5265c00L;
				else
					maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			} else
			{
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.playlistName = "Podcast16224/podcast_playlist_218649_137436_16224";
				Playlist.PlaylistExpander resourceExpander = playlistexpander.withResources(this, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_files, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_titles, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_descriptions, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_types);
				resourceExpander.sourceType = Playlist.SourceType.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16224_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else
		{
			// A load or expand is already running, as after rotation, and its broadcast will
			// deliver the playlist; expandability is recomputed only on first creation, and the
			// spinner resumes if expanding.
			if(bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_types, com.mivorio.dev137436.app218649.R.array.Podcast16224_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast16224_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys control the music stream (3) while this activity is in front.
		setVolumeControlStream(3);
		
		LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev137436.app218649.R.id.contentAdLayout);
		AdLoader.loadAd(this, linearlayout);
				
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 2:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev137436.app218649.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev137436.app218649.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int which)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;
				}

			}).create();
			break;

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(com.mivorio.dev137436.app218649.R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so a later request gets a new
			// one.
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean showMenu;
		showMenu = true;
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.mivorio.dev137436.app218649.R.menu.podcast_list_options_menu, menu);
		// When shareVisible, the share item is shown as an action (2) with the share icon;
		// otherwise it is removed.
		if(shareVisible)
		{
			MenuItem menuitem = menu.findItem(com.mivorio.dev137436.app218649.R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(2);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(2);
					menuitem.setIcon(com.mivorio.dev137436.app218649.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.mivorio.dev137436.app218649.R.id.share);
		}
		if(needRefreshAction)
		{
			// The reference lets the refresh spinner be shown later; a request made earlier starts
			// now.
			refreshMenuItem = menu.findItem(com.mivorio.dev137436.app218649.R.id.refresh);
			if(refreshInProgress)
				startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev137436.app218649.R.id.refresh);
		}
		showMenu = super.onCreateOptionsMenu(menuinflater, menu, showMenu);
		return showMenu;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running is cancelled; the service reference is dropped since onStop
		// already unbound it.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean handled;
		switch(menuitem.getItemId())
		{
		case com.mivorio.dev137436.app218649.R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.share:
			String shareString = "";
			// With a current track: listening_to(now-playing text) unless empty or equal to
			// no_track, then the item's fileUri. Example: text "Ep 2" and fileUri "e2.mp3" give
			// listening_to("Ep 2") + " e2.mp3". Else describeTrack on the current item, and when
			// both are empty listening_to with the activity name.
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.mivorio.dev137436.app218649.R.string.no_track)))
					shareString = getString(com.mivorio.dev137436.app218649.R.string.listening_to, nowPlayingText);
				AudioItem audioitem = audioService.getCurrentItem();
				if(audioitem != null)
				{
					if(shareString.length() > 0)
						shareString = shareString + " ";
					shareString = shareString + audioitem.fileUri;
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareString = describeTrack(playlist.getCurrentItem());
			}
			String shareText = shareString.length() == 0 ? getString(com.mivorio.dev137436.app218649.R.string.listening_to, AppResources.getActivityName(this, accentColor)) : shareString;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.refresh:
			// The scroll position is saved before the list is rebuilt from resources.
			savePreferences();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.shuffle_mode_on:
			handled = false;
			// Without a playlist the item counts as unhandled and falls through to the superclass.
			if(playlist != null)
			{
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = true;
			}
			break;

		case com.mivorio.dev137436.app218649.R.id.shuffle_mode_off:
			handled = false;
			if(playlist != null)
			{
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = true;
			}
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.goto_current_track:
			if(playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Same test as onPrepareOptionsMenu: the service holds this playlist and it has a
				// current index.
				if(isThisPlaylist && currentIndex != -1)
				{
					Intent intent = new Intent(this, Podcast16224_Episode.class);
					intent.addFlags(0x4000000);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast16224_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else
				{
					Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshAdapter can restore it later.
		savePreferences();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Each section (heading, line and text) is shown only when its text is non-empty.
			// Otherwise it is set to GONE, so an empty section takes no space.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.title_text);
				// An empty title shows the track_has_no_title text instead of hiding the row.
				if(titleText != null)
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(com.mivorio.dev137436.app218649.R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation. Only the description branch restores it.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.scrollview);
						if(scrollview != null)
							scrollview.post(new Runnable() {

								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else
		if(id == 3)
		{
			final AudioItem audioitem = pendingTrackItem;
			if(audioitem != null)
			{
				// Live streams skip the fetch when their URL equals the last failure and show the
				// stored info; asset tracks are read by MetadataLoader; other tracks by
				// RemoteTrackInfoTask.
				if(audioitem.trackType.isLiveStream())
				{
					if(isNewStatus(audioitem.fileUri))
					{
						pendingTrackItem = audioitem;
						// Podcast16224TrackDownloadListener records a failed URL in lastBadHtml, which isNewStatus
						// checks the next time.
						MetadataFetchTask metadatafetchtask = new MetadataFetchTask(new Podcast16224TrackDownloadListener(this, audioitem));
						trackInfoTask = metadatafetchtask;
						metadatafetchtask.execute(new String[] {
							audioitem.fileUri
						});
					} else
					if(handler != null)
					{
						handler.post(new Podcast16224ShowInfoTask(this, audioitem));
					}
				} else
				{
					pendingTrackItem = audioitem;
					InfoCallback metadataHandler = new Podcast16224TrackInfoCallback(this, audioitem);
					if(audioitem.isAsset())
					{
						MetadataLoader metadataloader = new MetadataLoader(metadataHandler);
						trackInfoTask = metadataloader;
						try
						{
							String url = audioitem.fileUri;
							String folder = playlist.assetFolder;
							// Example: folder "pod" and fileUri "e1.mp3" open "pod/e1.mp3"; a null
							// or empty folder opens the fileUri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							metadataloader.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
						}
						catch(IOException ioexception)
						{
							// If the asset cannot be opened, the progress dialog is removed with a
							// toast (Podcast16224InfoErrorTask) and no info dialog appears.
							ioexception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Podcast16224InfoErrorTask(this));
						}
					} else
					{
						RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(metadataHandler);
						trackInfoTask = remotetrackinfotask;
						remotetrackinfotask.execute(new String[] {
							audioitem.fileUri
						});
					}
				}
			} else
			if(handler != null)
				handler.post(new Runnable() {

					@Override
					public void run()
					{
						removeDialog(3);
					}

				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuitem = menu.findItem(com.mivorio.dev137436.app218649.R.id.goto_current_track);
		if(menuitem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				menuitem.setVisible(isThisPlaylist && currentIndex != -1);
			} else
			{
				menuitem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		// Codes 1 to 3 come from setTrackAsSound; a grant saves the sound as type 1, 2 or 4, and a
		// denial or empty result array does nothing.
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == 0)
				saveTrackSound(pendingTrackIndex, 1);
			break;

		case 2:
			if(grantResults.length > 0 && grantResults[0] == 0)
				saveTrackSound(pendingTrackIndex, 2);
			break;

		case 3:
			if(grantResults.length > 0 && grantResults[0] == 0)
				saveTrackSound(pendingTrackIndex, 4);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react: status EXPANDED rebuilds from resources, SAVED reloads
		// with the nonzero max age, other statuses do nothing.
		if(playlistExpandable)
		{
			AdLoader.onActivityRestarted();
			PlaylistStatus playliststatus = Podcast16224_PlaylistManager.readStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			if(playliststatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(0x5265c00L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read only while dialog 2 shows; otherwise no key is written and onCreate
		// restores 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is reread from preferences on each start.
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		bindAudioService();
		if(!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, 1);
		}
		// Each receiver is registered only if not already, matching the unregister-and-null in
		// onStop.
		if(audioCacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, cacheFilter);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentfilter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if(playlistExpandable && !Podcast16224_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Also unbinds a bind still waiting to connect, since bindService already registered the
		// connection.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter drops the cache source before the cache service is unbound.
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(playlistadapter != null)
			playlistadapter.setCacheSource(null);
		if(cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		// Cached views are dropped so later lookups find them again, and the spinner is cleared.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour and is ignored.
		if(swatchColor != -1)
			toolbarSwatch = swatchColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev137436.app218649.R.layout.audio_main);
	}
	
	// Reconciles the cache entries with the files on storage and with the track the player is on.
	final class UpdateCacheTask extends AsyncTask
	{

		public UpdateCacheTask()
		{
		}

		@Override
		protected final Object doInBackground(Object params[])
		{
			boolean changed;
			// The playlist is read once, so a swap during the loop does not change the list being
			// walked.
			final Playlist playlist = Podcast16224.this.playlist;
			if(playlist != null && audioCacheService != null)
			{
				boolean readable = StorageUtils.isExternalStorageMounted();
				boolean writable = StorageUtils.isAutoDownloadEnabled();
				if(audioService != null)
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands for the
					// current item and no row matches it.
					AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							String url = audioitem.fileUri;
							boolean isCurrent = audioitem.isSameTrack(currentItem);
							if(audioCacheService.isCached(url))
							{
								CacheItem cacheitem = audioCacheService.getItem(url);
								// A downloaded flag is cleared when external storage is not
								// mounted or the file is gone from disk.
								if(cacheitem.downloaded && !(readable && isFileDownloaded(url)))
								{
									audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								// Queued items restart their download only while
								// StorageUtils.isAutoDownloadEnabled() is true; otherwise a
								// PLAYING or STREAMING state on a non-current item becomes
								// STOPPED.
								if(writable && cachestate == CacheItem.CacheState.QUEUED)
								{
									if(audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
										audioCacheService.download(audioitem.fileUri, false, false);
								} else
								if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent))
								{
									audioCacheService.putItemType(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Example: service paused on row 2
							// sets it PAUSED, and any other row left PLAYING becomes STOPPED.
							if(isThisPlaylist && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.putItemType(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else
									{
										audioCacheService.putItemType(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else
								if(audioService.isPaused())
								{
									audioCacheService.putItemType(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a service only the downloaded flags are checked.
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							String url = audioitem.fileUri;
							if(audioCacheService.isCached(url) && audioCacheService.getItem(url).downloaded && !(readable && isFileDownloaded(url)))
							{
								audioCacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			} else
			{
				changed = false;
			}
			// The flag tells onPostExecute whether the rows need a redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task never touches the view.
			if(!isCancelled() && changed.booleanValue() && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean keepInService = true;
			String action = intent.getAction();
			if("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// keepInService turns false if the service is unbound or holds a different
				// non-null playlist; the test runs before the field is replaced, so it compares
				// with the outgoing playlist.
				if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					keepInService = false;
				// The new playlist gets repeat OFF and the outgoing playlist's shuffle mode, read
				// before the swap.
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loaded = Podcast16224_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// A loaded playlist is saved back at once; an expanded one is not, since the
					// expand request already asked for a save.
					savePlaylist();
					if(keepInService)
					{
						// keepInService guarantees audioService is not null here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else
			if("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else
			if("com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					keepInService = false;
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist expanded = Podcast16224_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if(keepInService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else
			if(!"com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf needs the exact name of a PlaylistStatus constant; any other text
					// throws IllegalArgumentException.
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
					switch(playliststatus)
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Download progress changes only need the rows redrawn.
			if("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else
			if(!"com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DELETED warns only when the URL belongs to this playlist; LOADED for this
				// activity's cache file reruns reconciliation; CANCELLED is ignored; ERROR shows
				// its message.
				if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUrl(fromUri) != -1)
						Toast.makeText(Podcast16224.this, com.mivorio.dev137436.app218649.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				} else
				if("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
					if(filename != null && filename.equals("Podcast16224_cache.dat"))
					{
						startCacheUpdate();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				} else
				if(!"com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
						Toast.makeText(Podcast16224.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else
			{
				// DOWNLOADED and ALREADY_IN_CACHE land here.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					int index;
					if(playlist != null)
						index = playlist.indexOfUrl(fromUri);
					else
						index = -1;
					// Playback starts only if the URL is in this playlist and the broadcast
					// carries AUTOPLAY true. Example: a finished download of row 4 sends PLAY with
					// TRACK_INDEX 4, then binds in case no binding exists.
					if(index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false))
					{
						if(audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlayOnReady(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, Podcast16224.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindAudioService();
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this playlist.
			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
					// A state change redraws the rows so each one's play state updates.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				if("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar is nulled in onStop, so position updates stop touching it after
					// that.
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
				} else
				if(!"com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) && !"com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
				{
					// Playback errors replace the track title text through setStatusText, which
					// also keeps the text for the saved state.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}
	}

}
