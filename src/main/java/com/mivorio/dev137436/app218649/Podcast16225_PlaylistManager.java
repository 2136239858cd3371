package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread, while
 * CANCEL is acted on at once in onStartCommand. Each status change is also written to private
 * preferences, so other components can read it through getStatus.
 */
public class Podcast16225_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the status. The status stays readable after
	 * this service instance is gone.
	 */
	private static final String PREF_ID = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String INTENT_ACTION_LOAD = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_SAVE = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218649.Podcast16225.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS";
	
	// default maximum age of a stored playlist that may still be loaded
	public final static long MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24; // 24 hours

	// the playlist that is loaded and/or expanded
	private static Playlist currentPlaylist = null;

	// the PlaylistStore - manages background loading and saving of a playlist
	private volatile Playlist.PlaylistStore store = null;
	// the PlaylistExpander - manages expanding and retrieval of files & info
	private volatile Playlist.PlaylistExpander expander = null;
	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	// flag denoting whether this operation has been cancelled
	private volatile boolean cancelled = false;
	
	public Podcast16225_PlaylistManager() {
		super("Podcast16225_PlaylistManager");
	}

	/**
	 * Service is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Service is destroyed.
	 */
	@Override
	public void onDestroy() {
		
		// cancel
		
		if(status != PlaylistStatus.SAVING) {
			// A store is marked cancelled only when the status is not SAVING, so destroying the
			// service during a save lets the write go on.
			if(store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle a "cancel" intent immediately, before it is queued.
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// if this is a "cancel" intent, then cancel any running actions
		
		if(intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// the operation already running in onHandleIntent. The flag is never cleared for the
			// rest of this instance's life.
			cancelled = true;
			if(store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			
			// onDestroy follows and cancels any store or expander that is still pending or
			// running.
			stopSelf();
		}

		// call the IntentService method
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle incoming intents with actions specified in the intent.
	 * 
	 * If the action is LOAD, then load the playlist
	 * from the filename specified in the intent, and
	 * broadcast a BROADCAST_PLAYLIST_LOADED action to 
	 * notify about the result.
	 * 
	 * If the action is EXPAND, then take the currentPlaylist 
	 * and expand it, and broadcast an EXPANDED action to 
	 * notify about the completion, and save the playlist if 
	 * the flag was specified in the intent.
	 * 
	 * If the action is SAVE, then save the current playlist
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			// if action is to load 
			
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// get the extras 
				
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The age limit defaults to 24 hours. Zero or a negative value turns off the age
				// check in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				
				// load, checking the validity of the filename
				
				if(filename != null && !"".equals(filename)) {
					// Returns null unless the file was read. loadPlaylist leaves FRESH, STALE,
					// NOT_FOUND or ERROR_LOADING as the status.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
					// if background processing was cancelled while loading the playlist, then broadcast an error
					
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// set the current playlist

							setCurrentPlaylist(playlist);
							
							// add extras
							
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							
							// notify that the playlist has been loaded
							
							sendBroadcast(broadcastIntent);						
						}
					} else {
						
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());

						// add extras
						
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						
						// notify that the playlist could not be loaded
						sendBroadcast(broadcastIntent);						
					}
					
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// if action is to expand 
				
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// get the current playlist

				Playlist currentPlaylist = getCurrentPlaylist();

				// if there is a current playlist, expand it

				if (currentPlaylist != null) {

					// get the extras
					String playlistId = currentPlaylist.id;
					// All four resource IDs must be supplied. The default 0 is never a valid
					// resource, so getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					
					// A missing filename is null, and !"".equals(null) is true. The save is then
					// still attempted, and savePlaylist rejects it with ERROR_SAVING.
					boolean saveTracks = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					// if background processing was cancelled before expanding the playlist, then don't try
					
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						
						Resources mResources = getResources();
						
						if (mResources != null) {
							
							// Kept in a field so that onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
	                                currentPlaylist.title);
							
							if (expander != null) {
								String[] files = mResources.getStringArray(filesResId);
								String[] titles = mResources.getStringArray(titlesResId);
								String[] descs = mResources.getStringArray(descriptionsResId);
								String[] trackTypes = mResources.getStringArray(trackTypesResId);
								
								// Copies the playlist metadata so the expanded playlist keeps it.
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								
								// expand the playlist and extract files and info
	
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						} 
					}

					// if background processing was cancelled while expanding the playlist, then broadcast an error
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers can read it with getCurrentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set the current playlist

							setCurrentPlaylist(expandedPlaylist);
							
							// add extras
							
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// notify that the playlist has been expanded

							sendBroadcast(broadcastIntent);	
						}
	
						// if saving the tracks after expanding, then do it now
	
						if (saveTracks) {
							// This overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				// if action is to save 
				
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save the current playlist
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(INTENT_EXTRA_FILENAME));
			
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
								
			}
		}

	}

	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Static and held only in memory, so it is shared by every caller in the process and is
		// not persisted, unlike the status.
		return currentPlaylist;
	}

	/**
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_ID, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		
	}

	/**
	 * Set the current playlist
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return true if the playlist is being loaded, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading. During an expand, both isLoading and isSaving return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	/**
	 * @return true if the playlist is being saved, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	/**
	 * @return true if the playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);

	}

	/**
	 * Load the playlist from the given filename, but only if file is younger than maxAgeMilliSecs ago.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		// A new store for each load. The field is replaced so that cancellation reaches this
		// store.
		store = new Playlist.PlaylistStore();
		
		if (store != null) {

			try {
				// Taken before loading, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();

				// load the playlist
	            
				store.load(this, filename);

				// if not cancelled and not failed, then parse the data
				
				if(!store.isCancelled() && !store.isFailed()) {

					// check the age of the file, and if older than the max allowable age, don't load it
		            
					long age = now - store.lastModified;
		
					// Example: with the default limit of 86,400,000 ms, a file saved 25 hours ago
					// has an age of 90,000,000 and is STALE. A timestamp in the future gives a
					// negative age, which is also STALE.
					if((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
		
					} else {

						playlist = store.readPlaylist(this);
						
						// set flag to denote that the current playlist is fresh 
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	/**
	 * Save the playlist, and notify observers.
	 * @param playlist 
	 * @param filename 
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Set the current state, and if not saved, give up right here.
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// create the new playlist store
			
			store = new Playlist.PlaylistStore(playlist);
			
			if(store != null) {
		
				// save the playlist
	
				try {
					store.save(this, filename);
					
					// set flag and notify about saved
					
					setStatus(PlaylistStatus.SAVED);
		
					Intent broadcastIntent = new Intent();
		
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		
					sendBroadcast(broadcastIntent);	
					
					// Skips the error broadcast below. Every other path ends in ERROR_SAVING.
					return;
		
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_ID, MODE_PRIVATE);
		
		if(prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();				
			if (editor != null) {
				editor.putString(PREF_STATUS, this.status .name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		// notify of an error
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call.
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);	
		
	}

}
