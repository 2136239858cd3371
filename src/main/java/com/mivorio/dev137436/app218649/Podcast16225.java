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

public class Podcast16225 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean downloadEnabled;
	private static MivorioActivity.ParentChecker reachabilityChecker;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private UpdateCacheTask cacheUpdateTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PageCache cacheSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	int accentColor;
	private int pendingPermissionType;
	private int pendingTrackIndex;
	private PlayerType playerType;
	private Toast toast;
	private int backgroundColor;
	private int foregroundColor;
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareVisible;
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private int displayRotation;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				// A service with no playlist, or an empty one, receives this activity's playlist.
				// A service with a non-empty playlist is adopted only when that playlist is the
				// same one, so playback started elsewhere is not replaced.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						// Using the service's instance makes index and state changes made by the
						// service show up in this list.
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
				startCacheUpdate();
				// A refresh that asked for autoplay before the service connected starts the first
				// track now.
				if(pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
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
			// This file name must match the one the LOADED broadcast is checked against in
			// AudioCacheServiceReceiver.
			audioCacheService.requestCache("Podcast16225_cache.dat");
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
				audioService.setPlayOnReady(true);
			PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistadapter != null)
				playlistadapter.setCacheSource(audioCacheService);
			// Run again once the cache is available, since UpdateCacheTask does nothing without
			// it.
			startCacheUpdate();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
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
			if(timeCurrentView != null)
			{
				// 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the view's space, so
				// the layout does not shift while it blinks.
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
				// A position of -1 means there is none; the bar is given -1 and the time shows
				// 0:00.
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Rescheduling only while playing ends the loop on its own once playback stops or
				// pauses.
				if(audioService.isPlaying())
					seekBar.postDelayed(Podcast16225.this.progressUpdater, 1000L);
			}
		}
	};
	
	static
	{
		downloadEnabled = true;
		reachabilityChecker = new MivorioActivity.ParentChecker();
	}
	
	public Podcast16225()
	{
		// -1 marks values not yet set: the accent colour resolved in onCreate, no pending
		// permission request, and an unknown rotation.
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
		
	/**
	 * Builds the share text "title (artist, album, date) url" inside the listening_to string.
	 * Empty or null parts are dropped along with their comma, and the parentheses disappear when
	 * all three are empty. For example, title "Ep 1" with album "S2" and no artist or date gives
	 * "Ep 1 (S2) " followed by the URL. Without a title only the URL is used, and a null item
	 * gives an empty argument.
	 */
	private String describeTrack(AudioItem audioitem)
	{
		String s;
		if(audioitem != null)
		{
			String title = audioitem.title;
			if(title != null && title.length() > 0)
			{
				String s1 = audioitem.artist;
				String s2 = audioitem.album;
				String s3 = audioitem.pubDate;
				boolean flag = s1 != null && s1.length() > 0;
				boolean flag1 = s2 != null && s2.length() > 0;
				boolean flag2 = s3 != null && s3.length() > 0;
				if(flag || flag1 || flag2)
				{
					String s4 = title + " (";
					if(flag)
					{
						s4 = s4 + s1;
						if(flag1)
							s4 = s4 + ", " + s2;
						if(flag2)
							s4 = s4 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s3).getTime(), 0x80010);
					} else
					if(flag1)
					{
						s4 = s4 + s2;
						if(flag2)
							s4 = s4 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s3).getTime(), 0x80010);
					} else
					if(flag2)
					{
						s4 = s4 + DateUtils.formatDateTime(this, DateParser.parse(s3).getTime(), 0x80010);
					}
					title = s4 + ")";
				}
				s = (title.length() > 0 ? title + " " : title) + audioitem.fileUri;
			} else
			{
				String url = audioitem.fileUri;
				if(url != null && url.length() > 0)
					s = audioitem.fileUri;
				else
					s = "";
			}
		} else
		{
			s = "";
		}
		return getString(com.mivorio.dev137436.app218649.R.string.listening_to, s);
	}

	/**
	 * Request codes and menu groups use 1 for ringtone, 2 for notification and 3 for alarm.
	 * saveTrackSound takes 1, 2 and 4 for the same kinds, the only codes getSoundTypeName accepts.
	 * The type and index are kept in fields because the permission answer arrives later, and every
	 * path that ends the request resets both to -1.
	 */
	private void setTrackAsSound(int i, int j)
	{
		pendingPermissionType = i;
		pendingTrackIndex = j;
		// 0 is PackageManager.PERMISSION_GRANTED.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(com.mivorio.dev137436.app218649.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface, int k)
					{
						switch(k)
						{
						// -1 is DialogInterface.BUTTON_POSITIVE. The request code is the pending
						// type, so onRequestPermissionsResult can tell the sound kinds apart.
						case -1:
							ActivityCompat.requestPermissions(Podcast16225.this, new String[] {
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
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, i);
			}
		} else
		{
			switch(i)
			{
			case 1:
				saveTrackSound(j, 1);
				break;

			case 2:
				saveTrackSound(j, 2);
				break;

			case 3:
				saveTrackSound(j, 4);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the saved playlist file, with l as the maximum age in milliseconds. The answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long l)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.LOAD", null, this, Podcast16225_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16225_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/** Drops the finished info request (Podcast16225TrackInfoCallback, Podcast16225ShowInfoTask). */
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
			// Dialog calls go through the handler, which was created with the activity on the main
			// thread, so they run there whatever thread calls back.
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					// The progress dialog (3) is removed before the info dialog (2) is shown.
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

	/**
	 * Applies the mode to the service, the playlist and the stored preference, so all three hold
	 * the same value. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
	{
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
				editor.commit();
			}
		}
		if(s != null && s.length() > 0)
		{
			// A single toast is kept and reused, so repeated taps replace its text instead of
			// queueing new toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(s);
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
			String separator = System.getProperty("line.separator");
			// The song title is placed below the track title after a blank line.
			if(shoutcastinfo.getSongTitle().length() > 0)
				trackInfoTitle = audioitem.title + separator + separator + shoutcastinfo.getSongTitle();
			else
				trackInfoTitle = audioitem.title;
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
		// Artist, album and year are cleared so that values from an earlier item are not shown;
		// onPrepareDialog hides them when empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private boolean isFileDownloaded(String s)
	{
		// The cache's string value for a URL is taken as the local file path. The item counts as
		// downloaded only if that file exists.
		return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getString(s)).exists();
	}

	private boolean isNewStatus(String s)
	{
		// False for null and for the URL whose status fetch last failed, so that URL is not
		// fetched again.
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system write-settings screen. The answer returns in onActivityResult
	 * with request code 50, which re-runs setTrackAsSound if the permission was granted.
	 */
	private void requestWriteSettingsPermission(int i, int j)
	{
		pendingPermissionType = i;
		pendingTrackIndex = j;
		showPermissionDialog(getString(com.mivorio.dev137436.app218649.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int k)
			{
				switch(k)
				{
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: URI opens the settings page for this app only.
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
		// Does nothing while the service is unbound or the new playlist is null.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service holds another playlist instance, it is only replaced by one
				// that isSameAs the new playlist. A different playlist keeps playing, and the
				// method returns before setPlaylist.
				if(!servicePlaylist.isSameInstance(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is used only if it still points at the item the
					// service is on. Otherwise the item is looked up in the new playlist, first as
					// an item and then by URL, giving -1 when neither finds it.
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
					// An index that is not valid for the new playlist leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Both branches copy the playback state from the service, so the list shows what
				// is really playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String s)
	{
		statusText = s;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.mivorio.dev137436.app218649.R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Selects track i and asks the service to play it. The item comes from the adapter, so nothing
	 * plays before an adapter exists or while the service is unbound.
	 */
	private void playTrackAt(int i)
	{
		if(playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioitem;
		if(playlistadapter != null)
			audioitem = (AudioItem)playlistadapter.getItem(i);
		else
			audioitem = null;
		if(audioitem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayOnReady(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", i);
			if(audioCacheService != null)
			{
				// The cache keeps a resume position per URL. A negative value means none, and the
				// track starts from the beginning.
				int position = audioCacheService.getInt(audioitem.fileUri);
				if(position >= 0)
					intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", position);
			}
			startService(intent);
			// Cleared so that setStatusText looks the view up again.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBindRequested = true;
				// 1 is Context.BIND_AUTO_CREATE. The bind reuses the play intent.
				bindService(intent, audioConnection, 1);
			}
		}
	}

	private void saveTrackSound(int i, int j)
	{
		// Requires mounted external storage. The messages name the kind of sound through
		// getSoundTypeName, which throws for codes other than 1, 2 and 4.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioitem;
				if(playlist.isValidIndex(i))
					audioitem = playlist.getItem(i);
				else
					audioitem = null;
				if(audioitem != null)
				{
					// Live streams have no file to save.
					if(audioitem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(com.mivorio.dev137436.app218649.R.string.unable_to_set_live_stream, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
					} else
					{
						TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
						// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE (0)
						// blocks the ringtone case; notification and alarm sounds are still
						// allowed.
						boolean hasPhone = !(telephonymanager != null && telephonymanager.getPhoneType() == 0);
						if(!hasPhone && j == 1)
						{
							Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", audioitem);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", j);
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
			Toast.makeText(this, getString(com.mivorio.dev137436.app218649.R.string.unable_to_set_no_external_storage, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any code other than 1, 2 or 4.
	 */
	private String getSoundTypeName(int i)
	{
		String s;
		switch(i)
		{
		case 1:
			s = getString(com.mivorio.dev137436.app218649.R.string.ringtone);
			break;

		case 2:
			s = getString(com.mivorio.dev137436.app218649.R.string.notification_sound);
			break;

		case 4:
			s = getString(com.mivorio.dev137436.app218649.R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + i);
		}
		return s;
	}

	private static String getAnalyticsEventName()
	{
		// "Podcast" lowercased gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it to Podcast16225_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16225_PlaylistManager.class);
		// The intent carries only resource ids and the file name, so the playlist settings go
		// through the manager's static field, which is set before the service starts.
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.playlistName = "Podcast16225/podcast_playlist_218649_137436_16225";
		playlistexpander.sourceType = Playlist.SourceType.MANUAL;
		playlistexpander.shuffleMode = getShuffleMode();
		playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistexpander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16225_Episode";
		Podcast16225_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16225_track_files);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16225_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16225_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev137436.app218649.R.array.Podcast16225_track_types);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16225_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use; after that it only passes in the new playlist and cache.
	 */
	private void refreshAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, com.mivorio.dev137436.app218649.R.layout.podcast_list_row_podcast16225));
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
				// Scrolls back to the first fully visible row stored by savePreferences, or 0 when
				// none was stored.
				int i = sharedpreferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(i);
			}
			if(pendingRefresh && playlist != null && audioService != null)
			{
				boolean flag = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// && binds tighter than ||, so autoplay happens when the service is stopped, or
				// when it is paused on a different playlist. A paused track of this playlist is
				// left alone, and pendingRefresh is cleared either way.
				if(audioService.isStopped() || audioService.isPaused() && !flag)
					playTrackAt(0);
				pendingRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shufflemode = null;
		if(shufflemode == null)
		{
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
			// -1 means no row is fully visible, for example in an empty list, and 0 is stored
			// instead.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(i == -1)
				i = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null)
			{
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", i);
					// Track state is stored only when there is a playlist; the list position is
					// stored regardless.
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String s)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(com.mivorio.dev137436.app218649.R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS has no runtime check, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu has run there is no refresh item. refreshInProgress remembers
		// the request, so the animation starts when the menu is built and also after recreation,
		// where it is saved as StartProgressWhenActionReady.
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
		refreshInProgress = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.SAVE", null, this, Podcast16225_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16225_playlist.json");
		// The intent carries only the file name, so the playlist goes through the manager's static
		// field.
		Podcast16225_PlaylistManager.setCurrentPlaylist(playlist);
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
		// serviceBindRequested prevents a second bind while the first connection is pending.
		// onStop resets both flags after unbinding.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, 1);
		}
	}

	@Override
	public final void onItemClick(int i)
	{
		if(i >= 0)
		{
			// 0x4000000 is FLAG_ACTIVITY_CLEAR_TOP, so an open episode screen is reused instead of
			// stacked. The intent carries only the index, so the playlist goes through the
			// manager's static field, set before the activity starts.
			Intent intent = new Intent(this, Podcast16225_Episode.class);
			intent.addFlags(0x4000000);
			intent.putExtra("TRACK_INDEX", i);
			Podcast16225_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
	{
		// The group id of each entry picks the action in onContextItemSelected, and the item id
		// carries the track index i.
		if(playlist != null && playlist.isValidIndex(i))
		{
			AudioItem audioitem = playlist.getItem(i);
			if(audioitem != null)
				contextmenu.setHeaderTitle(audioitem.title);
			else
				contextmenu.setHeaderTitle(com.mivorio.dev137436.app218649.R.string.audio_context_menu_title);
			if(audioCacheService != null)
			{
				// Remote, non-local tracks whose cache entry has not expired get download, cancel
				// and stream choices. Every other track gets plain play controls.
				if(audioitem != null && audioitem.isDownloadable() && !audioitem.isLocalFile() && !audioCacheService.isExpired(audioitem.fileUri))
				{
					if(downloadEnabled)
					{
						String s = audioitem.fileUri;
						boolean flag1;
						if(audioCacheService != null)
						{
							CacheItem.CacheState cachestate = audioCacheService.getItemType(s);
							// Download is offered only when the track is not queued, downloading,
							// downloaded or playing.
							flag1 = cachestate != CacheItem.CacheState.QUEUED && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING;
						} else
						{
							flag1 = false;
						}
						if(flag1)
						{
							// Download-and-play is hidden while the track streams, but a plain
							// download is still offered.
							if(audioCacheService.getItemType(audioitem.fileUri) != CacheItem.CacheState.STREAMING)
								contextmenu.add(11, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_download_and_play);
							contextmenu.add(12, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_download);
						}
					}
					String s1 = audioitem.fileUri;
					boolean flag2;
					if(audioCacheService != null && audioCacheService.getItemType(s1) == CacheItem.CacheState.DOWNLOADING)
						flag2 = true;
					else
						flag2 = false;
					if(flag2)
						contextmenu.add(13, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_cancel_download);
					String s2 = audioitem.fileUri;
					boolean flag3;
					if(audioCacheService != null)
					{
						CacheItem.CacheState cachestate1 = audioCacheService.getItemType(s2);
						// Stream is offered only when the track is not already streaming,
						// downloading, downloaded or playing.
						flag3 = cachestate1 != CacheItem.CacheState.STREAMING && cachestate1 != CacheItem.CacheState.DOWNLOADING && cachestate1 != CacheItem.CacheState.DOWNLOADED && cachestate1 != CacheItem.CacheState.PLAYING;
					} else
					{
						flag3 = false;
					}
					if(flag3)
						contextmenu.add(14, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stream);
					boolean flag4;
					// Pause, stop and live rewind apply only to the current track of the playlist
					// the service plays.
					if((audioService == null ? false : playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && playlist.isCurrentIndex(i))
						flag4 = true;
					else
						flag4 = false;
					if(flag4 && audioService.isPlaying())
						contextmenu.add(16, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_pause);
					// Rewind needs a position past 0. For the current track that is the service's
					// live position; for other tracks it is the resume position stored in the
					// cache.
					if(flag4 && (audioService.isPlaying() || audioService.isPaused()))
					{
						contextmenu.add(17, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stop);
						if(audioService != null ? audioService.getCurrentPosition() > 0 : false)
							contextmenu.add(18, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					} else
					if(audioCacheService.getInt(audioitem.fileUri) > 0)
						contextmenu.add(18, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
				} else
				{
					boolean flag5;
					if((audioService == null ? false : playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && playlist.isCurrentIndex(i))
						flag5 = true;
					else
						flag5 = false;
					// Here the state comes from the playlist, not the service. Play is shown
					// unless this track is current and Playing.
					AudioService.PlaybackState playbackstate = playlist.playbackState;
					if(!flag5 || playbackstate != AudioService.PlaybackState.Playing)
						contextmenu.add(15, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_play);
					if(flag5)
					{
						if(playbackstate == AudioService.PlaybackState.Playing || playbackstate == AudioService.PlaybackState.Preparing)
							contextmenu.add(16, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_pause);
						if(playbackstate != AudioService.PlaybackState.Stopped)
							contextmenu.add(17, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_stop);
						if(audioService != null ? audioService.getCurrentPosition() > 0 : false)
							contextmenu.add(18, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					} else
					if(audioitem != null && audioCacheService.getInt(audioitem.fileUri) > 0)
						contextmenu.add(18, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_rewind);
					// Delete is added only when the cache reports the URL as expired.
					if(audioitem != null && audioCacheService.isExpired(audioitem.fileUri))
						contextmenu.add(19, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_delete);
				}
			}
			// Share is added for every valid index, with or without the cache service.
			if(shareEnabled)
				contextmenu.add(4, i, 0, com.mivorio.dev137436.app218649.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev137436.app218649.R.string.Podcast16225_activity_title);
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
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent)
	{
		// 50 is the request code used by requestWriteSettingsPermission.
		if(i == 50)
		{
			if(canWriteSettings())
			{
				// Continues with the storage permission step. The pending values must still be
				// set, since a cancel or negative answer clears them.
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					setTrackAsSound(pendingPermissionType, pendingTrackIndex);
			} else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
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
			int i = view.getId();
			// Play hands this playlist to the service and starts its current track, or index 0
			// when there is no playlist.
			if(i == com.mivorio.dev137436.app218649.R.id.play)
			{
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
			if(i == com.mivorio.dev137436.app218649.R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else
			if(i == com.mivorio.dev137436.app218649.R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else
			if(i == com.mivorio.dev137436.app218649.R.id.prev)
			{
				// Prev and next go through the service only when it plays this playlist. Otherwise
				// only the list's selection moves, and nothing plays.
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
			if(i == com.mivorio.dev137436.app218649.R.id.next)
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
			if(i == com.mivorio.dev137436.app218649.R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shufflemode;
				String s;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shufflemode = Playlist.ShuffleMode.SHUFFLE;
					s = getString(com.mivorio.dev137436.app218649.R.string.audio_shuffle_is_on);
				} else
				{
					shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
					s = getString(com.mivorio.dev137436.app218649.R.string.audio_shuffle_is_off);
				}
				if(playlist != null)
					playlist.shuffleMode = shufflemode;
				Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
			} else
			if(i == com.mivorio.dev137436.app218649.R.id.indicator_repeat)
			{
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
		int i = menuitem.getItemId();
		boolean flag;
		// An item id of -1 carries no track index, so the selection goes to the superclass.
		if(i != -1)
		{
			switch(menuitem.getGroupId())
			{
			case 1:
				if(ringtoneEnabled)
				{
					// Writing a system sound needs WRITE_SETTINGS first; setTrackAsSound then
					// checks the storage permission.
					if(canWriteSettings())
					{
						setTrackAsSound(1, i);
						break;
					}
					requestWriteSettingsPermission(1, i);
				}
				break;

			case 2:
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
					{
						setTrackAsSound(2, i);
						break;
					}
					requestWriteSettingsPermission(2, i);
				}
				break;

			case 3:
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
					{
						setTrackAsSound(3, i);
						break;
					}
					requestWriteSettingsPermission(3, i);
				}
				break;

			case 4:
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							String s = describeTrack(audioitem);
							String s1 = s.length() == 0 ? getString(com.mivorio.dev137436.app218649.R.string.listening_to, AppResources.getActivityName(this, accentColor)) : s;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s1);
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
					AudioItem audioitem1 = playlist.getItem(i);
					if(audioitem1 != null)
					{
						audioitem1.trackType.isLiveStream();
						pendingTrackItem = audioitem1;
						// Dialog 3 shows progress, and onPrepareDialog starts loading the info for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				break;

			case 11:
				if(playlist != null)
				{
					AudioItem audioitem2 = playlist.getItem(i);
					if(audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.trackType.isLiveStream())
					{
						// Case 11 asks for autoplay and case 12 does not. An unbound cache service
						// is reached through a DOWNLOAD intent instead, and AUTOPLAY comes back on
						// the DOWNLOADED broadcast handled in AudioCacheServiceReceiver.
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem2.fileUri, false, true);
						} else
						{
							Intent intent1 = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem2.fileUri);
							intent1.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
							startService(intent1);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if(playlist != null)
				{
					AudioItem audioitem3 = playlist.getItem(i);
					if(audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.trackType.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem3.fileUri, false, false);
							break;
						}
						Intent intent2 = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem3.fileUri);
						intent2.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						startService(intent2);
					}
				}
				break;

			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioitem4 = playlist.getItem(i);
					if(audioitem4 != null)
						audioCacheService.cancelDownload(audioitem4.fileUri);
				}
				break;

			case 14:
				playTrackAt(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(i))
				{
					audioService.playerType = 2;
					audioService.setPlayOnReady(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(i))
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
					// For the current track the live player seeks to 0. In every case the stored
					// resume position is set to 0, so the next play starts at the beginning.
					if(playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.putInt(playlist.getUrl(i), 0);
						rewound = true;
					} else
					if(audioCacheService != null)
					{
						audioCacheService.putInt(playlist.getUrl(i), 0);
						rewound = true;
					} else
					{
						rewound = false;
					}
					// The adapter is refreshed only when something was reset.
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
					AudioItem audioitem5 = playlist.getItem(i);
					if(audioitem5 != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(audioitem5.fileUri);
							break;
						}
						Intent intent3 = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent3.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioitem5.fileUri);
						startService(intent3);
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly and skip flag = true.
				return super.onContextItemSelected(menuitem);
			}
			flag = true;
		} else
		{
			flag = super.onContextItemSelected(menuitem);
		}
		return flag;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(com.mivorio.dev137436.app218649.R.string.Podcast16225_activity_title);
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev137436.app218649.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the accent colour as not yet resolved.
		if(accentColor == -1)
			accentColor = AppResources.getActivityId(this);
		boolean gettingTrackInfo;
		if(bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog means track info is being restored, which
			// changes the load age limit below.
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
		// While the manager is already running, its pending broadcast delivers the playlist, so no
		// second load is started.
		if(!Podcast16225_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_types, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long l;
				// 0x5265c00 is 86,400,000 ms, or 24 hours. While track info is being restored, 0
				// is passed instead.
				if(!showingTrackInfo && !gettingTrackInfo)
					l = 0x5265c00L;
				else
					l = 0L;
				loadPlaylist(l);
			} else
			{
				// A non-expandable playlist is built straight from the resource arrays and never
				// goes through the manager service.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.playlistName = "Podcast16225/podcast_playlist_218649_137436_16225";
				Playlist.PlaylistExpander playlistexpander1 = playlistexpander.withResources(this, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_files, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_titles, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_descriptions, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_types);
				playlistexpander1.sourceType = Playlist.SourceType.MANUAL;
				playlistexpander1.shuffleMode = getShuffleMode();
				playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
				playlistexpander1.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16225_Episode";
				playlist = playlistexpander1.build();
				refreshAdapter();
			}
		} else
		{
			// With a saved bundle, the expandable and refresh flags were already restored above.
			if(bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_types, com.mivorio.dev137436.app218649.R.array.Podcast16225_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast16225_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume.
		setVolumeControlStream(3);
		
		LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev137436.app218649.R.id.contentAdLayout);
		AdLoader.loadAd(this, linearlayout);
				
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		// getRotation returns a Surface.ROTATION_* value; -1 remains when no display is found.
		if(display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int i)
	{
		Dialog dialog;
		switch(i)
		{
		// Id 2 is the track info dialog, filled in onPrepareDialog each time it is shown. Both
		// ways of closing it clear showingTrackInfo, so it is not restored after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev137436.app218649.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev137436.app218649.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int i1)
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

		// Id 3 is the progress dialog; cancelling it stops the running fetch.
		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(com.mivorio.dev137436.app218649.R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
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
			dialog = super.onCreateDialog(i);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean flag;
		flag = true;
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.mivorio.dev137436.app218649.R.menu.podcast_list_options_menu, menu);
		if(shareVisible)
		{
			MenuItem menuitem = menu.findItem(com.mivorio.dev137436.app218649.R.id.share);
			if(menuitem != null)
			{
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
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
		// The refresh item exists only when needRefreshAction is set. Otherwise refreshMenuItem
		// stays null, which the animation methods check.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev137436.app218649.R.id.refresh);
			if(refreshInProgress)
				startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev137436.app218649.R.id.refresh);
		}
		flag = super.onCreateOptionsMenu(menuinflater, menu, flag);
		return flag;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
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
		boolean flag;
		switch(menuitem.getItemId())
		{
		case com.mivorio.dev137436.app218649.R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			flag = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.share:
			String s2 = "";
			// Prefers the service's now-playing text plus the current URL, with the no_track text
			// counting as none. Without a service track, the playlist's current item is described,
			// and with nothing at all, the app name is shared.
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String s3 = audioService.getNowPlayingText();
				if(s3 != null && s3.length() > 0 && !s3.equals(getString(com.mivorio.dev137436.app218649.R.string.no_track)))
					s2 = getString(com.mivorio.dev137436.app218649.R.string.listening_to, s3);
				AudioItem audioitem = audioService.getCurrentItem();
				if(audioitem != null)
				{
					if(s2.length() > 0)
						s2 = s2 + " ";
					s2 = s2 + audioitem.fileUri;
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				s2 = describeTrack(playlist.getCurrentItem());
			}
			String shareText = s2.length() == 0 ? getString(com.mivorio.dev137436.app218649.R.string.listening_to, AppResources.getActivityName(this, accentColor)) : s2;
			Intent intent2 = new Intent("android.intent.action.SEND");
			intent2.setType("text/plain");
			intent2.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent2);
			flag = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			flag = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.refresh:
			// The list position is saved before the playlist is rebuilt, so refreshAdapter can
			// restore it afterwards.
			savePreferences();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			flag = true;
			break;

		case com.mivorio.dev137436.app218649.R.id.shuffle_mode_on:
			flag = false;
			if(playlist != null)
			{
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				flag = true;
			}
			break;

		case com.mivorio.dev137436.app218649.R.id.shuffle_mode_off:
			flag = false;
			if(playlist != null)
			{
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				flag = true;
			}
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case com.mivorio.dev137436.app218649.R.id.goto_current_track:
			if(playlist != null && audioService != null)
			{
				boolean flag2 = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int j = playlist.getCurrentIndex();
				// Only the current track of the playlist the service plays can be opened, matching
				// the visibility rule in onPrepareOptionsMenu.
				if(flag2 && j != -1)
				{
					Intent intent = new Intent(this, Podcast16225_Episode.class);
					intent.addFlags(0x4000000);
					intent.putExtra("TRACK_INDEX", j);
					Podcast16225_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else
				{
					Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, com.mivorio.dev137436.app218649.R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			flag = true;
			break;

		default:
			flag = false;
			break;
		}
		// Cases that set false fall through to the superclass.
		return flag || super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		if(i == 2)
		{
			// Each section (heading, line and text) is shown only when its text is non-empty.
			// Otherwise it is set to GONE, so an empty section takes no space.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.title_text);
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
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.mivorio.dev137436.app218649.R.id.scrollview);
						// Posted so the scroll runs after the new text has been laid out.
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
		if(i == 3)
		{
			final AudioItem audioitem = pendingTrackItem;
			if(audioitem != null)
			{
				// Live streams get stream status, and other tracks get tag metadata.
				if(audioitem.trackType.isLiveStream())
				{
					// A URL whose status fetch last failed is not fetched again; an empty info is
					// shown at once.
					if(isNewStatus(audioitem.fileUri))
					{
						pendingTrackItem = audioitem;
						InfoCallback statusHandler = new InfoCallback() {

							@Override
							public void onTrackInfoLoaded(TrackInfo shoutcastinfo)
							{
								if(shoutcastinfo == TrackInfo.empty())
								{
								// Recording the URL is what isNewStatus checks the next time.
								lastBadHtml = audioitem.fileUri;
								showTrackInfo(audioitem, TrackInfo.empty());
								return;
								}
								showTrackInfo(audioitem, shoutcastinfo);
							}
						};
						MetadataFetchTask metadatafetchtask = new MetadataFetchTask(statusHandler);
						trackInfoTask = metadatafetchtask;
						metadatafetchtask.execute(new String[] {
							audioitem.fileUri
						});
					} else
					{
						showTrackInfo(audioitem, TrackInfo.empty());
					}
				} else
				{
					pendingTrackItem = audioitem;
					InfoCallback metadataHandler = new InfoCallback() {

						@Override
						public void onTrackInfoLoaded(final TrackInfo info)
						{
							if(info == TrackInfo.empty())
							{
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Runnable() {

									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							return;
							}
							final String title = info.title;
							final String album = info.album;
							final String artist = info.artist;
							final String year = info.year;
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Runnable() {

									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioitem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					if(audioitem.isAsset())
					{
						MetadataLoader metadataloader = new MetadataLoader(metadataHandler);
						trackInfoTask = metadataloader;
						try
						{
							String s = audioitem.fileUri;
							String s1 = playlist.assetFolder;
							// The asset path is folder/url, or just url when there is no folder.
							// For example, folder "audio" and url "ep1.mp3" give "audio/ep1.mp3".
							String path = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
							metadataloader.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
						}
						catch(IOException ioexception)
						{
							// If the asset cannot be opened, the progress dialog is removed and no
							// info dialog appears.
							ioexception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Runnable() {

									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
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
						// Nothing is pending, so the progress dialog is simply removed.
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
				boolean flag1 = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int i = playlist.getCurrentIndex();
				menuitem.setVisible(flag1 && i != -1);
			} else
			{
				menuitem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[])
	{
		switch(i)
		{
		case 1:
			// An empty results array means the request was interrupted, and it is treated as a
			// denial.
			if(ai.length > 0 && ai[0] == 0)
				saveTrackSound(pendingTrackIndex, 1);
			break;

		case 2:
			if(ai.length > 0 && ai[0] == 0)
				saveTrackSound(pendingTrackIndex, 2);
			break;

		case 3:
			if(ai.length > 0 && ai[0] == 0)
				saveTrackSound(pendingTrackIndex, 4);
			break;

		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;
		}
		// Both are reset after every result, granted or not, so a later result cannot reuse a
		// stale track index.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.onActivityRestarted();
			PlaylistStatus playliststatus = Podcast16225_PlaylistManager.getStatus(this);
			// Receivers are unregistered while the activity is stopped, so the result of a load or
			// expansion that finished meanwhile was not received. The playlist is requested again
			// based on the status the manager reports.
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
		// The scroll offset is read and stored only while the dialog is showing. Otherwise no
		// offset is saved, and onCreate falls back to 0.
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
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		bindAudioService();
		// Each bind and receiver is guarded by a flag or field that onStop resets, so a start
		// after a stop binds and registers again without doubling up.
		if(!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, 1);
		}
		if(audioCacheReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			intentfilter1.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, intentfilter1);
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
			IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
			intentfilter3.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
			intentfilter3.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentfilter3);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentfilter2);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saved unless a save is already running; only expandable playlists are kept in the file.
		if(playlistExpandable && !Podcast16225_PlaylistManager.isSaving(this))
			savePlaylist();
		// A running cache update is cancelled, and its loop checks isCancelled for each track.
		if(cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter drops the cache before the cache service is unbound.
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j)
	{
		// -1 means no swatch, and the previous value is kept.
		if(i != -1)
			toolbarSwatch = i;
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
		protected final Object doInBackground(Object aobj[])
		{
			boolean changed;
			// The playlist is read once, so a playlist replaced during the run is not mixed in.
			final Playlist playlist = Podcast16225.this.playlist;
			// Returns true when any cache entry changed, which makes onPostExecute refresh the
			// list. Without a playlist or the cache service it returns false and touches nothing.
			if(playlist != null && audioCacheService != null)
			{
				boolean readable = StorageUtils.isExternalStorageMounted();
				boolean writable = StorageUtils.isAutoDownloadEnabled();
				if(audioService != null)
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// against instead of the service's current item.
					AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							String s = audioitem.fileUri;
							boolean isCurrent = audioitem.isSameTrack(currentItem);
							if(audioCacheService.isCached(s))
							{
								CacheItem cacheitem = audioCacheService.getItem(s);
								// A downloaded flag is cleared when storage is unreadable or the
								// file is gone, so the list stops marking the track as downloaded.
								if(cacheitem.downloaded && !(readable && isFileDownloaded(s)))
								{
									audioCacheService.putBoolean(s, false);
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								// Queued downloads are restarted only on writable storage, and
								// never for local files or live streams.
								if(writable && cachestate == CacheItem.CacheState.QUEUED)
								{
									if(audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
										audioCacheService.download(audioitem.fileUri, false, false);
								} else
								if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING mark on any track other than the one
									// the service is on now is turned into STOPPED.
									audioCacheService.putItemType(s, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player. A player that is
							// neither playing nor paused leaves the state unchanged.
							if(isThisPlaylist && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.putItemType(s, CacheItem.CacheState.STREAMING);
										changed = true;
									} else
									{
										audioCacheService.putItemType(s, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else
								if(audioService.isPaused())
								{
									audioCacheService.putItemType(s, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without the audio service only the downloaded flags are checked; playback
					// states are left alone.
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							String s = audioitem.fileUri;
							if(audioCacheService.isCached(s) && audioCacheService.getItem(s).downloaded && !(readable && isFileDownloaded(s)))
							{
								audioCacheService.putBoolean(s, false);
								changed = true;
							}
						}
					}
				}
			} else
			{
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean boolean1 = (Boolean)obj;
			// A cancelled task, or a run with no change, leaves the list as it is.
			if(!isCancelled() && boolean1.booleanValue() && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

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
			String s = intent.getAction();
			if("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
			{
				// The service keeps receiving this playlist only if it exists and holds none or
				// the same one. A service playing another playlist is not switched.
				if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					keepInService = false;
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loaded = Podcast16225_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					// Repeat is reset to OFF on every load, and shuffle comes from getShuffleMode.
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					savePlaylist();
					if(keepInService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else
			if("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
			{
				// With no usable saved playlist, one is built instead.
				expandPlaylist();
			} else
			if("com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
			{
				if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					keepInService = false;
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist expanded = Podcast16225_PlaylistManager.getCurrentPlaylist();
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
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
			} else
			if(!"com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.ERROR".equals(s))
			{
				String status = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// Enum.valueOf throws for a name that is not a PlaylistStatus constant.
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
			String s = intent.getAction();
			if("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(s))
			{
				RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if(adapter1 != null)
					adapter1.notifyDataSetChanged();
			} else
			if(!"com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(s) && !"com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
			{
				if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(s))
				{
					String s1 = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
					// Only deletions of tracks in this playlist are reported.
					if(s1 != null && s1.length() > 0 && playlist != null && playlist.indexOfUrl(s1) != -1)
						Toast.makeText(Podcast16225.this, com.mivorio.dev137436.app218649.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				} else
				if("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(s))
				{
					String s2 = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
					// Only the load of this activity's cache file starts a cache update.
					if(s2 != null && s2.equals("Podcast16225_cache.dat"))
					{
						startCacheUpdate();
						RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
						if(adapter2 != null)
							adapter2.notifyDataSetChanged();
					}
				} else
				if(!"com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(s) && "com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(s))
				{
					String s3 = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(s3 != null && s3.length() > 0)
						Toast.makeText(Podcast16225.this, s3, Toast.LENGTH_LONG).show();
				}
			} else
			{
				// DOWNLOADED and ALREADY_IN_CACHE end up here. Playback starts only for a URL in
				// this playlist with AUTOPLAY set.
				String s4 = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(s4 != null && s4.length() > 0)
				{
					int i;
					if(playlist != null)
						i = playlist.indexOfUrl(s4);
					else
						i = -1;
					if(i != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false))
					{
						if(audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlayOnReady(true);
						}
						Intent intent1 = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, Podcast16225.this, AudioService.class);
						intent1.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", i);
						intent1.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						startService(intent1);
						// Also binds in case the service is not connected yet; bindAudioService
						// ignores repeated calls.
						bindAudioService();
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so playback of
			// another playlist does not change this list.
			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(s))
				{
					intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				if("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(s))
				{
					if(seekBar != null)
					{
						int j = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
						seekBar.setProgress(j);
						setCurrentTime(TimeFormatter.formatTime(j));
					}
				} else
				if(!"com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s) && !"com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(s) && "com.mivorio.dev137436.app218649.broadcast.ERROR".equals(s))
				{
					String s9 = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(s9 != null)
						setStatusText(s9);
				}
			}
		}
	}

}
