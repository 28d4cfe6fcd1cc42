/*
 * Runs playlist work on the single background thread that IntentService provides. Each queued
 * intent names one action: load a playlist file, expand the current playlist from string-array
 * resources (optionally saving it afterwards), or save it; a cancel intent needs no work here
 * because onStartCommand has already acted on it. The loaded or expanded playlist is kept in a
 * static field that the rest of the package shares, and results go out as local broadcasts
 * carrying the file name, playlist id or status name. Every status change is stored both in a
 * field and in private shared preferences, so the static status helpers work without a service
 * instance. Expand needs a current playlist, so a load or setCurrentPlaylist must come first.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593465248_7f5f35d6f3_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the action strings, the broadcast actions and the shared preferences name.
	 */
	private static final String ACTION_BASE_NAME = "com.elrizo.BollywoodSongs2020.Audioplayer_1593465248_7f5f35d6f3.";
	
	/**
	 * Extras use their own prefix, which differs from the one used for actions.
	 */
	private static final String EXTRA_BASE_NAME =
	    "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.";

	/**
	 * Broadcast actions are built on the action prefix, so getActionPrefix also matches them.
	 */
	private static final String BC_BASE_NAME = ACTION_BASE_NAME +
	    "PlaylistManager.broadcast.";
		
	private static final String ACTION_LOAD = ACTION_BASE_NAME +
			"PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_BASE_NAME +
			"PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_BASE_NAME +
			"PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_BASE_NAME +
		"PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE_NAME +
	  "FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME +
	  "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME +
      "TITLES_RES_ID";	
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";	
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";	
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME +
	  "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE = EXTRA_BASE_NAME +
	  "MAX_AGE_MILLISECS";	

	private static final String EXTRA_STATUS = EXTRA_BASE_NAME +
      "STATUS";	
	
	private static final String BC_PLAYLIST_LOADED = BC_BASE_NAME +
      "PLAYLIST_LOADED";
	
	private static final String BC_PLAYLIST_NOT_LOADED = BC_BASE_NAME +
          "PLAYLIST_NOT_LOADED";	
	
	private static final String BC_PLAYLIST_EXPANDED = BC_BASE_NAME +
      "PLAYLIST_EXPANDED";
		
	private static final String BC_PLAYLIST_SAVED = BC_BASE_NAME +
      "PLAYLIST_SAVED";
		
	private static final String BC_ERROR = BC_BASE_NAME +
      "ERROR";
		
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME +
	      "PLAYLIST_ID";	
	
	// Maximum playlist age used when a load request does not give one.
	private static final long MAX_IMPLICIT_LOAD_AGE_IN_MILLISECS = 86400000L;
	
    /**
     * Every ACTION_ and BC_ string starts with this value, so a receiver can match all of them by
     * prefix; the preferences name lacks the trailing dot and does not match.
     */
    public static String getActionPrefix() {
		return ACTION_BASE_NAME + "PlaylistManager.";
	}

	private static final String SHARED_PREFS_NAME = 
		ACTION_BASE_NAME + "PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";	

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist survives when the service stops after its queue empties; load and
	 * expand write it, save reads it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;
    
	/**
	 * A cancel intent sets this, and this class never clears it, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy; readStatus
	 * reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1593465248_7f5f35d6f3_PlaylistManager() {
		super("Audioplayer_1593465248_7f5f35d6f3_PlaylistManager");		
	}
	
	/**
	 * Builds a load request for startService. Passing 0 explicitly matters, because a request
	 * without the extra falls back to the implicit maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent =
    		new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1593465248_7f5f35d6f3_PlaylistManager.class);
	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 accepts a playlist of any age.
    	intent.putExtra(EXTRA_MAX_AGE, 0L);	

    	return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing or unreadable, or the playlist is stale, cancelled or
	 * failed. On cancel the status is left as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		long currentTime = 0L;
		
		// Stored in the field so that a cancel arriving during the read can mark this loader as
		// cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {			
			try {
				// The time is taken before the read, so a slow load does not add to the measured
				// age.
				currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {	
					// Example: with a maximum of 86400000 and a file stamped 90000000 ms before
					// the request, the age exceeds the maximum, the status becomes STALE and null
					// is returned.
					long age = currentTime - loader.timestamp;

					// A positive maximum age rejects playlists that are too old
					// or stamped in the future.
					if ((maxAgeInMilliSecs > 0) && ((age < 0) || 
					      (age > maxAgeInMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the caller checks for a
						// cancel and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			Playlist playlist = null;
			int expandedPlaylistFilesResId;
			int expandedPlaylistTitlesResId;
			int expandedPlaylistTrackTypesResId;
			int expandedPlaylistDescriptionsResId;
			Resources res;
			boolean saveAfterExpanding;
						
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, the maximum defaults to 86400000 ms (24 hours);
				// createLoadIntent passes 0 instead, which turns the age check off.
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 
						MAX_IMPLICIT_LOAD_AGE_IN_MILLISECS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				
				// A cancel is checked before the result, so a playlist read despite a cancel is
				// dropped and currentPlaylist is left unchanged.
				if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {	
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            
		            broadcastError(filename, null);
				} else if (playlist != null) {
		            if (playlist != null) {
		                Intent loadIntent = new Intent();
		      			  
		      			loadIntent.setAction(BC_PLAYLIST_LOADED);
		      			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      			  
		      			// currentPlaylist changes only on a successful load; a stale, missing or
		      			// failed load keeps the previous playlist.
		      			currentPlaylist = playlist;

		      			loadIntent.putExtra(EXTRA_FILENAME, filename);
		      			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		      			
		      		    broadcaster.sendBroadcast(loadIntent);
		            }
				} else {
					Intent loadIntent = new Intent();
	      			  
				    loadIntent.setAction(BC_PLAYLIST_NOT_LOADED);
				    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

				    // The status name tells receivers why nothing loaded, for example STALE or
				    // NOT_FOUND.
				    loadIntent.putExtra(EXTRA_STATUS, status.name());

				    loadIntent.putExtra(EXTRA_FILENAME, filename);
	      			  
	      		    broadcaster.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String expandedPlaylistId = null;
				Intent expandIntent;
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);	
				
				// Expands whatever the last load, the last expand or setCurrentPlaylist left as
				// current.
				playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				// The id is captured before expanding so that the cancel and error broadcasts
				// below can name the playlist.
				expandedPlaylistId = playlist.id;
				
				expandedPlaylistFilesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	              
				expandedPlaylistTitlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	              
				expandedPlaylistDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				expandedPlaylistTrackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
		              
				filename = intent.getStringExtra(EXTRA_FILENAME);
	              
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && 
		                  intent.getBooleanExtra(
		                  EXTRA_SAVE_AFTER_EXPANDING, false);
									
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlist.id);
					
					return;
				} else {						
					String[] expandedUris;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
					res = getResources();
					
					if (res != null) {
						// Stored in the field so that onStartCommand or onDestroy can cancel a
						// running expansion.
						expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);				
		            					
						if (expander != null) {					
							expandedUris = res.getStringArray(
									expandedPlaylistFilesResId);
							titles = res.getStringArray(
							             expandedPlaylistTitlesResId);
							descriptions = res.getStringArray(
					               expandedPlaylistDescriptionsResId);
							trackTypes = res.getStringArray(
				                   expandedPlaylistTrackTypesResId);
							
							// The expanded playlist inherits the source playlist's creator,
							// description, category and cover art.
							expander.creator = playlist.creator;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.coverArt = playlist.coverArt;
							
							expandedPlaylist = expander.expand(expandedUris, 
									titles, descriptions, trackTypes).toPlaylist();					
						}					
					}
				}

		        // A cancel during expansion takes priority over any result, and currentPlaylist
		        // stays as it was.
		        if (expander != null && expander.isCancelled()) {							
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, expandedPlaylistId);
				} else if (expandedPlaylist != null) {
		            setStatus(PlaylistStatus.EXPANDED);
		            
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
		    		
		    		if (expandedPlaylist != null) {
		    			expandIntent = new Intent();
	      			  
		    			expandIntent.setAction(BC_PLAYLIST_EXPANDED);
		    			expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    			// The expanded playlist replaces the current one, so a later ACTION_SAVE
		    			// writes the expanded version.
		    			currentPlaylist = expandedPlaylist;

		    			expandIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    				expandedPlaylist.id);
		      		
		    		    broadcaster.sendBroadcast(expandIntent);
		    		}
		    		
		    		// The save runs after the EXPANDED broadcast, so the status then moves through
		    		// SAVING to SAVED or ERROR_SAVING.
		    		if (saveAfterExpanding) {
		               savePlaylist(expandedPlaylist, filename);
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);

		    		broadcastError(null, expandedPlaylistId);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the shared current playlist; a null playlist or a missing file name ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing since onStartCommand takes care of it. 
			}
		}
	}
		  
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		if ((intent != null) && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	 @Override
	 public void onCreate() {
		 super.onCreate();
		 
		 broadcaster = LocalBroadcastManager.getInstance(this);
	 }
	 
	 @Override
	 public void onDestroy() {
		 if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			 // Cancel it if it's not in the middle of saving, which must be
			 // allowed to run its course.
			 if (loader.isPending() || loader.isRunning()) {
				 loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			 }
		 }
		 
		 if ((expander != null) && 
			 (expander.isPending() || expander.isRunning())) {
			 expander.cancel();  // Cancel the expander.
		 }
		 
		 super.onDestroy();
	 }
	 
	 static boolean isExpanding(ContextWrapper context) {
		 return (readStatus(context) == PlaylistStatus.EXPANDING);
	 }
	 
	 static boolean isLoadingOrExpanding(ContextWrapper context) {
		 PlaylistStatus status = readStatus(context);
		 
		 return ((status == PlaylistStatus.LOADING) || 
				 (status == PlaylistStatus.EXPANDING));
	 }
	 
	 static boolean isSavingOrExpanding(ContextWrapper context) {
		 PlaylistStatus status = readStatus(context);
		 
		 return ((status == PlaylistStatus.SAVING) || 
				 (status == PlaylistStatus.EXPANDING));
	 }
	 
	 /**
	  * Lets code without a service instance check progress; it returns UNKNOWN when no status has
	  * been stored. The stored string must be a PlaylistStatus name, which putStatus guarantees by
	  * writing name().
	  */
	 static PlaylistStatus readStatus(ContextWrapper context) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 
		 SharedPreferences sharedPrefs =
	 		  context.getSharedPreferences(SHARED_PREFS_NAME, 
	 			  Context.MODE_PRIVATE);
	    	  
		 if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {			 
			 status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
					 PlaylistStatus.UNKNOWN.name()));
		 }
		 
		 return status;
	 }
		
	 /**
	  * Replaces the loader field with one that wraps the playlist; because status is SAVING,
	  * onDestroy leaves it running.
	  */
	 private void savePlaylist(final Playlist playlist, 
				final String filename) {
			boolean saveFailed = false;
		
			if ((playlist != null) && (filename != null) && 
			      !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader != null) {						
					try {
						loader.save(this, filename);
			  					
						setStatus(PlaylistStatus.SAVED);
							
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						
						saveFailed = true;
					}
				}
			} else {
	   			saveFailed = true;
		    }	  
			
			// One exit handles both invalid arguments and a failed write.
			if (saveFailed) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	 
	 /**
	  * The field and the preferences are updated together, so broadcasts and readStatus agree.
	  */
	 private void setStatus(PlaylistStatus status) {
		 this.status = status; 
		 
		 putStatus(PREF_STATUS, status);
	 }
	  
	 private void putStatus(String prefName, PlaylistStatus value) {    	
	    	SharedPreferences sharedPrefs =
	    		  getSharedPreferences(SHARED_PREFS_NAME, 
	    			  Context.MODE_PRIVATE);
	    	
	    	if (sharedPrefs != null) {
	    		SharedPreferences.Editor editor = sharedPrefs.edit();
	    		
	    		if (editor != null) {		    
	    			editor.putString(prefName, value.name());
	    				    			
	    			// commit writes synchronously, so the status is stored before the work
	    			// continues.
	    			editor.commit();			    		
	    		}
	    	}
	    }
	  
	 private void broadcastSaved(String filename) {
		 Intent savedIntent = new Intent();
			  
		 savedIntent.setAction(BC_PLAYLIST_SAVED);
		 savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		 savedIntent.putExtra(EXTRA_FILENAME, filename);
			  
		 broadcaster.sendBroadcast(savedIntent);
	 }

	 /**
	  * The status is read from the field when the broadcast is sent, so callers set it before
	  * calling this; a null file name or id is left out of the extras.
	  */
	 private void broadcastError(String filename, String playlistId) {
		 Intent errorIntent = new Intent();
			  
		 errorIntent.setAction(BC_ERROR);
		 errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		 errorIntent.putExtra(EXTRA_STATUS, status.name());
		 
		 if (filename != null) {
		     errorIntent.putExtra(EXTRA_FILENAME, filename);
		 }
		 
		 if (playlistId != null) {
		     errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 
		 broadcaster.sendBroadcast(errorIntent);
	 }
	
	 /**
	  * Lets other code supply the playlist that expand and save will work on.
	  */
	 static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
