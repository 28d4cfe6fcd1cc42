/*
 * Moves the playlist through a status cycle kept both in a field and in shared preferences. LOAD
 * goes LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPAND goes
 * EXPANDING, then EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING, optionally followed by a save;
 * SAVE goes SAVING, then SAVED or ERROR_SAVING. Each status is committed before its matching
 * broadcast, so a receiver calling getStatus sees it. EXPAND needs a playlist already stored by an
 * earlier LOAD or by setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread,
 * by setting the flag and cancelling the loader and expander the worker is using.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * handling intents one at a time. Progress goes out as local broadcasts, and the status is kept in
 * shared preferences so other components can query it.
 */
public class Audioplayer_1593465700_8b45ce9f88_PlaylistManager
    extends IntentService
{
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix hands out; because these
     * constants are private, other classes build the same strings from the prefix plus
     * "broadcast." and a name.
     */
    private static final String ACTION_PREFIX = "com.elrizo.BollywoodSongs2020.Audioplayer_1593465700_8b45ce9f88.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private final static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own shorter prefix, not ACTION_PREFIX, so an extra key built from
     * getActionPrefix would not match.
     */
    private static final String EXTRA_PREFIX = "com.elrizo.BollywoodSongs2020.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * STATUS carries a status name in error and not-loaded broadcasts, MAX_AGE_MILLISECS is read
     * only by LOAD, and PLAYLIST_ID goes on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * Name of the preferences file; the status is stored in it under the key STATUS and read back
     * by the static getStatus.
     */
    private final static String SHARED_PREFS_KEY =
            "com.elrizo.BollywoodSongs2020.Audioplayer_1593465700_8b45ce9f88.PlaylistManager";

    private static final String STATUS = "STATUS";


    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    
    /**
     * A new expander replaces this on each EXPAND and is left in place afterwards, so
     * onStartCommand and onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set in onCreate, which runs before any intent is handled, so every send below finds it set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value setStatus last wrote to shared preferences. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class ever
     * clears it for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * later LOAD, EXPAND and SAVE intents share it.
     */
    private static Playlist currentPlaylist;

    /* package */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Returns UNKNOWN when no status has been stored yet. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Any context of this package opens the same preferences file, so other components can
        // query the status even while the service is stopped.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS)) {
            
            // The default is never used, because contains was checked first.
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf(statusName) ;
            }

        return status;
        }
    
    /* package */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

    /* package */
    static boolean isLoading(ContextWrapper contextWrapper) {

        // EXPANDING counts as loading too.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

    /* package */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        // The file may be written in either state, since an expansion can end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
        }
    
    /**
     * Lets a caller seed the playlist that a following EXPAND works on, since EXPAND never loads a
     * file itself.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        }

    
    @Override
	public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    	}

    @Override
	public void onDestroy() {
        // A save in progress is left to finish; only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {

            // Only a loader that is still running is marked, so a finished loader keeps its own
            // outcome.
            if (fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }

        if (expander != null) {

            // A finished expander is left as it is, so its isCancelled stays false.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
                }
            }
        
        super.onDestroy();
    	}

    
	public Audioplayer_1593465700_8b45ce9f88_PlaylistManager() {
    	// The name passed here becomes the name of the IntentService worker thread.
    	super("Audioplayer_1593465700_8b45ce9f88_PlaylistManager");
        }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // Android may pass a null intent when it restarts the service.
        if (intent == null) return;

    	String action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action)) {

    		// Written first, so getStatus reports LOADING for the whole request, even before the
    		// filename is checked.
    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);

    		// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
    		// accepts a playlist of any age.
    		long maxAge =
    		        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

    		if (filename == null || "".equals(filename) ) {
    			// The status must be set before sendErrorBroadcast, which copies the current
    			// status into the broadcast.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			sendErrorBroadcast(filename, null);
    			return;
    			}
    		
    		// loadPlaylist sets the outcome status itself and returns a playlist only when the
    		// file was fresh.
    		Playlist playlist = loadPlaylist(filename, maxAge);
    		
			// Cancellation wins over a successful load: a playlist loaded before the cancel is not
			// published and is reported as CANCELLED_LOADING.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled() ) ||
                    (expander != null && expander.isCancelled() ) ) {

	    		// The expander tested above may be one left from an earlier EXPAND on this
	    		// instance, so its cancel also counts here. By this point loadPlaylist may already
	    		// have handed a fresh playlist to AudioService; only storing it and the loaded
	    		// broadcast are skipped.
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		sendErrorBroadcast(filename, null);
        		}
    		else if (playlist != null) {
    			if (playlist != null) {
    				
    				Intent playlistLoadedIntent = new Intent();
    				playlistLoadedIntent.setAction( PLAYLIST_LOADED );
    				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				
                    // Stored before broadcasting, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    setCurrentPlaylist(playlist);

    				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    				// The broadcast carries only the id; receivers get the playlist itself from
    				// getCurrentPlaylist.
    				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    				broadcastManager.sendBroadcast(playlistLoadedIntent);
    				}
    			}
    		else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction( PLAYLIST_NOT_LOADED );
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name() );
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    			}
    		}
    	else if (ACTION_EXPAND.equals(action)) {

    		// Set before the checks below, so even an expansion that fails at once passes through
    		// EXPANDING.
    		setStatus(PlaylistStatus.EXPANDING);

    		// Expanding works on the playlist left by an earlier LOAD. Without one, it ends with
    		// ERROR_EXPANDING.
    		Playlist playlist = getCurrentPlaylist();
    		
    		// Null only on the early-return path below, so every later broadcast carries the
    		// original playlist's id.
    		String playlistId = null;
    		
    		if (playlist != null) {
    			playlistId = playlist.id;
    			}
    		else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Neither a filename nor a playlist id is known yet, so the broadcast carries only
				// the status.
				sendErrorBroadcast(null, null);
    			return;
    			}

    		Resources res = getResources();
    		

            // Absent extras give resource ID 0, and getStringArray(0) throws
            // Resources.NotFoundException, so callers must supply all four array IDs.
            int filesResId =
            		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
            		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
    		String filename =
    				intent.getStringExtra(EXTRA_FILENAME);
    		
    		// A null filename passes this test; savePlaylist then rejects it and reports
    		// ERROR_SAVING.
    		boolean saveAfterExpanding = !("".equals(filename) ) &&
    		        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    		Playlist expandedPlaylist = null;

    		// Once a CANCEL has been handled on this instance, every later EXPAND ends here,
    		// before any expander is made.
    		if (cancelled) {

	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		sendErrorBroadcast(null, playlist.id);
	    		return;
    			}
            else if (playlist != null) {

            	if (res != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it from the main
                    // thread.
                    expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
            	
            	    if (expander != null) {
            	
                		String[] files = res.getStringArray(filesResId);
                		String[] titles = res.getStringArray(titlesResId);
                		String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypesNames = res.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander playlistExpander = expander;

                        // The expanded playlist keeps the description, cover art, category and
                        // creator of the original.
                        playlistExpander.description = playlist.description;
                        playlistExpander.coverArt = playlist.coverArt;
                        playlistExpander.category = playlist.category;
                        playlistExpander.creator = playlist.creator;

                        expandedPlaylist = playlistExpander
                                .expand(files, titles, descriptions, trackTypesNames)
                                .toPlaylist();
                        }
            		}
                }

			// A cancel that arrives during expand discards the result.
			if (expander != null && expander.isCancelled() ) {
  				// Nothing is published or saved in this case, and the current playlist keeps its
  				// unexpanded value.
  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			sendErrorBroadcast(null, playlistId);
    			return;
				}
        
    		if (expandedPlaylist != null) {
    		
    			// Set before AudioService and the broadcast hear of the result, so receivers
    			// already see EXPANDED.
    			setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before the current playlist is
                // replaced by it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

	    		if (expandedPlaylist != null) {
	    			  Intent playlistExpandedIntent = new Intent();
	    			  playlistExpandedIntent.setAction( PLAYLIST_EXPANDED );
	    			  playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // Replacing the current playlist means a later SAVE writes the expanded one.
                      setCurrentPlaylist(expandedPlaylist);
	    			  playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                      broadcastManager.sendBroadcast(playlistExpandedIntent);
	    			  }

	    		// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
	    		// does not last.
	    		if (saveAfterExpanding) {
	    			// The expanded playlist and the request's filename are passed directly;
	    			// savePlaylist then sends its own saved or error broadcast.
	    			savePlaylist(expandedPlaylist, filename);
	    			}
                }
    		else {
    				// Reached when the expansion produced no playlist or getResources returned
    				// null.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			sendErrorBroadcast(null, playlistId);
	    		}
    		}
    	else if (ACTION_SAVE.equals(action)) {
    		
			// On its valid path savePlaylist sets SAVING again; both writes are synchronous
			// commits.
			setStatus(PlaylistStatus.SAVING);
    		
    		// Saves whatever playlist is current. A null playlist, or a null or empty filename,
    		// ends in ERROR_SAVING.
    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME) );
	    	}
    	else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
    		}
        }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches a load or
    	// expansion that is still running.
    	if (intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
    		
    		// A new service instance starts with this false, so a cancel affects only the intents
    		// this instance handles.
    		cancelled = true;
    	
    		if (fileLoader != null) {
    			// The loader is cancelled through its state field and the expander through its
    			// cancel method; the worker checks both once its call returns.
    			fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

    		if (expander != null) {
    			expander.cancel();
        		}
    		
    		// stopSelf leads to onDestroy, which repeats these cancels on any loader or expander
    		// still running, except a loader while the status is SAVING.
    		stopSelf();
            }
    	
    	// The super call still queues the cancel intent; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    	}
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        // Null in every case except a fresh file; the reason stays in status, which the caller
        // puts into the not-loaded broadcast.
        Playlist playlist = null;

        // A new loader for each load, stored in the field so that a CANCEL on the main thread can
        // mark it.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) return playlist;
        
        try {
            // Taken before loading, so time spent reading the file is not counted as age.
            long now = System.currentTimeMillis();

            // After load, the loader's cancelled and failed states and its timestamp decide the
            // outcome below.
            fileLoader.load(this, filename);

            // get playlist
            if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                // With maxAge of one day (86,400,000 ms), a file modified 25 hours ago has age
                // 90,000,000 and is STALE. A modification time in the future gives a negative age,
                // which is also stale.
                long age = now - fileLoader.timestamp;

                // a max age of 0 or less accepts a playlist of any age
                if (maxAge > 0 && (age < 0 || age > maxAge) ) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                    }

                // FRESH is set only after readPlaylist returns, and AudioService receives the
                // playlist after that.
                playlist = fileLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Only a fresh playlist is passed to AudioService.
                AudioService.onPlaylistLoaded(playlist);
                }
            else if (fileLoader.isFailed()) {
                // A cancelled load sets no status here; the caller sees the cancel and reports
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
        catch (FileNotFoundException e) {
            // Must precede the IOException catch because FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
            }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
        
        return playlist;
        }    


   private void savePlaylist(Playlist playlist, String filename) {

	   // Any failed precondition or IOException falls through to ERROR_SAVING below.
	   if (playlist != null && filename != null && !"".equals(filename) ) {
    	   setStatus(PlaylistStatus.SAVING);

           // The loader built around the playlist replaces the field, so a later CANCEL or
           // onDestroy acts on this save; onDestroy leaves it alone while the status is SAVING.
           fileLoader = new Playlist.PlaylistLoader(playlist);
           if (fileLoader == null) return;
        
           try {
    	       fileLoader.save(this, filename);
    	       // SAVED is committed before the broadcast, and the return skips the error path
    	       // below.
    	       setStatus(PlaylistStatus.SAVED);
               sendSavedBroadcast(filename);
               return;
    	       }
           catch (IOException e) {
               e.printStackTrace();
        	   }
	       }

       // Reached when the playlist or filename is unusable or the save threw an exception.
       setStatus(PlaylistStatus.ERROR_SAVING);
       sendErrorBroadcast(filename, null);
       }
    

    private void sendSavedBroadcast(String filename) {
        
		  Intent playlistSavedIntent = new Intent();
		  playlistSavedIntent.setAction( PLAYLIST_SAVED );
		  playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		  playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        
		  broadcastManager.sendBroadcast(playlistSavedIntent);
        }
    
    private void setStatus(PlaylistStatus status) {

    	// The field is written before the preferences, so for a moment the field can be ahead of
    	// what getStatus returns.
    	this.status = status;   	
    	saveStatus(STATUS, status);
        }
    
    private void saveStatus(String key, PlaylistStatus status) {

        // The same file and key that getStatus reads.
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            
        	SharedPreferences.Editor prefsEditor = prefs.edit();
            
           if (prefsEditor != null) {

        	   prefsEditor.putString(key, status.name() );
        	   // commit writes synchronously, so the status is stored before the broadcast that
        	   // follows.
        	   prefsEditor.commit();
        	   }
            }
        }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
        
		  Intent errorIntent = new Intent();
		  errorIntent.setAction( ERROR );
		  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		  errorIntent.putExtra(EXTRA_STATUS, status.name() );

		  // Missing values are left out rather than put as null, so receivers can test for them
		  // with hasExtra.
		  if (filename != null)
		       errorIntent.putExtra(EXTRA_FILENAME, filename);
		  if (playlistId != null)
	           errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		        
		  broadcastManager.sendBroadcast(errorIntent);
        }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    	}
    
    static Intent createLoadIntent(Context context, String playlistFile) {
        // An explicit component sends the intent to this service no matter what other receivers
        // exist; the filename is the only extra LOAD requires.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593465700_8b45ce9f88_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 accepts a playlist of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
        }
}
